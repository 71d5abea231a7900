#version 300 es
#include <fragment.defines>
// Photoshop-style layers rendered into a texture: from startValue, each layer i (up to four) blends
// value<i> onto baseValue<i> by BLEND<i> (optionally inverted by INVERT<i>) and mixes the result in
// by valueMask<i>. Each input is its <name>Texture when <NAME>_TEXTURE is defined, else its uniform.
precision highp float;

in vec2 uv;
out vec4 fragColour;

const int Multiply = 0, SrcOver = 1, Plus = 2, Screen = 3, LinearBurn = 4, Overlay = 5, Darken = 6,
    Lighten = 7, LinearLight = 8, SoftLight = 9, HsvLighten = 10, LightDodge = 11;

vec3 hsv(vec3 c) {
    float mx = max(c.r, max(c.g, c.b)), d = mx - min(c.r, min(c.g, c.b));
    float h = d == 0.0 ? 0.0 : mx == c.r ? mod((c.g - c.b) / d, 6.0) : mx == c.g ? (c.b - c.r) / d + 2.0 : (c.r - c.g) / d + 4.0;
    return vec3(h / 6.0, mx == 0.0 ? 0.0 : d / mx, mx);
}

vec3 rgb(vec3 c) {
    vec3 k = clamp(abs(mod(c.x * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
    return c.z * mix(vec3(1.0), k, c.y);
}

vec4 blend(int mode, vec4 b, vec4 v) {
    vec3 r;
    if (mode == Multiply) r = b.rgb * v.rgb;
    else if (mode == Plus) r = min(b.rgb + v.rgb, 1.0);
    else if (mode == Screen) r = 1.0 - (1.0 - b.rgb) * (1.0 - v.rgb);
    else if (mode == LinearBurn) r = max(b.rgb + v.rgb - 1.0, 0.0);
    else if (mode == Overlay) r = mix(2.0 * b.rgb * v.rgb, 1.0 - 2.0 * (1.0 - b.rgb) * (1.0 - v.rgb), step(0.5, b.rgb));
    else if (mode == Darken) r = min(b.rgb, v.rgb);
    else if (mode == Lighten) r = max(b.rgb, v.rgb);
    else if (mode == LinearLight) r = clamp(b.rgb + 2.0 * v.rgb - 1.0, 0.0, 1.0);
    else if (mode == SoftLight) r = (1.0 - 2.0 * v.rgb) * b.rgb * b.rgb + 2.0 * v.rgb * b.rgb;
    else if (mode == HsvLighten) { vec3 h = hsv(b.rgb); r = rgb(vec3(h.xy, max(h.z, hsv(v.rgb).z))); }
    else if (mode == LightDodge) r = min(b.rgb / max(1.0 - v.rgb, 1e-4), 1.0);
    else r = mix(b.rgb, v.rgb, v.a); // SrcOver
    return vec4(r, max(b.a, v.a));
}

#if defined(STARTVALUE_TEXTURE)
uniform sampler2D startValueTexture;
#if defined(STARTVALUE_TEXTURE_INVERT)
#define STARTVALUE (1.0 - texture(startValueTexture, uv))
#else
#define STARTVALUE texture(startValueTexture, uv)
#endif
#else
uniform vec4 startValue;
#define STARTVALUE startValue
#endif
#ifdef LAYER0
#if defined(BASEVALUE0_TEXTURE)
uniform sampler2D baseValue0Texture;
#if defined(BASEVALUE0_TEXTURE_INVERT)
#define BASEVALUE0 (1.0 - texture(baseValue0Texture, uv))
#else
#define BASEVALUE0 texture(baseValue0Texture, uv)
#endif
#else
uniform vec4 baseValue0;
#define BASEVALUE0 baseValue0
#endif
#if defined(VALUE0_TEXTURE)
uniform sampler2D value0Texture;
#if defined(VALUE0_TEXTURE_INVERT)
#define VALUE0 (1.0 - texture(value0Texture, uv))
#else
#define VALUE0 texture(value0Texture, uv)
#endif
#else
uniform vec4 value0;
#define VALUE0 value0
#endif
#if defined(VALUEMASK0_TEXTURE)
uniform sampler2D valueMask0Texture;
#if defined(VALUEMASK0_TEXTURE_INVERT)
#define VALUEMASK0 (1.0 - texture(valueMask0Texture, uv).r)
#else
#define VALUEMASK0 texture(valueMask0Texture, uv).r
#endif
#else
uniform float valueMask0;
#define VALUEMASK0 valueMask0
#endif
#endif
#ifdef LAYER1
#if defined(BASEVALUE1_TEXTURE)
uniform sampler2D baseValue1Texture;
#if defined(BASEVALUE1_TEXTURE_INVERT)
#define BASEVALUE1 (1.0 - texture(baseValue1Texture, uv))
#else
#define BASEVALUE1 texture(baseValue1Texture, uv)
#endif
#else
uniform vec4 baseValue1;
#define BASEVALUE1 baseValue1
#endif
#if defined(VALUE1_TEXTURE)
uniform sampler2D value1Texture;
#if defined(VALUE1_TEXTURE_INVERT)
#define VALUE1 (1.0 - texture(value1Texture, uv))
#else
#define VALUE1 texture(value1Texture, uv)
#endif
#else
uniform vec4 value1;
#define VALUE1 value1
#endif
#if defined(VALUEMASK1_TEXTURE)
uniform sampler2D valueMask1Texture;
#if defined(VALUEMASK1_TEXTURE_INVERT)
#define VALUEMASK1 (1.0 - texture(valueMask1Texture, uv).r)
#else
#define VALUEMASK1 texture(valueMask1Texture, uv).r
#endif
#else
uniform float valueMask1;
#define VALUEMASK1 valueMask1
#endif
#endif
#ifdef LAYER2
#if defined(BASEVALUE2_TEXTURE)
uniform sampler2D baseValue2Texture;
#if defined(BASEVALUE2_TEXTURE_INVERT)
#define BASEVALUE2 (1.0 - texture(baseValue2Texture, uv))
#else
#define BASEVALUE2 texture(baseValue2Texture, uv)
#endif
#else
uniform vec4 baseValue2;
#define BASEVALUE2 baseValue2
#endif
#if defined(VALUE2_TEXTURE)
uniform sampler2D value2Texture;
#if defined(VALUE2_TEXTURE_INVERT)
#define VALUE2 (1.0 - texture(value2Texture, uv))
#else
#define VALUE2 texture(value2Texture, uv)
#endif
#else
uniform vec4 value2;
#define VALUE2 value2
#endif
#if defined(VALUEMASK2_TEXTURE)
uniform sampler2D valueMask2Texture;
#if defined(VALUEMASK2_TEXTURE_INVERT)
#define VALUEMASK2 (1.0 - texture(valueMask2Texture, uv).r)
#else
#define VALUEMASK2 texture(valueMask2Texture, uv).r
#endif
#else
uniform float valueMask2;
#define VALUEMASK2 valueMask2
#endif
#endif
#ifdef LAYER3
#if defined(BASEVALUE3_TEXTURE)
uniform sampler2D baseValue3Texture;
#if defined(BASEVALUE3_TEXTURE_INVERT)
#define BASEVALUE3 (1.0 - texture(baseValue3Texture, uv))
#else
#define BASEVALUE3 texture(baseValue3Texture, uv)
#endif
#else
uniform vec4 baseValue3;
#define BASEVALUE3 baseValue3
#endif
#if defined(VALUE3_TEXTURE)
uniform sampler2D value3Texture;
#if defined(VALUE3_TEXTURE_INVERT)
#define VALUE3 (1.0 - texture(value3Texture, uv))
#else
#define VALUE3 texture(value3Texture, uv)
#endif
#else
uniform vec4 value3;
#define VALUE3 value3
#endif
#if defined(VALUEMASK3_TEXTURE)
uniform sampler2D valueMask3Texture;
#if defined(VALUEMASK3_TEXTURE_INVERT)
#define VALUEMASK3 (1.0 - texture(valueMask3Texture, uv).r)
#else
#define VALUEMASK3 texture(valueMask3Texture, uv).r
#endif
#else
uniform float valueMask3;
#define VALUEMASK3 valueMask3
#endif
#endif

void main() {
    vec4 c = STARTVALUE;
#ifdef LAYER0
#ifdef INVERT0
    c = mix(c, blend(BLEND0, BASEVALUE0, 1.0 - VALUE0), VALUEMASK0);
#else
    c = mix(c, blend(BLEND0, BASEVALUE0, VALUE0), VALUEMASK0);
#endif
#endif
#ifdef LAYER1
#ifdef INVERT1
    c = mix(c, blend(BLEND1, BASEVALUE1, 1.0 - VALUE1), VALUEMASK1);
#else
    c = mix(c, blend(BLEND1, BASEVALUE1, VALUE1), VALUEMASK1);
#endif
#endif
#ifdef LAYER2
#ifdef INVERT2
    c = mix(c, blend(BLEND2, BASEVALUE2, 1.0 - VALUE2), VALUEMASK2);
#else
    c = mix(c, blend(BLEND2, BASEVALUE2, VALUE2), VALUEMASK2);
#endif
#endif
#ifdef LAYER3
#ifdef INVERT3
    c = mix(c, blend(BLEND3, BASEVALUE3, 1.0 - VALUE3), VALUEMASK3);
#else
    c = mix(c, blend(BLEND3, BASEVALUE3, VALUE3), VALUEMASK3);
#endif
#endif
    fragColour = c;
}
