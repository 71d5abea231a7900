// Material inputs: each property comes from its texture when <NAME>_TEXTURE is defined, else from
// its uniform.
in vec3 viewPosition;
in vec3 viewNormal;
in vec2 uv;

#ifdef COLOUR_TEXTURE
uniform sampler2D colourTexture;
#else
uniform vec4 colour;
#endif
uniform float brightness;
#ifdef TRANSPARENCY_TEXTURE
uniform sampler2D transparencyTexture;
#elif defined(TRANSPARENCY)
uniform float transparency;
#endif

vec4 baseColour() {
#ifdef COLOUR_TEXTURE
    vec4 c = texture(colourTexture, uv);
#else
    vec4 c = colour;
#endif
#ifdef TRANSPARENCY_TEXTURE
    c.a *= 1.0 - texture(transparencyTexture, uv).r;
#elif defined(TRANSPARENCY)
    c.a *= 1.0 - transparency;
#endif
    return c;
}

vec3 brighten(vec3 c) {
    return brightness >= 0.0 ? mix(c, vec3(1.0), brightness) : c * (1.0 + brightness);
}
