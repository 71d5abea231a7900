#version 300 es
#include <vertex.defines>
// A full-screen quad: position in clip space, texcoord passed on.
precision highp float;

in vec2 position;
in vec2 texcoord;
out vec2 uv;

void main() {
    uv = texcoord;
    gl_Position = vec4(position, 0.0, 1.0);
}
