#version 100
precision mediump float;
// Source colour with its depth alpha; fragments of torn or invalid cells stay clear (alpha 0).
uniform sampler2D uSrc;
varying vec2 vUv;
varying float vValid;
void main() {
  if (vValid < 0.999) discard;
  vec4 c = texture2D(uSrc, vUv);
  gl_FragColor = vec4(c.rgb, max(c.a, 1.0 / 255.0));
}
