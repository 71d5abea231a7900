/*
 * Turns a list of color fill descriptions and an optional depth fill into Renderables. Each
 * Renderable draws a full-framebuffer quad that samples a source into its attachment. create first
 * turns each ByImage fill into a ByTexture by uploading the image. It then gathers texture binds,
 * per-index uniforms and shader defines for every Stretch or Zoom source into one main pass, whose
 * pipeline also carries each attachment's clear value. Each Shrink source gets its own pass, drawn
 * after the main pass into a viewport fitted to the source aspect ratio. Programs come from a
 * library fed by the companion's shader sources, and instances are built only through the
 * companion's create, which returns a Try.
 */
package co.evrivik.renderer.utils

import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.io.Path
import co.evrivik.logging.logError
import co.evrivik.math.Col
import co.evrivik.math.Mat4
import co.evrivik.math.scale
import co.evrivik.math.translate
import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Device
import co.evrivik.renderer.Geometry
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.Sampler
import co.evrivik.renderer.Texture
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.Viewport
import co.evrivik.renderer.geometry.Quad

/**
 * The constructor builds the quad geometry and the program library eagerly and can throw, so it is
 * private and reached through Companion.create.
 */
class FillFactory private constructor(private val device: Device) {

    /**
     * Describes where one attachment's contents come from. A non-null clearValue becomes that
     * attachment's clear value in the main pass, even when the fill's source is not bound there.
     */
    sealed class Fill<T>(val clearValue: T?) {
        /**
         * Only clears: create binds no texture, adds no uniform and defines no output for it.
         */
        class ByValue<T>(clearValue: T?) : Fill<T>(clearValue)
        class ByTexture<T>(
            val texture: Texture,
            val sampler: Sampler? = null,
            val fillMode: FillMode = FillMode.Stretch,
            clearValue: T? = null) : Fill<T>(clearValue) {
            /**
             * Lets callers leave out the sampler; null is passed on in its place.
             */
            constructor(texture: Texture, fillMode: FillMode = FillMode.Stretch, clearValue: T? = null)
                    : this(texture, null, fillMode, clearValue)
        }
        /**
         * create replaces this with a ByTexture after uploading image through the device, or with
         * a ByValue if the upload does not yield a texture.
         */
        class ByImage<T>(
            val image: Image,
            val sampler: Sampler? = null,
            val fillMode: FillMode = FillMode.Stretch,
            clearValue: T? = null) : Fill<T>(clearValue) {
            constructor(image: Image, fillMode: FillMode = FillMode.Stretch, clearValue: T? = null)
                    : this(image, null, fillMode, clearValue)
        }
        /**
         * Always drawn as Stretch in the main pass, and it never carries a clear value because the
         * superclass receives null.
         */
        class ByFramebuffer<T>(
            val framebufferTextureName: String,
            val sampler: Sampler? = null) : Fill<T>(null) {
            constructor(framebufferTextureName: String)
                    : this(framebufferTextureName, null)
        }

        /**
         * width and height are the source size used for Zoom's aspect correction and for Shrink's
         * viewport; they are not read from the framebuffer texture.
         */
        class ByFramebufferExt<T>(
            val framebufferTextureName: String,
            val sampler: Sampler? = null,
            val width: Int,
            val height: Int,
            val fillMode: FillMode = FillMode.Stretch,
            clearValue: T? = null) : Fill<T>(clearValue) {
            constructor(
                framebufferTextureName: String,
                width: Int,
                height: Int,
                fillMode: FillMode = FillMode.Stretch,
                clearValue: T? = null)
                    : this(framebufferTextureName, null, width, height, fillMode, clearValue)
        }
    }

    /**
     * Stretch and Zoom sources are sampled in the shared main pass, while Shrink sources get a
     * separate pass with a fitted viewport.
     */
    enum class FillMode {
        Stretch,
        /**
         * Keeps the source aspect by rescaling one axis of the texture transform in getTransform.
         */
        Zoom,
        /**
         * Uses the plain transform inside a viewport from getViewPort, anchored at the origin.
         */
        Shrink,
    }

    /**
     * One quad shared by every Renderable node built here; getOrThrow makes construction fail,
     * caught by Companion.create, if the quad cannot be built.
     */
    private val quad: List<Geometry> = listOf(Quad.streams(device).getOrThrow())
    /**
     * Builds programs from the sources that Companion.shader returns.
     */
    private val programLibrary = ProgramLibraryCached(device, Companion::shader, Path(""), Path(""), 16)

    // Maps the quad's clip-space position to texture coordinates, keeping the aspect ratio for Zoom.
    private fun getTransform(mode: FillMode, imageWidth: Int, imageHeight: Int, screenWidth: Int, screenHeight: Int): Mat4 {
        // For Stretch and Shrink the result does not depend on any of the sizes.
        return when (mode) {
            FillMode.Zoom -> {
                // Ratios use Double division, so a zero height gives an infinite or NaN ratio
                // instead of throwing.
                val screenRatio = screenWidth.toDouble() / screenHeight.toDouble()
                val tileRatio = imageWidth.toDouble() / imageHeight.toDouble()
                val scaleX = 0.5
                val scaleY = -0.5
                // Worked example: a 1920x1080 screen (about 1.78) and a 1000x1000 image (1.0) give
                // R of about 1.78, so y is scaled by 1/R, about 0.56. An 800x800 screen and a
                // 1600x800 image give R = 0.5, so x is scaled by 0.5.
                val R = screenRatio / tileRatio
                // The base matrix combines a half scale, with y negated to flip the vertical axis,
                // and a half offset; the aspect scale is then multiplied on the right.
                val baseTransform = Mat4.scale(scaleX, scaleY, 1.0).mul(Mat4.translate(0.5, 0.5, 0.0))
                if(R > 1) {
                    baseTransform.mul(Mat4.scale(1.0, 1.0 / R, 1.0))
                } else {
                    baseTransform.mul(Mat4.scale(R, 1.0, 1.0))
                }
            }
            else -> {
                val scaleX = 0.5
                val scaleY = -0.5
                Mat4.scale(scaleX, scaleY, 1.0).mul(Mat4.translate(0.5, 0.5, 0.0))
            }
        }
    }
    /**
     * Returns the largest origin-anchored viewport inside the screen with the source's aspect
     * ratio: one screen dimension is kept whole and the other is derived from R.
     */
    private fun getViewPort(imageWidth: Int, imageHeight: Int, screenWidth: Int, screenHeight: Int): Viewport {
        val W = screenWidth.toDouble()
        val H = screenHeight.toDouble()
        val R = imageWidth.toDouble() / imageHeight.toDouble()
        // Example: a 1000x1000 screen and a 2000x1000 source give 1.0 < 2.0, so the viewport is
        // 1000x500. A 1920x1080 screen and a square source take the else branch and get 1080x1080.
        // toInt truncates any fraction.
        if (W / H < R) {
            return Viewport(0, 0, screenWidth, (W / R).toInt())
        } else {
            return Viewport(0, 0, (H * R).toInt(), screenHeight)
        }
    }

    /**
     * Builds the passes for a framebuffer of the given size. The returned list starts with the
     * main pass, then one pass per Shrink color fill in index order, then one for a Shrink depth
     * fill. It is empty when the main program fails, and a failing Shrink program throws out of
     * getOrThrow.
     */
    fun create(
        colorFills: Iterable<Fill<Col>>,
        depthFill: Fill<Float>?,
        framebufferWidth: Int,
        framebufferHeight: Int
    ): Collection<Renderable<Any>> {
        // Accumulators for the main pass: texture binds, transform uniforms and the defines that
        // switch on outputs in passFrag.
        val fills = mutableListOf<Renderable<Any>>()
        val uniforms = mutableListOf<UniformBind<Any>>()
        val textures = mutableListOf<TextureBind<Any>>()
        val defines = mutableListOf<ShaderDefine>()

        // Position in colorFills is the attachment location. Fill n binds texColorn and
        // textureMatn and defines OUTPUTn, and passFrag declares outputs only for 0 to 7.
        val _colorFills = colorFills.map {
            when(it) {
                is Fill.ByImage -> {
                    // A new texture is created for each ByImage fill on every call. When creation
                    // fails, logError's result is null and the let below is skipped.
                    device.createTexture(it.image)
                        .logError("Failed to create fill texture")
                        ?.let { texture ->
                            return@map Fill.ByTexture(texture, it.sampler, it.fillMode, it.clearValue)
                        }
                    // Reached only when no texture was made: the fill clears with its own value,
                    // or with Col() when it has none.
                    return@map Fill.ByValue(it.clearValue ?: Col())
                }
                else -> it
            }
        }

        // Depth follows the same conversion, falling back to a clear depth of 1f when the image
        // fill has no clear value.
        val _depthFill =
            when(depthFill) {
                is Fill.ByImage -> {
                    device.createTexture(depthFill.image)
                        .logError("Failed to create depth fill texture")
                        ?.let { texture ->
                            Fill.ByTexture(texture, depthFill.sampler, depthFill.fillMode, depthFill.clearValue)
                        } ?: Fill.ByValue((depthFill.clearValue) ?: 1f)
                }
                else -> depthFill
            }

        // Main-pass bindings. ByValue fills and Shrink sources add nothing here, so their OUTPUTn
        // stays undefined in this pass and only their clear value applies.
        _colorFills.forEachIndexed { index, fill ->
            when(fill) {
                is Fill.ByFramebuffer -> {
                    textures += TextureBind.FramebufferRef("texColor${index}", fill.sampler, fill.framebufferTextureName)
                    defines += ShaderDefine("OUTPUT$index", true)
                    // Source and target are the framebuffer itself, and Stretch ignores the sizes
                    // anyway, so the plain mapping is used.
                    uniforms += UniformBind.Data("textureMat${index}", uniformData(getTransform(FillMode.Stretch, framebufferWidth, framebufferHeight, framebufferWidth, framebufferHeight)))
                }
                is Fill.ByFramebufferExt -> {
                    // Shrink is skipped here and gets its own pass further down.
                    if (fill.fillMode == FillMode.Zoom || fill.fillMode == FillMode.Stretch) {
                        defines += ShaderDefine("OUTPUT$index", true)
                        textures += TextureBind.FramebufferRef("texColor${index}", fill.sampler, fill.framebufferTextureName)
                        uniforms += UniformBind.Data("textureMat${index}", uniformData(getTransform(fill.fillMode, fill.width, fill.height, framebufferWidth, framebufferHeight)))
                    }
                }
                is Fill.ByTexture -> {
                    if (fill.fillMode == FillMode.Zoom || fill.fillMode == FillMode.Stretch) {
                        textures += TextureBind.TextureRef("texColor${index}", fill.sampler, fill.texture)
                        defines += ShaderDefine("OUTPUT$index", true)
                        uniforms += UniformBind.Data("textureMat${index}", uniformData(getTransform(fill.fillMode, fill.texture.width, fill.texture.height, framebufferWidth, framebufferHeight)))
                    }
                }
                else -> {}
            }
        }
        // depthEnabled is true exactly when this pass binds a depth source and defines
        // OUTPUT_DEPTH.
        val depthEnabled = when(_depthFill) {
            is Fill.ByFramebufferExt -> {
                if (_depthFill.fillMode == FillMode.Zoom || _depthFill.fillMode == FillMode.Stretch) {
                    textures += TextureBind.FramebufferRef("texDepth", _depthFill.sampler, _depthFill.framebufferTextureName)
                    defines += ShaderDefine("OUTPUT_DEPTH", true)
                    uniforms += UniformBind.Data("textureMatDepth", uniformData(getTransform(_depthFill.fillMode, _depthFill.width, _depthFill.height, framebufferWidth, framebufferHeight)))
                    true
                } else {
                    false
                }
            }
            is Fill.ByFramebuffer -> {
                textures += TextureBind.FramebufferRef("texDepth", _depthFill.sampler, _depthFill.framebufferTextureName)
                defines += ShaderDefine("OUTPUT_DEPTH", true)
                uniforms += UniformBind.Data("textureMatDepth", uniformData(getTransform(FillMode.Stretch, framebufferWidth, framebufferHeight, framebufferWidth, framebufferHeight)))
                true
            }
            is Fill.ByTexture -> {
                if (_depthFill.fillMode == FillMode.Zoom || _depthFill.fillMode == FillMode.Stretch) {
                    textures += TextureBind.TextureRef("texDepth", _depthFill.sampler, _depthFill.texture)
                    defines += ShaderDefine("OUTPUT_DEPTH", true)
                    uniforms += UniformBind.Data("textureMatDepth", uniformData(getTransform(_depthFill.fillMode, _depthFill.texture.width, _depthFill.texture.height, framebufferWidth, framebufferHeight)))
                    true
                } else {
                    false
                }
            }
            else -> false
        }

        // All Stretch and Zoom outputs share one program variant, selected by the collected
        // defines.
        val mainProgram = programLibrary.getProgram(ProgramConfig("passVert", "passFrag", fragmentDefines = defines))
        // Compare is Always so every quad fragment passes; the flag follows depthEnabled.
        val depthConfig = DepthStencilConfig(CompareFunc.Always, depthEnabled)
        // Full-framebuffer viewport. Clear colors are listed per color fill in index order, with
        // null where a fill has no clear value, followed by the depth clear value.
        val pipelineConfig = PipelineConfig(Viewport(0,0, framebufferWidth, framebufferHeight), _colorFills.map { it.clearValue?.floatArray() }, _depthFill?.clearValue , depthConfig)
        // If the main program is not obtained, the elvis at the end returns an empty list and no
        // Shrink passes are built.
        mainProgram.logError("Fill program compilation failed")?.let { prog ->
            if (textures.isNotEmpty())
                // With no bound textures, the pass carries only its clear values and draws no
                // node.
                fills += Renderable(prog, pipelineConfig, Renderable.Node(textures, uniforms, quad))
            else
                fills += Renderable(prog, pipelineConfig, emptyList())

            // Shrink fills are drawn in separate passes with a viewport fitted to the source aspect ratio.
            _colorFills.forEachIndexed { index, fill ->
                if (fill is Fill.ByFramebufferExt) {
                    if (fill.fillMode == FillMode.Shrink) {
                        // Each Shrink pass gets a program variant with just its own OUTPUT define,
                        // so only that one output is declared.
                        programLibrary.getProgram(ProgramConfig("passVert", "passFrag", fragmentDefines = listOf(ShaderDefine("OUTPUT$index", true))))
                            .getOrThrow()
                            .let {
                                // The viewport is fitted to the source size, clear values are null
                                // and the depth flag is false; the Stretch transform then spans
                                // that viewport.
                                fills += Renderable(
                                    it,
                                    PipelineConfig(
                                        getViewPort(
                                            fill.width,
                                            fill.height,
                                            framebufferWidth,
                                            framebufferHeight
                                        ),
                                        null,
                                        null,
                                        DepthStencilConfig(
                                            CompareFunc.Always,
                                            false
                                        )
                                    ),
                                    Renderable.Node(
                                        listOf(TextureBind.FramebufferRef("texColor${index}", fill.sampler, fill.framebufferTextureName)),
                                        listOf(UniformBind.Data("textureMat${index}", uniformData(getTransform(FillMode.Stretch, fill.width, fill.height, framebufferWidth, framebufferHeight)))),
                                        quad
                                    )
                                )
                            }
                    }
                }
                else if (fill is Fill.ByTexture) {
                    if (fill.fillMode == FillMode.Shrink) {
                        programLibrary.getProgram(ProgramConfig("passVert", "passFrag", fragmentDefines = listOf(ShaderDefine("OUTPUT$index", true))))
                            .getOrThrow()
                            .let {
                                // Same pattern as the framebuffer case; fill.fillMode is Shrink
                                // here, which getTransform maps exactly like Stretch.
                                fills += Renderable(
                                    it,
                                    PipelineConfig(
                                        getViewPort(
                                            fill.texture.width,
                                            fill.texture.height,
                                            framebufferWidth,
                                            framebufferHeight
                                        ),
                                        null,
                                        null,
                                        DepthStencilConfig(
                                            CompareFunc.Always,
                                            false
                                        )
                                    ),
                                    Renderable.Node(
                                        listOf(
                                            TextureBind.TextureRef(
                                                "texColor${index}",
                                                fill.sampler,
                                                fill.texture
                                            )
                                        ),
                                        listOf(
                                            UniformBind.Data(
                                                "textureMat${index}",
                                                uniformData(
                                                    getTransform(
                                                        fill.fillMode,
                                                        fill.texture.width,
                                                        fill.texture.height,
                                                        framebufferWidth,
                                                        framebufferHeight
                                                    )
                                                )
                                            )
                                        ),
                                        quad
                                    )
                                )
                            }
                    }
                }
            }
            // Depth Shrink passes come after all color passes and set the depth flag to true,
            // since passFrag writes gl_FragDepth under OUTPUT_DEPTH.
            if (_depthFill != null) {
                if (_depthFill is Fill.ByFramebufferExt) {
                    if (_depthFill.fillMode == FillMode.Shrink) {
                        programLibrary.getProgram(ProgramConfig("passVert", "passFrag", fragmentDefines = listOf(ShaderDefine("OUTPUT_DEPTH", true))))
                            .getOrThrow()
                            .let {
                                fills += Renderable(
                                    it,
                                    PipelineConfig(
                                        getViewPort(
                                            _depthFill.width,
                                            _depthFill.height,
                                            framebufferWidth,
                                            framebufferHeight
                                        ),
                                        null,
                                        null,
                                        DepthStencilConfig(
                                            CompareFunc.Always,
                                            true
                                        )
                                    ),
                                    Renderable.Node(
                                        listOf(TextureBind.FramebufferRef("texDepth", _depthFill.sampler, _depthFill.framebufferTextureName)),
                                        listOf(UniformBind.Data("textureMatDepth", uniformData(getTransform(FillMode.Shrink, _depthFill.width, _depthFill.height, framebufferWidth, framebufferHeight)))),
                                        quad
                                    )
                                )
                            }
                    }
                }
                else if (_depthFill is Fill.ByTexture) {
                    if (_depthFill.fillMode == FillMode.Shrink) {
                        programLibrary.getProgram(ProgramConfig("passVert", "passFrag", fragmentDefines = listOf(ShaderDefine("OUTPUT_DEPTH", true))))
                            .getOrThrow()
                            .let {
                                fills += Renderable(
                                    it,
                                    PipelineConfig(
                                        getViewPort(
                                            _depthFill.texture.width,
                                            _depthFill.texture.height,
                                            framebufferWidth,
                                            framebufferHeight
                                        ),
                                        null,
                                        null,
                                        DepthStencilConfig(
                                            CompareFunc.Always,
                                            true
                                        )
                                    ),
                                    Renderable.Node(
                                        listOf(TextureBind.TextureRef(
                                            "texDepth",
                                            _depthFill.sampler,
                                            _depthFill.texture
                                        )),
                                        listOf(UniformBind.Data(
                                            "textureMatDepth",
                                            uniformData(getTransform(_depthFill.fillMode, _depthFill.texture.width, _depthFill.texture.height, framebufferWidth, framebufferHeight))
                                        )),
                                        quad
                                    )
                                )
                            }
                    }
                }
            }
        } ?: return emptyList()
        // The main pass comes first, followed by the Shrink passes in the order built above.
        return fills
    }
    companion object {

        /**
         * Source provider for programLibrary; it knows two locators and throws on any other. The
         * vertex stage passes the clip-space position straight through as texCoord, so each
         * textureMat uniform must map it into texture space. For each OUTPUTn define, the fragment
         * stage samples texColorn at textureMatn times texCoord and writes location n. Under
         * OUTPUT_DEPTH it writes the sampled red channel to gl_FragDepth.
         */
        fun shader(locator: String): String {
            return when (locator) {
                "passVert.vert" -> "#version 300 es\nprecision highp float;\nin vec2 position;\nout vec2 texCoord;\nvoid main() {\n    gl_Position = vec4(position, 0.0, 1.0);\n    texCoord = position.xy;\n}"
                "passFrag.frag" -> "#version 300 es\nprecision mediump float;\nprecision mediump sampler2D;\n\n#include <fragment.defines>\n\nin vec2 texCoord;\n//uniform mat4 textureMat;\n//uniform sampler2D texColor;\n#ifdef OUTPUT0\n    uniform mat4 textureMat0;\n    uniform sampler2D texColor0;\n    layout(location = 0) out vec4 color0;\n#endif\n\n#ifdef OUTPUT1\n    uniform mat4 textureMat1;\n    uniform sampler2D texColor1;\n    layout(location = 1) out vec4 color1;\n#endif\n\n#ifdef OUTPUT2\n    uniform mat4 textureMat2;\n    uniform sampler2D texColor2;\n    layout(location = 2) out vec4 color2;\n#endif\n#ifdef OUTPUT3\n    uniform mat4 textureMat3;\n    uniform sampler2D texColor3;\n    layout(location = 3) out vec4 color3;\n#endif\n#ifdef OUTPUT4\n    uniform mat4 textureMat4;\n    uniform sampler2D texColor4;\n    layout(location = 4) out vec4 color4;\n#endif\n#ifdef OUTPUT5\n    uniform mat4 textureMat5;\n    uniform sampler2D texColor5;\n    layout(location = 5) out vec4 color5;\n#endif\n#ifdef OUTPUT6\n    uniform mat4 textureMat6;\n    uniform sampler2D texColor6;\n    layout(location = 6) out vec4 color6;\n#endif\n#ifdef OUTPUT7\n    uniform mat4 textureMat7;\n    uniform sampler2D texColor7;\n    layout(location = 7) out vec4 color7;\n#endif\n#ifdef OUTPUT_DEPTH\n    uniform mat4 textureMatDepth;\n    uniform sampler2D texDepth;\n#endif\n//uniform vec4 fillColor;\nvoid main() {\n    //color = fillColor;\n    vec4 color = vec4(0.5,0.5,0.5,1.0);\n //   vec2 tc = (textureMat*vec4(texCoord, 0.0, 1.0)).xy;\n //   if (tc.x > 0.0 && tc.x < 1.0 && tc.y > 0.0 && tc.y < 1.0)\n //       color = texture(texColor, tc);\n //   color.a = 1.0;\n    //color = vec4(tc,1.0,1.0);\n#ifdef OUTPUT0\n    vec2 tc0 = (textureMat0*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor0, tc0);\n    //color *= vec4(0.0,0.0,1.0,1.0);\n    color0 = color;\n#endif\n\n#ifdef OUTPUT1\n    vec2 tc1 = (textureMat1*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor1, tc1);\n    //color *= vec4(0.0,1.0,0.0,1.0);\n    color1 = color;\n#endif\n \n#ifdef OUTPUT2\n    vec2 tc2 = (textureMat2*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor2, tc2);\n    //color *= vec4(0.0,1.0,1.0,1.0);\n    color2 = color;\n#endif\n\n#ifdef OUTPUT3\n    vec2 tc3 = (textureMat3*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor3, tc3);\n    //color *= vec4(1.0,0.0,0.0,1.0);\n    color3 = color;\n#endif\n\n#ifdef OUTPUT4\n    vec2 tc4 = (textureMat4*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor4, tc4);\n    //color *= vec4(1.0,0.0,1.0,1.0);\n    color4 = color;\n#endif\n\n#ifdef OUTPUT5\n    vec2 tc5 = (textureMat5*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor5, tc5);\n    //color *= vec4(1.0,1.0,0.0,1.0);\n    color5 = color;\n#endif\n \n#ifdef OUTPUT6\n    vec2 tc6 = (textureMat6*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor6, tc6);\n    //color *= vec4(1.0,1.0,1.0,1.0);\n    color6 = color;\n#endif\n\n#ifdef OUTPUT7\n    vec2 tc7 = (textureMat7*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texColor7, tc7);\n    //color *= vec4(1.0,0.5,0.5,1.0);\n    color7 = color;\n#endif\n\n#ifdef OUTPUT_DEPTH\n    vec2 tcDepth = (textureMatDepth*vec4(texCoord, 0.0, 1.0)).xy;\n    color = texture(texDepth, tcDepth);\n    //color *= vec4(0.0,1.0,1.0,1.0);\n    gl_FragDepth = color.r;\n#endif\n}"
                else -> throw Exception("Unknown shader $locator")
            }
        }

        /**
         * Wraps the throwing constructor and returns Try.Error holding the exception instead of
         * letting it propagate.
         */
        fun create(
            device: Device,
        ) : Try<FillFactory> {
            return try {
                Try.Value(FillFactory(device))
            } catch (e: Exception) {
                Try.Error(e)
            }
        }
    }
}
