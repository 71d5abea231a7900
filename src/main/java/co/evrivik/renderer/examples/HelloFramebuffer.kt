/*
 * Renders a two-pass demo: pass one draws one shared square twice, turning in opposite directions,
 * into two color textures of an offscreen 100 by 100 framebuffer. Pass two draws two squares on
 * the platform surface, each sampling one of those textures. Device, geometry, programs, uniform
 * buffers and sampler are built once at construction. Only the pass-two renderables are rebuilt on
 * each draw, because their viewport depends on the surface size. Each draw ticks the timer and
 * hands the elapsed value to every time uniform lambda. The passes are listed in order so that
 * pass two reads what pass one wrote.
 */
package co.evrivik.renderer.examples

import co.evrivik.renderer.DepthFormat
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.createDevice
import co.evrivik.renderer.FramebufferConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.FramebufferTextureConfig
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.VertexAttribute
import co.evrivik.renderer.VertexStream
import co.evrivik.renderer.Viewport
import co.evrivik.renderer.utils.uniformData
import co.evrivik.system.FPS
import co.evrivik.system.Timer
import kotlin.math.PI
import kotlin.math.min

/**
Demonstrates framebuffer capabilities.

Two passes. In the first pass, two squares get rendered to two color buffers of a framebuffer,
"pass1Col1" and "pass1Col2". In the second pass, squares are rendered that use these color buffers
as textures.
 */
@Suppress("unused", "UNUSED_PARAMETER")
class HelloFramebuffer(deviceConfig: DeviceConfig) {
    /**
     * Every resource below is unwrapped with getOrThrow, so any failed creation makes the
     * constructor throw rather than leave the object half built.
     */
    private val device = createDevice(deviceConfig).getOrThrow()

    /**
     * This single geometry is shared by every node in both passes: four vertices from
     * vertexStreams joined by the six indices into two triangles.
     */
    private val geometries = listOf(device.createGeometry(vertexStreams, indices).getOrThrow())

    /**
     * The shader function only knows locators that start with "pass1" or "pass2" followed by
     * ".vert", ".frag" or ".metal", and it throws on any other locator, so these program names
     * must stay in step with it.
     */
    private val programPass1 = device.createProgram("pass1", ::shader).getOrThrow()
    private val programPass2 = device.createProgram("pass2", ::shader).getOrThrow()

    /**
     * The single float fills the ColorModifiers block, where the fragment shaders read it as blue.
     * With 0.0 the first output is (tc.x, tc.y, 0, 1) and the second output is grey at 0.5.
     */
    private val colorModifiersCCW = device.createUniformBuffer(floatArrayOf(0.0f)).getOrThrow()
    /**
     * With 1.0 the first output gets full blue, (tc.x, tc.y, 1, 1), and the second output becomes
     * white (0.5 + 0.5 * 1 = 1.0).
     */
    private val colorModifiersCW = device.createUniformBuffer(floatArrayOf(1.0f)).getOrThrow()

    // Draws two squares that rotate counterclockwise and clockwise
    private val uniformsCCW = listOf(
        UniformBind.Data<Float>("time") { uniformData(it) },
        UniformBind.Buffer<Float>("ColorModifiers", colorModifiersCCW)
    )
    /**
     * Negating the time makes the vertex shader compute angle minus elapsed time, so this square
     * turns clockwise. It also binds the buffer holding 1.0, so it differs from the first square
     * in both direction and color.
     */
    private val uniformsCW = listOf(
        UniformBind.Data<Float>("time") { uniformData(-it) },
        UniformBind.Buffer<Float>("ColorModifiers", colorModifiersCW)
    )

    /**
     * Both nodes share programPass1 and pipelineConfig1 and differ only in their uniform bindings,
     * so pass one draws the same geometry twice into both color targets.
     */
    private val renderablesPass1 = listOf(
        Renderable(
            programPass1, pipelineConfig1, listOf(
                Renderable.Node<Float>(
                    uniforms = uniformsCCW,
                    geometries = geometries
                ),
                Renderable.Node<Float>(
                    uniforms = uniformsCW,
                    geometries = geometries
                )
            )
        )
    )

    // Texture uniforms
    private val sampler = device.createSampler(
        SamplerConfig()
    ).getOrThrow()

    /**
     * framebufferID must match a texture name declared in pass1Framebuffer, and samplerID "tex"
     * matches the sampler uniform in the pass-two fragment shader.
     */
    private val textures1 = listOf(
        TextureBind.FramebufferRef(
            samplerID = "tex",
            sampler = sampler,
            framebufferID = "pass1Col1"
        )
    )

    /**
     * This node binds the second color output, the grey or white one, under the same sampler name,
     * so one program serves both squares.
     */
    private val textures2 = listOf(
        TextureBind.FramebufferRef(
            samplerID = "tex",
            sampler = sampler,
            framebufferID = "pass1Col2"
        )
    )

    /**
     * This is called on every draw, so a change in surface size takes effect on the next frame
     * without rebuilding anything else.
     */
    private fun renderablesPass2(width: Int, height: Int): Iterable<Renderable<Float>> {
        // The viewport is the largest centered square. For an 800 by 600 surface, squareSize is
        // 600, x is (800 - 600) / 2 = 100 and y is 0. Integer division drops the odd pixel, so 801
        // wide still gives x = 100.
        val squareSize = min(width, height)
        val viewport = Viewport(
            x = (width - squareSize) / 2,
            y = (height - squareSize) / 2,
            width = squareSize,
            height = squareSize
        )

        // The surface pass clears its one color target to a dark purple and resets depth to 1.0
        // before the two textured squares are drawn.
        return listOf(
            Renderable(
                program = programPass2,
                pipelineConfig = PipelineConfig(
                    viewport = viewport,
                    clearColors = listOf(
                        floatArrayOf(
                            0.3f, 0.2f, 0.3f, 1.0f
                        )
                    ),
                    clearDepth = 1.0f,
                ),
                nodes = listOf(
                    Renderable.Node<Float>(
                        uniforms = uniformsPass2CCW,
                        textures = textures1,
                        geometries = geometries
                    ),
                    Renderable.Node<Float>(
                        uniforms = uniformsPass2CW,
                        textures = textures2,
                        geometries = geometries
                    )
                )
            )
        )
    }

    /**
     * The timer starts at construction. Its tick in draw supplies the frame value that reaches
     * every UniformBind.Data lambda as it.
     */
    private val timer = Timer.start()
    private val fps = FPS(2.0)

    /**
     * The caller supplies the surface each frame, and its current width and height size the
     * pass-two viewport.
     */
    fun draw(surface: PlatformRenderingSurface) {
        // Pass one renders into pass1Framebuffer. Pass two renders to the surface with a 32-bit
        // depth buffer and samples pass one's color textures. A render failure is rethrown by
        // getOrThrow.
        device.render(
            frame = timer.tick().elapsed.toFloat(),
            renderPasses = listOf(
                RenderPass(
                    renderables = renderablesPass1,
                    target = pass1Framebuffer
                ),
                RenderPass(
                    renderables = renderablesPass2(surface.width, surface.height),
                    target = FramebufferSurface(DepthFormat.Depth32)
                )
            ),
            surface = surface
        ).getOrThrow()
        // The frame counter is ticked after the render returns, and the lambda prints whatever
        // value FPS hands it.
        fps.tick { println("FPS $it") }
    }

    /**
     * These values depend on no instance state, so the instance properties above can use them as
     * the object is built.
     */
    private companion object {
        /**
         * This is a Float copy of pi, so the angle array and the shaders work in float radians.
         */
        val PIf = PI.toFloat()

        // CCW, starting at the right
        val vertexStreams = listOf(
            VertexStream(
                data = floatArrayOf(
                    0f,
                    0.5f * PIf,
                    PIf,
                    PIf * 1.5f
                ),
                attributes = arrayOf(
                    VertexAttribute("angle", 1)
                )
            ),
            VertexStream(
                data = floatArrayOf(
                    0f, 0f,
                    0f, 1f,
                    1f, 1f,
                    1f, 0f
                ),
                attributes = arrayOf(
                    VertexAttribute("texcoord", 2)
                )
            )
        )

        /**
         * The vertex angles 0, π/2, π and 3π/2 put the corners at (1,0), (0,1), (-1,0) and (0,-1)
         * when time is 0. These indices split the four corners into triangles 0-1-2 and 2-3-0,
         * each paired with a corner of the texcoord square. Depth is angle / 6.4, which runs from
         * 0 to about 0.736.
         */
        val indices = intArrayOf(0, 1, 2, 2, 3, 0)

        /**
         * The clearColors list has one entry per color texture of pass1Framebuffer, in the same
         * order. The first texture is cleared to opaque green, and the second entry is null.
         */
        val pipelineConfig1 = PipelineConfig(
            clearColors = listOf(
                floatArrayOf(
                    0f, 0.7f, 0f, 1.0f
                ),
                null
            ),
            clearDepth = 1.0f
        )

        // Draws square, textured from output 1 and 2 of pass1 framebuffer
        val uniformsPass2CCW = listOf(
            UniformBind.Data<Float>("time") { uniformData(it / 10) }
        )
        /**
         * Dividing the time by 10 makes the pass-two squares turn ten times slower than those in
         * pass one, and the minus sign reverses the direction as it does in uniformsCW.
         */
        val uniformsPass2CW = listOf(
            UniformBind.Data<Float>("time") { uniformData(-it / 10) }
        )

        /**
         * Both color textures are only 100 by 100 RGBA bytes, so pass two stretches them over a
         * viewport that may be far larger. Their names are the keys used by textures1 and
         * textures2.
         */
        val pass1Framebuffer = FramebufferConfig(
            width = 100,
            height = 100,
            colorTextures = listOf(
                FramebufferTextureConfig("pass1Col1", PixelFormat.RGBAByte),
                FramebufferTextureConfig("pass1Col2", PixelFormat.RGBAByte)
            ),
            null,
            depthFormat = DepthFormat.Depth32
        )

        // Shaders
        fun shader(locator: String) = when (locator) {
            "pass1.vert" -> """
                #version 300 es
                precision highp float;
                uniform float time;
                in float angle;
                in vec2 texcoord;
                out vec2 tc;
                void main() {
                    gl_Position = vec4(cos(angle + time), sin(angle + time), angle / 6.4, 1);
                    tc = texcoord;
                }
                """.trimIndent()

            "pass1.frag" -> """
                #version 300 es
                precision mediump float;
                in vec2 tc;
                layout(location = 0) out vec4 color1;
                layout(location = 1) out vec4 color2;
                layout(std140) uniform ColorModifiers {
                    float blue;
                };
                void main() {
                    color1 = vec4(tc, blue, 1.0);
                    color2 = vec4(vec3(0.5 + 0.5 * blue), 1.0);
                }
                """.trimIndent()

            "pass2.vert" -> """
                #version 300 es
                precision highp float;
                uniform float time;
                in float angle;
                in vec2 texcoord;
                out vec2 tc;
                void main() {
                    gl_Position = vec4(cos(angle + time), sin(angle + time), angle / 6.4, 1);
                    tc = texcoord;
                }
                """.trimIndent()

            "pass2.frag" -> """
                #version 300 es
                precision mediump float;
                in vec2 tc;
                out vec4 color;
                uniform sampler2D tex;
                void main() {
                    color = texture(tex, tc);
                }
                """.trimIndent()

            // Metal
            "pass1.metal" -> """
                using namespace metal;
                struct VertexUniforms {
                    float time;
                };
                struct Interpolate {
                    float4 position [[ position ]];
                    float2 tc;
                };
                vertex Interpolate vertexMain(
                    const device float* vertex_array0 [[ buffer(0) ]],
                    const device packed_float2* vertex_array1 [[ buffer(1) ]],
                    unsigned int vid [[ vertex_id ]],
                    constant VertexUniforms& uniforms [[ buffer(2) ]]) {
                    float angle = vertex_array0[vid];
                    float2 texcoord = vertex_array1[vid];
                    Interpolate result;
                    result.position = float4(cos(angle + uniforms.time), sin(angle + uniforms.time), angle / 6.4, 1.0);
                    result.tc = texcoord;
                    return result;
                }

                struct TColorModifiers {
                    float blue;
                };
                struct FragmentOut {
                    float4 color1 [[ color(0) ]]; 
                    float4 color2 [[ color(1) ]]; 
                };
                fragment FragmentOut fragmentMain(
                    Interpolate interpolate [[ stage_in ]],
                    constant TColorModifiers& ColorModifiers [[ buffer(0) ]]) {
                    FragmentOut result;
                    result.color1 = float4(interpolate.tc, ColorModifiers.blue, 1.0);
                    result.color2 = float4(float3(0.5 + 0.5 * ColorModifiers.blue), 1.0);
                    return result;
                }
                """.trimIndent()

            "pass2.metal" -> """
                using namespace metal;
                struct VertexUniforms {
                    float time;
                };
                struct Interpolate {
                    float4 position [[ position ]];
                    float2 tc;
                };
                vertex Interpolate vertexMain(
                    const device float* vertex_array0 [[ buffer(0) ]],
                    const device packed_float2* vertex_array1 [[ buffer(1) ]],
                    unsigned int vid [[ vertex_id ]],
                    constant VertexUniforms& uniforms [[ buffer(2) ]]) {
                    float angle = vertex_array0[vid];
                    float2 texcoord = vertex_array1[vid];
                    Interpolate result;
                    result.position = float4(cos(angle + uniforms.time), sin(angle + uniforms.time), angle / 6.4, 1);
                    result.tc = texcoord;
                    return result;
                }
                fragment half4 fragmentMain(
                    Interpolate interpolate [[ stage_in ]],
                    texture2d<half> tex [[ texture(0) ]],
                    sampler texSampler[[ sampler(0) ]]
                    ) {
                    return tex.sample(texSampler, interpolate.tc);
                }
                """.trimIndent()

            else -> throw Exception("Unknown shader $locator")
        }
    }
}
