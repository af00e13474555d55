#version 100
precision mediump float;
// Drawn into one 8x8 block per slot: each cell averages an 8x8 sample grid over its share of the
// keyframe. r confirmed (mask confidence >= uConf), g compared, b violated, a alive (valid key
// depth, not rejected).
uniform sampler2D uKey;
uniform sampler2D uMask;
uniform vec2 uKeySize;
uniform float uConf;
varying vec2 vUv;
void main() {
  vec2 cell = floor(vUv * 8.0);
  vec4 s = vec4(0.0);
  for (int j = 0; j < 8; j++) {
    for (int i = 0; i < 8; i++) {
      vec2 uv = (cell + (vec2(float(i), float(j)) + 0.5) / 8.0) / 8.0;
      uv = (floor(uv * uKeySize) + 0.5) / uKeySize;
      vec4 m = texture2D(uMask, uv);
      float ka = texture2D(uKey, uv).a * 255.0;
      float valid = (ka > 0.5 && ka < 254.5) ? 1.0 : 0.0;
      s += vec4(m.r >= uConf ? 1.0 : 0.0, m.g, m.b, valid * (1.0 - m.a));
    }
  }
  gl_FragColor = s / 64.0;
}
