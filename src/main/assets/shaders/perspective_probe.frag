#version 100
precision mediump float;
// One low-res cell per fragment. Mode 0 keeps the depth alpha of the source texel at the cell
// centre (PivotEstimator); mode 1 writes alpha 1 where all four quarter points of the cell are
// covered and 0 elsewhere (CoverageMeter).
uniform sampler2D uTex;
uniform vec2 uSize;
uniform vec2 uCell;
uniform float uMode;
varying vec2 vUv;

float alphaAt(vec2 uv) {
  return texture2D(uTex, (min(floor(uv * uSize), uSize - 1.0) + 0.5) / uSize).a;
}

void main() {
  if (uMode < 0.5) {
    gl_FragColor = vec4(0.0, 0.0, 0.0, alphaAt(vUv));
  } else {
    vec2 d = uCell * 0.25;
    float c = min(min(alphaAt(vUv + vec2(-d.x, -d.y)), alphaAt(vUv + vec2(d.x, -d.y))),
                  min(alphaAt(vUv + vec2(-d.x, d.y)), alphaAt(vUv + vec2(d.x, d.y))));
    gl_FragColor = vec4(0.0, 0.0, 0.0, c > 0.0 ? 1.0 : 0.0);
  }
}
