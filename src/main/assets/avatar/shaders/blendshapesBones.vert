#version 300 es
#include <vertex.defines>
// Avatar meshes: blendshape offsets, then skinning by the bones (or the node's modelView).
precision highp float;

in vec3 position;
in vec3 normal;
in vec2 texcoord;

uniform mat4 projection;
#if !defined(USE_BONES) || defined(INSTANCED)
uniform mat4 modelView;
#endif

#include <deform.glsl>

out vec3 viewPosition;
out vec3 viewNormal;
out vec2 uv;

void main() {
    vec3 p = position;
    vec3 n = normal;
#ifdef USE_BLENDSHAPES
    applyBlendshapes(p, n);
#endif
#if defined(USE_BONES) && !defined(INSTANCED)
    mat4 mv = skinMatrix();
#else
    mat4 mv = modelView;
#endif
    vec4 viewPos = mv * vec4(p, 1.0);
    viewPosition = viewPos.xyz;
    viewNormal = normalize(mat3(mv) * n);
    uv = texcoord;
    gl_Position = projection * viewPos;
}
