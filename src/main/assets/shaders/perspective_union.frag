#version 100
precision mediump float;
// Low-res coverage union: live where covered, else the cached surfaces.
uniform sampler2D uA;
uniform sampler2D uB;
varying vec2 vUv;
void main() {
  vec4 a = texture2D(uA, vUv);
  gl_FragColor = a.a > 0.0 ? a : texture2D(uB, vUv);
}
