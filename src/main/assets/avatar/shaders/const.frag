#version 300 es
#include <fragment.defines>
// Unlit: the material colour with its brightness and transparency.
precision highp float;

#include <material.glsl>

out vec4 fragColour;

void main() {
    vec4 c = baseColour();
    fragColour = vec4(brighten(c.rgb), c.a);
}
