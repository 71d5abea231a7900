/*
 * Sets up a deferred-lighting demo scene once and then renders it each frame. The constructor
 * builds the renderables for all three passes from the injected device, texture, geometry and
 * programs. Each draw call packs elapsed time, projection and camera view into a State that is
 * handed to device.render as the root. The uniform lambdas on each node read that State to animate
 * cubes and lights. Later passes find earlier render targets by name ("color", "position",
 * "normal", "diffuse", "specular"), so those names and the pass order must stay in step.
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
import kotlin.math.sign
import kotlin.random.Random

// Deferred shading in three passes: the cubes are drawn into a G-buffer (color, position, normal),
// the lights are accumulated into diffuse and specular targets, and a final quad composes them on the surface.
class HelloDeferredRenderer(
  private val device: Device,
  private val texture: Texture,
  private val geometry: Geometry,
  private val pass1Program: Program,
  private val pass2Program: Program,
  private val pass3Program: Program,
) {
  /**
   * A single sampler serves every framebuffer texture read in passes 2 and 3; getOrThrow makes a
   * creation failure abort construction.
   */
  private val sampler = device.createSampler(SamplerConfig()).getOrThrow()
  /**
   * The quad is wrapped in a one-element list so it can be used directly as the children of each
   * light node and of the screen node.
   */
  private val quad = Quad.streams(device, null).getOrThrow().let(::listOf)


  /**
   * World width of both grids; with cubeN = 10, lightN = 4 and aspect = 1 the scene holds 100
   * cubes and 16 lights.
   */
  private val size = 10.0
  private val cubeN = 10
  private val lightN = 4
  private val aspect = 1

  /**
   * Property initializers run in declaration order, so this must stay above pass1Renderables,
   * which reads it.
   */
  private val cubes = createCubes(cubeN, size, aspect)

  /**
   * One clear color per pass 1 attachment, in the order color, position, normal; clearDepth 1
   * clears depth to the far value.
   */
  private val pass1Pipeline = PipelineConfig(
    clearColor = listOf(
      floatArrayOf(0f, 0f, 0f, 0f),
      floatArrayOf(0f, 0f, 0f, 0f),
      floatArrayOf(0f, 0f, 0f, 0f)),
    clearDepth = 1f)
  /**
   * The node binding texColor is placed first in the list, ahead of all cube nodes.
   */
  private val pass1Renderables = listOf(Renderable(
    pass1Program, pass1Pipeline,
    listOf(Renderable.Node<State>(
      uniforms = listOf(TextureBind.TextureRef("texColor", texture))))
      .plus(cubes)))

  /**
   * nSize sends (lightN, size), here (4.0, 10.0), together with the position and normal targets
   * written by pass 1.
   */
  private val lightQuads = listOf(
    Renderable.Node<State>(
      uniforms = listOf(
        TextureBind.FramebufferRef("texPosition", sampler, "position"),
        TextureBind.FramebufferRef("texNormal", sampler, "normal")
      ),
      locals = listOf(UniformBind.Data("nSize", UniformData(floatArrayOf(lightN.toFloat(), size.toFloat()), UniformDimension.Vector2)))
    )
  )  + createLights(lightN, size, aspect)

  /**
   * Pass 2 has no depth attachment, so depth is set to Always with writes off; additive blending
   * lets overlapping light quads sum.
   */
  private val pass2Pipeline = PipelineConfig(
    clearColor = listOf(floatArrayOf(0f, 0f, 0f, 1f), floatArrayOf(0f, 0f, 0f, 1f)),
    depthConfig = DepthStencilConfig(CompareFunc.Always, false),
    blendState = Blend.smoothAdd
  )

  private val pass2Renderables = listOf(
    Renderable(pass2Program, pass2Pipeline, lightQuads))

  /**
   * Combines the pass 1 color target with the pass 2 diffuse and specular targets, all looked up
   * by name.
   */
  private val screenQuad = Renderable.Node(
    uniforms = listOf(
      TextureBind.FramebufferRef("texColor", sampler, "color"),
      TextureBind.FramebufferRef("texDiffuse", sampler, "diffuse"),
      TextureBind.FramebufferRef("texSpecular", sampler, "specular")
    ),
    children = quad
  )

  private val pass3Pipeline = PipelineConfig(
    depthConfig = DepthStencilConfig(CompareFunc.Always, false)
  )
  private val pass3Renderables = listOf(
    Renderable(pass3Program, pass3Pipeline, screenQuad))

  /**
   * Eye at (5, 0, 9), aimed at (1, 0, 0), with z as up.
   */
  private val camera = Camera.lookAt(Vec3(5.0, 0.0, 9.0), Vec3(1.0, 0.0, 0.0), Vec3.zAxis)
  private val timer = Timer.start()
  private val fps = FPS(2.0)

  private fun createCubes(n: Int, size: Double, aspect: Int): Iterable<Renderable.Node<State>> {
    // With size 10 and n 10, each cube is scaled by 0.5.
    val s = Mat4.scale(size / n.toDouble() / 2)
    val baseModelView = Mat4.translate(-0.5).mul(s)
    val layers = n * aspect

    return (0 until layers).flatMap { y ->
      (0 until n).map { x ->
        val ts = Mat4.translate((x / (n - 1.0) - 0.5) * size, aspect * size * (y / (layers - 1.0) - 0.5), 0.0)
        // Drawn once per cube, so each cube keeps its own fixed rotation offset for the whole run.
        val rand = Vec3(Random.nextDouble(), Random.nextDouble(), Random.nextDouble())

        Renderable.Node<State>(
          locals = listOf(
            UniformBind.Data("modelView") { state ->
              baseModelView.mul(Mat4.rotate(rand + state.time * 0.5)).mul(ts).mul(state.view).uniformData
            },
            UniformBind.Data("projection") { state -> state.projection.uniformData }
          ),
          children = listOf(geometry)
        )
      }
    }
  }

  private fun createLights(n: Int, size: Double, aspect: Int): Iterable<Renderable.Node<State>> {
    val lightN = n * aspect
    return (0 until lightN).flatMap { y ->
      (0 until n).map { x ->
        val padding = 0.3
        // Padding keeps lights off the edges: for n = 4, x = 0 lands at about -4.17 and x = 3 at
        // about 4.17.
        val position = Mat4.translate(((x + padding) / (n - 1.0 + padding * 2) - 0.5) * size, aspect * size * ((y + padding) / (lightN - 1.0 + padding * 2) - 0.5), 0.0)
        // normalized() can return null for a zero vector, in which case xAxis is used.
        val rand = Vec3(Random.nextDouble(), Random.nextDouble(), Random.nextDouble()).normalized() ?: Vec3.xAxis
        val rgb = rand.rgb
        // Orbit speed has a random sign and a magnitude in [0.5, 1.5); it is zero only if the
        // first draw is exactly 0.5.
        val radial = sign(Random.nextDouble() - 0.5) * (Random.nextDouble() + 0.5)

        Renderable.Node<State>(
          locals = listOf(
            UniformBind.Data("color", rgb.uniformData),
            UniformBind.Data("modelView") { state -> (Mat4.rotateZ(state.time * radial).mul(position).mul(state.view)).uniformData },
            UniformBind.Data("projection") { state -> state.projection.uniformData }),
          children = quad
        )
      }
    }
  }

  fun draw(surface: PlatformRenderingSurface) {
    // Recomputed each frame from the surface size, with a 60° field of view and clip planes at
    // 0.01 and 100.
    val projection = Mat4.perspRH(Math.PI / 3f, surface.width.toDouble() / surface.height.toDouble(), 0.01, 100.0)

    // Only pass 1 gets a 32-bit depth buffer; position and normal use half floats to hold values
    // outside 0..1; getOrThrow throws if rendering fails.
    device.render(
      root = State(timer.tick().elapsed, projection, camera.viewMatrix),
      passes = listOf(
        RenderPass(
          pass1Renderables,
          FramebufferConfig(
            surface.width, surface.height,
            listOf(
              FramebufferTextureConfig(
                name = "color",
                format = PixelFormat.RGBAByte,
              ),
              FramebufferTextureConfig(
                name = "position",
                format = PixelFormat.RGBAHalf,
              ),
              FramebufferTextureConfig(
                name = "normal",
                format = PixelFormat.RGBAHalf,
              ),
            ),
            null,
            DepthFormat.Depth32)),
        RenderPass(
          pass2Renderables,
          FramebufferConfig(
            surface.width, surface.height,
            listOf(
              FramebufferTextureConfig(
                name = "diffuse",
                format = PixelFormat.RGBAHalf,
              ),
              FramebufferTextureConfig(
                name = "specular",
                format = PixelFormat.RGBAHalf,
              ),
            ),
            null,
            null)),

        RenderPass(
          pass3Renderables,
          FramebufferSurface(null))
      ),
      surface = surface
    ).getOrThrow()

    // Prints whatever value FPS passes to the callback.
    fps.tick{ println("FPS $it")}
  }


  /**
   * Per-frame snapshot read by every uniform lambda during a single render call.
   */
  private class State(
    val time: Double,
    val projection: Mat4,
    val view: Mat4,
  )
}
