/*
 * Renders a single triangle through the renderer abstraction. The constructor builds a device, one
 * geometry, a program and one render pass in declaration order, each through getOrThrow, so any
 * failure aborts construction. Each draw renders the pass with the current time and then advances
 * it, and the time uniform offsets every vertex in the shaders.
 */
package co.evrivik.renderer.examples

import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.UniformDimension
import co.evrivik.renderer.VertexAttribute
import co.evrivik.renderer.VertexStream
import co.evrivik.renderer.createDevice

/**
 * Draws a triangle that sways over time
 */
class HelloTriangle(deviceConfig: DeviceConfig) {
    private val device = createDevice(deviceConfig).getOrThrow()

    /**
     * Three vertices are drawn in stream order without an index array, so null is passed for
     * indices.
     */
    private val geometries = listOf(
        device.createGeometry(vertexStreams, null).getOrThrow()
    )

    /**
     * The shader callback supplies source text by locator: Metal source for hello.metal, and GLSL
     * for hello.vert and hello.frag.
     */
    private val program = device.createProgram("hello", Companion::shader).getOrThrow()

    private val renderable = Renderable(program, pipelineConfig, Renderable.Node(
        uniforms = uniforms, geometries = geometries
    ))

    private val renderPass = listOf(RenderPass(
        renderable = renderable,
        surface = FramebufferSurface(null)
    ))

    /**
     * Advances 0.01 per draw call, not per second, so the sway speed follows the frame rate. The
     * shaders add 0.05 * sin(time) to both coordinates, giving one full swing every 2π / 0.01 ≈
     * 628 frames.
     */
    private var time = 0.0f

    fun draw(surface: PlatformRenderingSurface) {
        // Draw the triangle
        device.render(time, renderPass, surface)

        // Increase value by set amount
        time += 0.01f
    }

    private companion object {
        val vertexStreams = listOf(
            VertexStream(
                floatArrayOf(
                    -1.0f, -1.0f, // Bottom left
                    1.0f, -1.0f, // Bottom right
                    0.0f, 1.0f // Top center
                ),
                arrayOf(
                    VertexAttribute("pos", 2)
                )
            )
        )

        /**
         * The depth test uses Always, so it never rejects the triangle's fragments.
         */
        val pipelineConfig = PipelineConfig(
            colorAttachments = listOf(
                /*
                 * Solid green
                 */
                floatArrayOf(0.0f, 0.7f, 0.0f, 1.0f)
            ),
            depthStencil = DepthStencilConfig(CompareFunc.Always, false)
        )

        /**
         * Binds the render time to the uniform named time as a one-component vector, matching the
         * float time declared in both shader variants.
         */
        val uniforms = listOf(
            UniformBind.Data("time") { time: Float ->
                UniformData(floatArrayOf(time), UniformDimension.Vector1)
            }
        )

        /**
         * Any locator besides the three listed throws an Exception that names it.
         */
        fun shader(locator: String): String {
            return when(locator) {

                /**
                 * Metal Shader
                 */
                "hello.metal" -> """using namespace metal;
struct VertexUniforms {
    float time;
};
vertex float4 vertexMain(
    const device packed_float2* vertex_array [[ buffer(0) ]],
    unsigned int vid [[ vertex_id ]],
    constant VertexUniforms& uniforms [[ buffer(1) ]]) {
    return float4(vertex_array[vid] + 0.05 * sin(uniforms.time), 0.0, 1.0);
}
fragment half4 fragmentMain() {
    return half4(1.0, 0.0, 1.0, 1.0);
}"""

                /**
                 * GLSL Vertex Shader
                 */
                "hello.vert" -> """#version 300 es
precision highp float;
uniform float time;
in vec2 pos;
void main() {
    gl_Position = vec4(pos + 0.05 * sin(time), 0, 1);
}"""

                /**
                 * GLSL Fragment Shader
                 */
                "hello.frag" -> """#version 300 es
precision mediump float;
out vec4 color;
void main() {
    color = vec4(1, 0, 1, 1);
}"""
                else -> throw Exception("Unknown shader $locator")
            }
        }

    }
}
