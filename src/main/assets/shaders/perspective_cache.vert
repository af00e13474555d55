#version 100
// Keyframe grid vertex: unprojected by the key's depth alpha with uKs, moved by uM (key to
// current camera, then lift), projected with uKp into uOut pixels and zoomed by uZoom. uBias
// pushes later slots back so earlier ones win ties.
attribute vec2 aGrid;
uniform sampler2D uKey;
uniform vec2 uKeySize;
uniform vec4 uKs;
uniform vec4 uKp;
uniform vec2 uOut;
uniform vec2 uStep;
uniform float uZoom;
uniform mat4 uM;
uniform float uBias;
varying vec2 vUv;
varying vec2 vScr;
varying float vValid;

float lbfDepth(float a) {
  float c = floor(a * 255.0 + 0.5);
  if (c < 0.5 || c > 254.5) return -1.0;
  float inv = 0.125 + (c - 1.0) / 253.0 * (4.0 - 0.125);
  return 1.0 / inv;
}

float depthAt(vec2 g) {
  vec2 t = min(floor(g * uKeySize), uKeySize - 1.0) + 0.5;
  return lbfDepth(texture2D(uKey, t / uKeySize).a);
}

void main() {
  vUv = aGrid;
  float z = depthAt(aGrid);
  float zx = depthAt(aGrid + vec2(uStep.x, 0.0));
  float zy = depthAt(aGrid + vec2(0.0, uStep.y));
  bool edge = (zx > 0.0 && abs(zx - z) > 0.1 * z) || (zy > 0.0 && abs(zy - z) > 0.1 * z);
  vValid = (z > 0.0 && !edge) ? 1.0 : 0.0;
  if (z <= 0.0) z = 8.0;
  vec2 px = aGrid * uKeySize;
  vec4 p = uM * vec4((px.x - uKs.z) * z / uKs.x, (px.y - uKs.w) * z / uKs.y, -z, 1.0);
  if (-p.z < 0.1) { vValid = 0.0; p.z = -0.1; }
  vec2 q = vec2(uKp.x * p.x / -p.z + uKp.z, uKp.y * p.y / -p.z + uKp.w);
  q = uKp.zw + (q - uKp.zw) * uZoom;
  vScr = q / uOut;
  gl_Position = vec4(vScr * 2.0 - 1.0, clamp(-p.z / 8.0 + uBias, 0.0, 1.0) * 2.0 - 1.0, 1.0);
}
