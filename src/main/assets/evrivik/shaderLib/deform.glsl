// Vertex deformation: blendshape offsets (one texture layer per blendshape, texel bsTexcoord) and
// skinning by (bone index, weight) pairs read from bonesTexture from bonesTexcoord on, ending in a
// negative index.
#ifdef USE_BLENDSHAPES
in vec2 bsTexcoord;
uniform highp sampler2DArray bsVerticesTexture;
uniform highp sampler2DArray bsNormalsTexture;
uniform float bsWeights[BLENDSHAPES_COUNT];

void applyBlendshapes(inout vec3 p, inout vec3 n) {
    ivec2 texel = ivec2(bsTexcoord);
    for (int i = 0; i < BLENDSHAPES_COUNT; i++) {
        p += bsWeights[i] * texelFetch(bsVerticesTexture, ivec3(texel, i), 0).xyz;
        n += bsWeights[i] * texelFetch(bsNormalsTexture, ivec3(texel, i), 0).xyz;
    }
}
#endif

#ifdef USE_BONES
in float bonesTexcoord;
uniform highp sampler2D bonesTexture;
uniform mat4 bones[BONE_COUNT];

mat4 skinMatrix() {
    int width = textureSize(bonesTexture, 0).x;
    int start = int(bonesTexcoord);
    mat4 m = mat4(0.0);
    for (int i = start; i < start + BONE_COUNT + 1; i++) {
        vec2 pair = texelFetch(bonesTexture, ivec2(i % width, i / width), 0).xy;
        if (pair.x < 0.0) break;
        m += pair.y * bones[int(pair.x)];
    }
    return m;
}
#endif
