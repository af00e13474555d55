#version 100
// Grid vertex -> source pixel, unprojected by the depth code in the source alpha with uK
// (fx, fy, cx, cy), moved by uM, projected back and zoomed about the principal point by uZoom.
attribute vec2 aGrid;
uniform sampler2D uSrc;
uniform vec2 uSize;
uniform vec4 uK;
uniform vec2 uStep;
uniform mat4 uM;
uniform float uZoom;
varying vec2 vUv;
varying float vValid;

float lbfDepth(float a) {
  float c = floor(a * 255.0 + 0.5);
  if (c < 0.5 || c > 254.5) return -1.0;
  float inv = 0.125 + (c - 1.0) / 253.0 * (4.0 - 0.125);
  return 1.0 / inv;
}

// Depth at the texel holding grid point g, so the code is read unfiltered.
float depthAt(vec2 g) {
  vec2 t = min(floor(g * uSize), uSize - 1.0) + 0.5;
  return lbfDepth(texture2D(uSrc, t / uSize).a);
}

void main() {
  vUv = aGrid;
  float z = depthAt(aGrid);
  // A depth jump to the next grid vertex is an occlusion edge: the sheet tears there.
  float zx = depthAt(aGrid + vec2(uStep.x, 0.0));
  float zy = depthAt(aGrid + vec2(0.0, uStep.y));
  bool edge = (zx > 0.0 && abs(zx - z) > 0.1 * z) || (zy > 0.0 && abs(zy - z) > 0.1 * z);
  vValid = (z > 0.0 && !edge) ? 1.0 : 0.0;
  if (z <= 0.0) z = 8.0;
  vec2 px = aGrid * uSize;
  vec4 p = uM * vec4((px.x - uK.z) * z / uK.x, (px.y - uK.w) * z / uK.y, -z, 1.0);
  if (-p.z < 0.1) { vValid = 0.0; p.z = -0.1; }
  vec2 q = vec2(uK.x * p.x / -p.z + uK.z, uK.y * p.y / -p.z + uK.w);
  q = uK.zw + (q - uK.zw) * uZoom;
  gl_Position = vec4(q / uSize * 2.0 - 1.0, clamp(-p.z / 8.0, 0.0, 1.0) * 2.0 - 1.0, 1.0);
}
