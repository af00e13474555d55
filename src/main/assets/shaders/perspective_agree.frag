#version 100
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// Per keyframe texel: moves its depth into the current camera and classifies it against the live
// depth as Agreement does. Mask out: r confidence (+uInc on agree, -uReject on violate),
// g compared this pass, b violated this pass, a rejected (sticky).
uniform sampler2D uKey;
uniform sampler2D uMaskIn;
uniform sampler2D uCur;
uniform vec2 uKeySize;
uniform vec2 uCurSize;
uniform vec4 uKs;
uniform vec4 uKc;
uniform mat4 uKeyToCur;
uniform float uReject;
uniform float uInc;
varying vec2 vUv;

float lbfDepth(float a) {
  float c = floor(a * 255.0 + 0.5);
  if (c < 0.5 || c > 254.5) return -1.0;
  float inv = 0.125 + (c - 1.0) / 253.0 * (4.0 - 0.125);
  return 1.0 / inv;
}

void main() {
  vec4 m = texture2D(uMaskIn, vUv);
  float zk = lbfDepth(texture2D(uKey, vUv).a);
  float cls = 0.0;                                  // 0 none, 1 agree, 2 violate, 3 occluded
  if (zk > 0.0) {
    vec2 px = vUv * uKeySize;
    vec4 p = uKeyToCur * vec4((px.x - uKs.z) * zk / uKs.x, (px.y - uKs.w) * zk / uKs.y, -zk, 1.0);
    float z = -p.z;                                 // book depth in the current camera
    if (z >= 0.1) {
      vec2 q = vec2(uKc.x * p.x / z + uKc.z, uKc.y * p.y / z + uKc.w);
      if (q.x >= 0.0 && q.y >= 0.0 && q.x < uCurSize.x && q.y < uCurSize.y) {
        float zc = lbfDepth(texture2D(uCur, (floor(q) + 0.5) / uCurSize).a);
        if (zc > 0.0) {
          float tol = max(max(0.05, z * 0.05), 0.023 * z * z);
          float d = zc - z;
          cls = d > tol ? 2.0 : (d < -tol ? 3.0 : 1.0);
        }
      }
    }
  }
  float conf = m.r;
  float dead = m.a;
  if (cls == 1.0) conf = min(1.0, conf + uInc);
  if (cls == 2.0) { conf = max(0.0, conf - uReject); dead = min(1.0, dead + uReject); }
  gl_FragColor = vec4(conf, cls > 0.0 ? 1.0 : 0.0, cls == 2.0 ? 1.0 : 0.0, dead);
}
