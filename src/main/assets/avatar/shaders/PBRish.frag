#version 300 es
#include <fragment.defines>
// Lit by the light and ambient colour, with roughness and metalness, and an environment
// (equirectangular) reflection when there is one.
precision highp float;

#include <material.glsl>
#include <lighting.glsl>

#ifdef ROUGHNESS_TEXTURE
uniform sampler2D roughnessTexture;
#else
uniform float roughness;
#endif
#ifdef METALNESS_TEXTURE
uniform sampler2D metalnessTexture;
#else
uniform float metalness;
#endif
#ifdef ENVIRONMENT_TEXTURE
uniform sampler2D environmentTexture;
uniform float mipLevels;
#endif

out vec4 fragColour;

void main() {
    vec4 c = baseColour();
#ifdef ROUGHNESS_TEXTURE
    float r = texture(roughnessTexture, uv).r;
#else
    float r = roughness;
#endif
#ifdef METALNESS_TEXTURE
    float m = texture(metalnessTexture, uv).r;
#else
    float m = metalness;
#endif
    vec3 n = normalize(viewNormal);
#ifdef DOUBLE_SIDED
    if (!gl_FrontFacing) n = -n;
#endif
    vec3 lit = shade(c.rgb, r, m, n, viewPosition);
#ifdef ENVIRONMENT_TEXTURE
    vec3 d = reflect(normalize(viewPosition), n);
    vec2 envUv = vec2(atan(d.x, -d.z) / 6.2831853 + 0.5, acos(clamp(d.y, -1.0, 1.0)) / 3.1415927);
    vec3 env = textureLod(environmentTexture, envUv, r * mipLevels).rgb;
    lit += env * mix(vec3(0.04), c.rgb, m) * (1.0 - r);
#endif
    fragColour = vec4(brighten(lit), c.a);
}
