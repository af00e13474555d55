#version 100
precision mediump float;
// Draws confirmed, unrejected keyframe texels, and none where the live output is covered
// (uUseLive 1), so the composite only fills holes.
uniform sampler2D uKey;
uniform sampler2D uMask;
uniform sampler2D uLive;
uniform float uConf;
uniform float uUseLive;
varying vec2 vUv;
varying vec2 vScr;
varying float vValid;
void main() {
  vec4 m = texture2D(uMask, vUv);
  if (vValid < 0.999 || m.r < uConf || m.a > 0.5) discard;
  if (uUseLive > 0.5 && texture2D(uLive, vScr).a > 0.0) discard;
  vec4 k = texture2D(uKey, vUv);
  gl_FragColor = vec4(k.rgb, max(k.a, 1.0 / 255.0));
}
