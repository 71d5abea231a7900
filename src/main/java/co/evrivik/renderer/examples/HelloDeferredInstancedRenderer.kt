/*
 * Draws a scene in three deferred passes. The first pass draws a grid of spinning textured cubes
 * in one instanced call, writing color, position and normal targets. The second pass draws one
 * quad per light, samples the position and normal targets, and adds the light into diffuse and
 * specular targets. The third pass combines color, diffuse and specular onto the surface. Each
 * frame, `draw` builds a `State` from the elapsed time, a projection matching the surface aspect,
 * and the camera view. Every uniform lambda reads that `State`. The passes must stay in this order
 * because later passes sample targets, by name, that earlier passes write.
 */
package co.evrivik.renderer.examples

import co.evrivik.math.Camera
import co.evrivik.math.Mat4
import co.evrivik.math.Vec3
import co.evrivik.math.perspRH
import co.evrivik.math.rotate
import co.evrivik.math.rotateZ
import co.evrivik.math.scale
import co.evrivik.math.translate
import co.evrivik.renderer.Blend
import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthFormat
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Device
import co.evrivik.renderer.FramebufferConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.FramebufferTextureConfig
import co.evrivik.renderer.Geometry
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.Program
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.Texture
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.UniformDimension
import co.evrivik.renderer.geometry.Quad
import co.evrivik.renderer.utils.uniformData
import co.evrivik.system.FPS
import co.evrivik.system.Timer
import kotlin.math.PI
import kotlin.math.sign
import kotlin.random.Random

/**
 * Builds all renderables, pipelines and per-instance random values once at construction. After
 * that, only the `State` handed to the uniform lambdas changes from frame to frame.
 */
class HelloDeferredInstancedRenderer(
    private val device: Device,
    private val texture: Texture,
    private val geometry: Geometry,
    private val pass1Program: Program,
    private val pass2Program: Program,
    private val pass3Program: Program,
) {

    /**
     * Per-frame values that the uniform lambdas read. It is rebuilt on every `draw` call.
     */
    private class State(val time: Double, val projection: Mat4, val view: Mat4)

    private val sampler = device.createSampler(SamplerConfig()).getOrThrow()
    /**
     * Wrapped in a list because a node's geometry is given as a list. The same list serves as both
     * the light quads and the screen quad.
     */
    private val quad = listOf(Quad.streams(device).getOrThrow())
    private val size = 10.0
    private val cubeN = 10
    private val lightN = 4
    /**
     * Multiplies the number of grid rows and the grid's height. With 1 the grid is square, n by n.
     */
    private val aspect = 1

    private val cubes = createCubes(cubeN, size, aspect)
    /**
     * One clear color per pass-1 target (color, position, normal). Alpha is also cleared to zero,
     * so pixels with no cube keep zero in every channel.
     */
    private val pass1Pipeline = PipelineConfig(
        clearColor = listOf(
            floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f),
            floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f),
            floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
        ),
        clearDepth = 1.0f
    )
    /**
     * The leading node binds the cube texture ahead of the cube nodes that follow it.
     */
    private val pass1Renderables: List<Renderable<State>> = listOf(
        Renderable(
            pass1Program,
            pass1Pipeline, listOf(Renderable.Node<State>(listOf(TextureBind.TextureRef("texColor", texture)))) + cubes
        )
    )

    /**
     * The leading node binds the position and normal targets and passes nSize as (lightN, size),
     * here (4, 10). One node per light follows it.
     */
    private val lightQuads =
        listOf(
            Renderable.Node<State>(
                listOf(
                    TextureBind.FramebufferRef("texPosition", sampler, "position"),
                    TextureBind.FramebufferRef("texNormal", sampler, "normal")
                ),
                listOf(
                    UniformBind.Data(
                        "nSize",
                        UniformData(floatArrayOf(lightN.toFloat(), size.toFloat()), UniformDimension.Vector2)
                    )
                )
            )
        ) + createLights(lightN, size, aspect)

    /**
     * Two clear colors, one each for the diffuse and specular targets. Additive blending lets
     * overlapping light quads accumulate light. The depth compare is Always because this pass's
     * framebuffer has no depth buffer.
     */
    private val pass2Pipeline = PipelineConfig(
        clearColor = listOf(
            floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f),
            floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
        ),
        depthStencil = DepthStencilConfig(CompareFunc.Always, false),
        blend = Blend.smoothAdd
    )

    private val pass2Renderables: List<Renderable<State>> = listOf(
        Renderable(
            pass2Program,
            pass2Pipeline, lightQuads
        )
    )

    /**
     * Samples the three targets that the combine program reads, each bound under the name its
     * earlier pass gave it.
     */
    private val screenQuad = Renderable.Node<Any>(
        listOf(
            TextureBind.FramebufferRef("texColor", sampler, "color"),
            TextureBind.FramebufferRef("texDiffuse", sampler, "diffuse"),
            TextureBind.FramebufferRef("texSpecular", sampler, "specular")
        ),
        geometry = quad
    )
    private val pass3Pipeline = PipelineConfig(
        depthStencil = DepthStencilConfig(CompareFunc.Always, false)
    )
    private val pass3Renderables: List<Renderable<Any>> = listOf(
        Renderable(
            pass3Program,
            pass3Pipeline, screenQuad
        )
    )

    /**
     * The camera sits at (5, 0, 9), looks toward (1, 0, 0), and treats +z as up.
     */
    private val camera = Camera.lookAt(
        Vec3(5.0, 0.0, 9.0),
        Vec3(1.0, 0.0, 0.0),
        Vec3.zAxis
    )

    private val timer = Timer.start()
    private val fps = FPS(2.0)

    /**
     * Returns a single node whose modelView uniform is a list of per-cube matrices. The cubes are
     * drawn as n*n instances of the shared geometry.
     */
    private fun createCubes(
        n: Int,
        size: Double,
        aspect: Int
    ): Iterable<Renderable.Node<State>> {
        // Cube scale. With size 10 and n 10, s is 0.5, while the grid spacing is 10/9, about 1.11,
        // so gaps remain between cubes.
        val s = size / n / 2
        // Shifts by -0.5 on each axis before scaling. The rotation, placement and view are chained
        // after this in that order.
        val centerScale = Mat4.translate(-0.5).mul(Mat4.scale(s))

        // Spreads the columns from -size/2 to size/2. With n 10, x=0 maps to -5 and x=9 maps to 5.
        // The rows are spread the same way, scaled by aspect.
        val cubeQuads = ((0 until n * aspect).flatMap { y ->
            (0 until n).map { x ->
                val position = Mat4.translate(
                    (x / (n - 1.0) - 0.5) * size,
                    aspect * size * (y / (n * aspect - 1.0) - 0.5),
                    0.0
                )

                // Random phases are picked once per cube, so each cube starts its spin at a
                // different angle.
                val phases = Vec3(Random.nextDouble(), Random.nextDouble(), Random.nextDouble())
                val transform = { state: State ->
                    centerScale
                        .mul(Mat4.rotate(phases + state.time * 0.5))
                        .mul(position)
                        .mul(state.view)
                }
                // Keeps the lambda, not a matrix, so the transform is recomputed from each frame's
                // time and view.
                transform
            }
        })

        // All cubes are drawn in one instanced call, one transform per instance
        return listOf(
            Renderable.Node(
                uniformBinds = listOf(
                    UniformBind.Data("modelView") { state: State ->
                        cubeQuads.map { it(state) }.uniformData()
                    },
                    UniformBind.Data("projection") { state: State -> state.projection.uniformData() }
                ),
                geometry = listOf(geometry.instanced(n * n))
            )
        )
    }

    /**
     * Returns one quad node per light, each with a fixed color and its own orbit speed.
     */
    private fun createLights(
        n: Int,
        size: Double,
        aspect: Int
    ): Iterable<Renderable.Node<State>> {
        // Margin that keeps the lights off the grid's edges
        val s = 0.3
        // The margin s pulls the end positions inward. With n 4 and size 10, x=0 gives (0.3/3.6 -
        // 0.5)*10 ≈ -4.17 and x=3 gives ≈ 4.17.
        return (0 until n * aspect).flatMap { y ->
            (0 until n).map { x ->

                val position = Mat4.translate(
                    ((x + s) / (n - 1.0 + 2 * s) - 0.5) * size,
                    aspect * size * ((y + s) / (n * aspect - 1.0 + 2 * s) - 0.5),
                    0.0
                )

                // `normalized` can return null, as for a zero vector. In that case the color falls
                // back to the x axis.
                val color = (Vec3(Random.nextDouble(), Random.nextDouble(), Random.nextDouble())
                    .normalized() ?: Vec3.xAxis).rgb
                // The speed's magnitude falls in [0.5, 1.5) and its direction is random. The
                // rotation about Z makes each light circle the origin.
                val speed = sign(Random.nextDouble() - 0.5) * (Random.nextDouble() + 0.5)

                Renderable.Node<State>(
                    uniformBinds = listOf(
                        UniformBind.Data("color", color.uniformData()),
                        UniformBind.Data("modelView") { state: State ->
                            Mat4.rotateZ(state.time * speed).mul(position).mul(state.view).uniformData()
                        },
                        UniformBind.Data("projection") { state: State -> state.projection.uniformData() }
                    ),
                    geometry = quad
                )
            }
        }
    }

    /**
     * Must be called once per frame. It renders all three passes into targets sized to the current
     * surface.
     */
    fun draw(surface: PlatformRenderingSurface) {
        // 60 degree field of view
        val projection = Mat4.perspRH(
            PI / 3,
            surface.width.toDouble() / surface.height,
            0.01,
            100.0
        )


        // The `State` is built once and shared by every pass in this frame. `getOrThrow` raises if
        // rendering fails, and then the FPS counter is not ticked.
        device.render(
            state = State(
                timer.tick().elapsed,
                projection,
                camera.viewMatrix
            ), passes = listOf(
                RenderPass(
                    renderables = pass1Renderables,
                    framebuffer = FramebufferConfig(
                        surface.width,
                        surface.height,
                        listOf(
                            FramebufferTextureConfig(
                                "color",
                                PixelFormat.RGBAByte
                            ),
                            FramebufferTextureConfig(
                                "position",
                                PixelFormat.RGBAHalf
                            ),
                            FramebufferTextureConfig("normal", PixelFormat.RGBAHalf)
                        ),
                        null,
                        DepthFormat.Depth32
                    )
                ),
                RenderPass(
                    renderables = pass2Renderables,
                    framebuffer = FramebufferConfig(
                        surface.width,
                        surface.height,
                        listOf(
                            FramebufferTextureConfig(
                                "diffuse",
                                PixelFormat.RGBAHalf
                            ),
                            FramebufferTextureConfig(
                                "specular",
                                PixelFormat.RGBAHalf,
                            )
                        ),
                        null,
                        null
                    )
                ),
                RenderPass(
                    renderables = pass3Renderables,
                    framebuffer = FramebufferSurface(null),
                )

            ), surface = surface
        ).getOrThrow()


        // `FPS` calls the callback with the current rate, and the callback prints it.
        fps.tick { println("FPS $it") }
    }

}
