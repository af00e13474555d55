#version 100
precision mediump float;
// Output = mesh where covered; one-texel cracks take the mean of covered neighbours; the rest
// shows the source with alpha 0 (uncovered). uDebug 1 tints validity, 2 shows coverage.
uniform sampler2D uTex;
uniform sampler2D uSrc;
uniform vec2 uTexel;
uniform float uDebug;
varying vec2 vUv;
void main() {
  vec4 m = texture2D(uTex, vUv);
  if (m.a == 0.0) {
    vec4 s = vec4(0.0);
    float n = 0.0;
    vec4 t;
    t = texture2D(uTex, vUv + vec2(uTexel.x, 0.0)); if (t.a > 0.0) { s += t; n += 1.0; }
    t = texture2D(uTex, vUv - vec2(uTexel.x, 0.0)); if (t.a > 0.0) { s += t; n += 1.0; }
    t = texture2D(uTex, vUv + vec2(0.0, uTexel.y)); if (t.a > 0.0) { s += t; n += 1.0; }
    t = texture2D(uTex, vUv - vec2(0.0, uTexel.y)); if (t.a > 0.0) { s += t; n += 1.0; }
    m = n >= 3.0 ? s / n : vec4(texture2D(uSrc, vUv).rgb, 0.0);
  }
  float cov = m.a > 0.0 ? 1.0 : 0.0;
  if (uDebug > 1.5) m.rgb = vec3(cov);
  else if (uDebug > 0.5) m.rgb = mix(m.rgb, vec3(1.0 - cov, cov, 0.0), 0.5);
  gl_FragColor = m;
}
