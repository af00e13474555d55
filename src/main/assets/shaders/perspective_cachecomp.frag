#version 100
precision mediump float;
// Copies cache-filled pixels over the output; elsewhere the live output stays. uDebug tints the
// fill blue.
uniform sampler2D uCache;
uniform float uDebug;
varying vec2 vUv;
void main() {
  vec4 c = texture2D(uCache, vUv);
  if (c.a == 0.0) discard;
  if (uDebug > 0.5) c.rgb = mix(c.rgb, vec3(0.0, 0.0, 1.0), 0.5);
  gl_FragColor = c;
}
