/*
 * Blends a start value and a list of layers into one named texture by drawing a quad with a shader
 * built for that combination, and keeps what is needed to draw it again. Factory.createPasses
 * turns each Material.Property into shader defines, texture binds and uniform binds, fetches the
 * "textureBlender" program from the ProgramLibrary, and wraps it in a single RenderPass aimed at a
 * FramebufferConfig. createTexture renders that pass once and returns only the texture. create
 * renders into a framebuffer and returns a TextureRenderer whose last pass targets a
 * FramebufferUpdate, so renderUpdate redraws into that framebuffer. updatePrograms and
 * updateUniformData leave the receiver unchanged and return new TextureRenderer instances that
 * share its device, framebuffer and texture name.
 */
package co.evrivik.avatar.rendering

import co.evrivik.functional.Try
import co.evrivik.logging.logError
import co.evrivik.math.Col
import co.evrivik.math.Vec4
import co.evrivik.renderer.AddressMode
import co.evrivik.renderer.CompareFunc
import co.evrivik.renderer.DepthStencilConfig
import co.evrivik.renderer.Device
import co.evrivik.renderer.FramebufferConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.FramebufferTextureConfig
import co.evrivik.renderer.FramebufferUpdate
import co.evrivik.renderer.MutableFramebuffer
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.PixelFormat
import co.evrivik.renderer.Program
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.Sampler
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.Texture
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.geometry.Quad
import co.evrivik.renderer.utils.ProgramConfig
import co.evrivik.renderer.utils.ProgramLibrary
import co.evrivik.renderer.utils.ShaderDefine
import co.evrivik.renderer.utils.uniformData

/**
 * TextureRenderer takes a Material.Property<T>, renders it to a texture
 * and gives you back an update function that will re-render the Material.Property<T>.
 */
class TextureRenderer(
    val device: Device,
    val renderPasses: List<RenderPass<State>>,
    val state: State,
    val framebuffer: MutableFramebuffer,
    val textureName: String) {

    /**
     * Holds uniform values that are looked up at render time: a FromValue property with
     * fromStateAs reads its key from this map and falls back to its own value when the key is
     * missing.
     */
    data class State(
        val uniformData: Map<String, UniformData>)

    /**
     * Renders the texture, can be called immediately after the TextureRenderer.Factory.createX call.
     * Use this when you want to render to a Texture.
     */
    fun renderTexture(): Try<Texture> {
        /**
         * The target of the last pass decides what to render: a FramebufferConfig is used as is. A
         * FramebufferUpdate, which is what Factory.create produces, is swapped for a pass that
         * renders to the framebuffer's own config instead of updating the framebuffer, so a
         * Texture comes back.
         */
        val lastSource = renderPasses.last().framebufferSource
        val remainingRenderPasses = when (lastSource) {
            is FramebufferConfig -> renderPasses
            is FramebufferUpdate -> {
                // Drop the last item from the list and replace it with a pass rendering to the framebuffer's config
                renderPasses.dropLast(1) +
                    listOf(RenderPass(renderPasses.last().renderables, lastSource.mutableFramebuffer.framebufferConfig))
            }
            is FramebufferSurface -> return Try.error("Framebuffer source of the last pass cannot be a FramebufferSurface")
        }
        /**
         * A texture map without textureName becomes an error Try instead of a null result.
         */
        return device.renderTextures(state, remainingRenderPasses).flatMap { textures ->
            textures[textureName]?.let { Try.success(it) } ?: Try.error("The result of renderTextures does not contain texture $textureName")
        }
    }

    /**
     * Updates the rendered texture. Call this when you want to update the texture.
     * You should call whenever one of the sub-elements of the blending layer has updated.
     * Can be called repeatedly.
     */
    fun renderUpdate(): Try<Unit> = device.render(state, renderPasses)

    /**
     * Updates the shaders used in the texture renderer.
     *
     * @param changedPrograms: The program changes. Use the old program as the key, the new
     * program as the value.
     */
    fun updatePrograms(changedPrograms: Map<Program, Program>): TextureRenderer {
        // A renderable is copied with a new program only when its current program is a key in
        // changedPrograms, and every other renderable is kept as it is. The new renderer reuses
        // the same state and framebuffer.
        return TextureRenderer(
            device,
            renderPasses.map { renderPass ->
                renderPass.copy(renderables = renderPass.renderables.map { renderable ->
                    changedPrograms[renderable.program].let { if (it != null) renderable.copy(program = it) else renderable }
                })
            },
            state,
            framebuffer,
            textureName)
    }

    /**
     * Changes the value of the uniform.
     */
    fun updateUniformData(uniformData: Map<String, UniformData>) =
            TextureRenderer(
                device,
                renderPasses,
                state.copy(uniformData = uniformData),
                framebuffer,
                textureName)

    /**
     * The sampler and the quad geometry are created once for each factory and shared by every pass
     * it builds.
     */
    class Factory(
        private val device: Device,
        private val programLibrary: ProgramLibrary) {

        // The value stored here is nullable and is passed unchanged into every TextureBind that
        // createPasses builds.
        private val sampler: Sampler? = logError(device.createSampler(SamplerConfig(AddressMode.ClampToEdge, AddressMode.ClampToEdge)),
            "Failed to create sampler in TextureRenderer")

        // listOfNotNull gives an empty list when no geometry comes back, and a one-element list
        // otherwise. This list becomes the geometry of every renderable node.
        private val quad = listOfNotNull(
            logError(Quad.streams(device),
                "Failed to create quad geometry in TextureRenderer"))

        // Builds a TextureRenderer that can be re-rendered later, and each Col is passed to
        // uniformData unchanged.
        fun createCol(
            startValue: Material.Property<Col>,
            layers: Iterable<BlendingLayer<Col>>,
            framebufferTextureName: String,
            uniformData: Map<String, UniformData> = emptyMap(),
            pixelFormat: PixelFormat = PixelFormat.RGBAByte,
            width: Int? = null,
            height: Int? = null
        ): Try<TextureRenderer> {
            return create(startValue, layers, { uniformData(it) }, framebufferTextureName, uniformData, pixelFormat, width, height)
        }

        fun createFloat(
            startValue: Material.Property<Float>,
            layers: Iterable<BlendingLayer<Float>>,
            framebufferTextureName: String,
            uniformData: Map<String, UniformData> = emptyMap(),
            pixelFormat: PixelFormat = PixelFormat.RGBAByte,
            width: Int? = null,
            height: Int? = null
        ): Try<TextureRenderer> {
            // A float is spread over all four components, so 0.5 becomes Vec4(0.5, 0.5, 0.5, 0.5)
            // before it goes to uniformData.
            return create(startValue, layers, { uniformData(Vec4(it, it, it, it)) }, framebufferTextureName, uniformData, pixelFormat, width, height)
        }

        // Renders once and returns only the Texture, so no renderer is kept for later updates.
        fun createTextureCol(
            startValue: Material.Property<Col>,
            layers: Iterable<BlendingLayer<Col>>,
            framebufferTextureName: String,
            uniformData: Map<String, UniformData> = emptyMap(),
            pixelFormat: PixelFormat = PixelFormat.RGBAByte,
            width: Int? = null,
            height: Int? = null
        ): Try<Texture> {
            return createTexture(startValue, layers, { uniformData(it) }, framebufferTextureName, uniformData, pixelFormat, width, height)
        }

        fun createTextureFloat(
            startValue: Material.Property<Float>,
            layers: Iterable<BlendingLayer<Float>>,
            framebufferTextureName: String,
            uniformData: Map<String, UniformData> = emptyMap(),
            pixelFormat: PixelFormat = PixelFormat.RGBAByte,
            width: Int? = null,
            height: Int? = null
        ): Try<Texture> {
            return createTexture(startValue, layers, { uniformData(Vec4(it, it, it, it)) }, framebufferTextureName, uniformData, pixelFormat, width, height)
        }

        // Walks the start value and then each layer in order, collecting defines and binds into
        // shared lists, and returns a list that holds one pass.
        private fun <T> createPasses(
            startValue: Material.Property<T>,
            layers: Iterable<BlendingLayer<T>>,
            converter: (T) -> UniformData,
            framebufferTextureName: String,
            pixelFormat: PixelFormat,
            width: Int?,
            height: Int?
        ): Try<List<RenderPass<State>>> {
            val defines = mutableListOf<ShaderDefine>()
            val renderableTextures = mutableListOf<TextureBind<State>>()
            val renderableUniforms = mutableListOf<UniformBind<State>>()
            // The size starts at 16x16 and only grows with FromTexture inputs. For example,
            // textures of 256x128 and 64x512 give a size of 256x512.
            var textureWidthMax = 16
            var textureHeightMax = 16

            // For the name "value0" this gives the define VALUE0_TEXTURE, the invert define
            // VALUE0_TEXTURE_INVERT and the uniform value0Texture.
            fun <V> processProperty(name: String, property: Material.Property<V>, converter: (V) -> UniformData) {
                val define = name.toUpperCase() + "_TEXTURE"
                val invertDefine = define + "_INVERT"
                val uniformName = name + "Texture"
                when (property) {
                    is Material.Property.FromTexture -> {
                        // Only textures that are already known add to the size. FromRendered
                        // inputs are referenced by name and have no size here.
                        textureWidthMax = Math.max(textureWidthMax, property.texture.width)
                        textureHeightMax = Math.max(textureHeightMax, property.texture.height)

                        defines.add(ShaderDefine(define, true))
                        defines.add(ShaderDefine(invertDefine, property.invert))
                        renderableTextures.add(TextureBind.TextureRef(uniformName, sampler, property.texture))
                    }
                    is Material.Property.FromRendered -> {
                        defines.add(ShaderDefine(define, true))
                        defines.add(ShaderDefine(invertDefine, property.invert))
                        // The texture is referenced by its framebuffer texture name rather than by
                        // a Texture object.
                        renderableTextures.add(TextureBind.FramebufferRef(uniformName, sampler, property.framebufferTextureName))
                    }
                    is Material.Property.FromValue -> {
                        // This bind reads State on each render, so updateUniformData changes its
                        // value without rebuilding the passes. When the key is absent, the
                        // property's own converted value is used.
                        if (property.fromStateAs != null) {
                            renderableUniforms.add(UniformBind.Data(name) {
                                it.uniformData[property.fromStateAs] ?: converter(property.value)
                            })
                        } else {
                            // The value is converted once here and stays fixed for the life of the
                            // pass.
                            renderableUniforms.add(UniformBind.Data(name, converter(property.value)))
                        }
                    }
                    is Material.Property.FromBlending -> {
                        // TODO: Support recursive blending
                        println("Recursive blending is not supported yet (texture $framebufferTextureName, property $name)")
                    }
                }
            }

            fun processColProperty(name: String, property: Material.Property<Col>) = processProperty(name, property) { uniformData(it) }
            fun processFloatProperty(name: String, property: Material.Property<Float>) = processProperty(name, property) { uniformData(it) }

            // The start value uses the converter chosen by the caller and gets the define
            // STARTVALUE_TEXTURE when it comes from a texture.
            processProperty("startValue", startValue, converter)

            // Indices start at 0, so two layers set LAYER0 and LAYER1 along with their per-index
            // defines.
            for (indexedLayer in layers.withIndex()) {
                val index = indexedLayer.index
                val layer = indexedLayer.value

                defines.add(ShaderDefine("LAYER$index", true))

                processProperty("baseValue$index", layer.baseValue, converter)
                processProperty("value$index", layer.value, converter)
                // The mask is always a float property and goes through uniformData on the float
                // itself, even when T is Col.
                processFloatProperty("valueMask$index", layer.valueMask)

                // The blend mode is passed to the shader as the string of its enum name.
                defines.add(ShaderDefine("BLEND$index", layer.blendMode.name))
                defines.add(ShaderDefine("INVERT$index", layer.invertValue))
            }

            // The fragment defines choose the program variant, and a failure to get the program
            // ends the call as the error of the returned Try.
            return programLibrary.getProgram(ProgramConfig("quad", "textureBlender", fragmentDefines = defines)).map { program ->
                val texWidth = width ?: textureWidthMax
                // Each explicit dimension overrides only its own axis. For example, width 512 and
                // no height with a computed size of 256x128 gives 512x128.
                val texHeight = height ?: textureHeightMax

                // The pass holds one renderable, with an empty uniform list given as null, and
                // renders into one color texture under framebufferTextureName.
                listOf(RenderPass(listOf(Renderable(program, pipelineConfig,
                    Renderable.Node(
                        renderableTextures,
                        if (renderableUniforms.isEmpty()) null else renderableUniforms,
                        quad))),
                    FramebufferConfig(
                        texWidth,
                        texHeight,
                        listOf(FramebufferTextureConfig(framebufferTextureName, pixelFormat)),
                        null,
                        null)))
            }
        }

        // Renders the passes once with State(uniformData). A missing result texture becomes an
        // error, and an error from createPasses skips rendering.
        private fun <T> createTexture(
            startValue: Material.Property<T>,
            layers: Iterable<BlendingLayer<T>>,
            converter: (T) -> UniformData,
            framebufferTextureName: String,
            uniformData: Map<String, UniformData>,
            pixelFormat: PixelFormat,
            width: Int?,
            height: Int?
        ): Try<Texture> {
            return createPasses(startValue, layers, converter, framebufferTextureName, pixelFormat, width, height).flatMap { renderPasses ->
                device.renderTextures(State(uniformData), renderPasses).flatMap { textures ->
                    textures[framebufferTextureName]?.let { Try.success(it) } ?: Try.error("The result of renderTextures does not contain texture $framebufferTextureName") }
            }
        }

        private fun <T> create(
            startValue: Material.Property<T>,
            layers: Iterable<BlendingLayer<T>>,
            converter: (T) -> UniformData,
            framebufferTextureName: String,
            uniformData: Map<String, UniformData>,
            pixelFormat: PixelFormat,
            width: Int?,
            height: Int?
        ) : Try<TextureRenderer> {
            // The same State is used for the first render and is kept by the returned renderer.
            return createPasses(startValue, layers, converter, framebufferTextureName, pixelFormat, width, height).flatMap { renderPasses ->
                val state = State(uniformData)
                // The last pass is rewritten to target the returned MutableFramebuffer, so
                // renderUpdate redraws into it. renderTexture undoes this rewrite when it needs a
                // Texture.
                device.renderFramebuffer(state, renderPasses).map { framebuffer ->
                    TextureRenderer(
                        device,
                        renderPasses.dropLast(1) +
                            listOf(RenderPass(renderPasses.last().renderables, FramebufferUpdate(framebuffer))),
                        state,
                        framebuffer,
                        framebufferTextureName)
                }
            }
        }

        private companion object {
            /**
             * The depth test always passes and depth is never written, so the quad is drawn no
             * matter what depth contents the target has.
             */
            private val pipelineConfig = PipelineConfig(depthStencilConfig = DepthStencilConfig(CompareFunc.Always, depthWrite = false))
        }
    }
}
