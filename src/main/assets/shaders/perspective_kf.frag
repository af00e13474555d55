#version 100
precision mediump float;
// Keyframe copy: colour with the depth alpha of the nearest source texel (codes never blend).
uniform sampler2D uSrc;
uniform vec2 uSize;
varying vec2 vUv;
void main() {
  vec4 n = texture2D(uSrc, (min(floor(vUv * uSize), uSize - 1.0) + 0.5) / uSize);
  gl_FragColor = vec4(texture2D(uSrc, vUv).rgb, n.a);
}
