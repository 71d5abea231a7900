/*
 * DeviceGL drives OpenGL ES 3.0 rendering. Its factory methods build geometry, programs, textures,
 * uniform buffers and samplers, and each one forwards the device's synchronize callback. The
 * render entry points create a RenderScope and seed it with textures from caller-supplied mutable
 * framebuffers. The scope then runs passes in order and finally pushes the intermediate
 * framebuffers back into a cache keyed by FramebufferConfig. processRenderables draws each pass.
 * It applies pipeline state through setPipelineConfig, which compares against a PipelineState
 * holding the last applied config and viewport so unchanged GL state is not set again.
 * Construction issues GL calls, so it runs on a thread whose GL context is current.
 */
package co.evrivik.renderer

import android.opengl.GLES30
import co.evrivik.async.queueAndWait
import co.evrivik.functional.Try
import co.evrivik.image.Image
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.system.Cache
import co.evrivik.system.LinkedMapCache
import co.evrivik.system.StrongWeakCache

/**
 * A graphics device.
 */
class DeviceGL(
    framebufferCacheCapacity: Int,
    framebufferWeakCacheCapacity: Int,
    private val synchronize: (task: () -> Unit) -> Unit
) {
    /**
     * Framebuffers cache
     */
    private val framebufferCache: Cache<FramebufferConfig, Framebuffer> =
        if (framebufferWeakCacheCapacity < 1)
            /**
             * A weak capacity below 1 selects a plain LinkedMapCache that uses only the strong
             * capacity. For example, (8, 0) gives LinkedMapCache(8), while (8, 4) gives a
             * StrongWeakCache with both capacities.
             */
            LinkedMapCache(framebufferCacheCapacity)
        else
            StrongWeakCache(
                framebufferCacheCapacity,
                framebufferWeakCacheCapacity
            )


    /**
     * Default sampler, bindings can overwrite this
     */
    private val defaultSampler: Sampler = createSampler()

    /**
     * Remembers what setPipelineConfig last applied, so each later call only issues GL calls for
     * state that differs. Separate instances exist because a surface's dispatch queue may render
     * with surface.pipelineState instead of mainPipelineState.
     */
    internal class PipelineState {
        // Null means nothing has been applied yet, so the next setPipelineConfig sets depth func,
        // depth mask, cull, blend and color mask unconditionally.
        var previousPipelineConfig: PipelineConfig? = null
        // Compared by equality with the next viewport; glViewport is only called when the two
        // differ.
        var previousViewport: Viewport? = null
    }

    /**
     * Main GL thread specific state
     */
    internal val mainPipelineState = PipelineState()

    /**
     * Id of the thread that created this device.
     * Used to pick the pipeline state when rendering through a surface dispatch queue.
     */
    internal val mainThread = Thread.currentThread().id

    /**
     * Depth testing is enabled once here and never disabled in this class, so every draw is depth
     * tested; per-renderable configs only change the depth func and depth mask. Clockwise winding
     * is treated as front-facing for culling.
     */
    init {
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glFrontFace(GLES30.GL_CW)
    }

    /**
     * Each factory passes this device's synchronize callback into the resource it builds; DeviceGL
     * keeps no reference to the created objects.
     */
    fun createGeometry(
        vertexStreams: Iterable<VertexStream>,
        indexBuffer: IntArray?,
        topology: Topology
    ): Geometry = Geometry(vertexStreams, indexBuffer, topology, synchronize = synchronize)

    /**
     * Unlike the other factories, the caller also supplies runInGl, a runner for blocks returning
     * an Int wrapped in Try; both callbacks are handed to Program unchanged.
     */
    fun createProgram(
        locatorBase: String,
        shaderProvider: (String) -> String,
        runInGl: (block: () -> Int) -> Try<Int>
    ): Program = Program(
        locatorBase = locatorBase,
        shaderProvider = shaderProvider,
        synchronize = synchronize,
        runInGl = runInGl
    )

    /**
     * Only this single-image overload accepts an optional name, which is passed straight to
     * Texture.
     */
    fun createTexture(
        image: Image,
        generateMips: Boolean,
        name: String?
    ): Texture = Texture(image, generateMips, name, synchronize)

    fun createTexture(
        images: ImageList,
        generateMips: Boolean
    ): Texture = Texture(images, generateMips, synchronize)

    fun createTexture(
        cube: ImageCube,
        generateMips: Boolean
    ): Texture = Texture(cube, generateMips, synchronize)

    fun createUniformBuffer(
        data: FloatArray
    ): UniformBuffer = UniformBuffer(data, synchronize)

    /**
     * Copies each SamplerConfig field into the Sampler; the no-argument form is what builds
     * defaultSampler during construction.
     */
    fun createSampler(
        samplerConfig: SamplerConfig = SamplerConfig.default
    ): Sampler =
        Sampler(
            sAddress = samplerConfig.sAddress,
            tAddress = samplerConfig.tAddress,
            magFilter = samplerConfig.magFilter,
            minFilter = samplerConfig.minFilter,
            mipFilter = samplerConfig.mipFilter,
            synchronize = synchronize
        )

    /**
     * A color entry's index in clearColors is the draw buffer it clears, and null entries are
     * skipped. For example, listOf(null, red) clears only draw buffer 1. GL clears obey the color
     * and depth write masks, which is why setPipelineConfig resets those masks before calling
     * this.
     */
    private fun clear(clearColors: Collection<FloatArray?>?, clearZ: Float?) {
        clearColors?.let {
            clearColors.forEachIndexed { i, c ->
                c?.let { c ->
                    GLES30.glClearBufferfv(GLES30.GL_COLOR, i, c, 0)
                }
            }
        }
        // The depth buffer is only cleared when clearZ is non-null; glClearDepthf sets the clear
        // value that glClear then writes.
        clearZ?.let { z ->
            GLES30.glClearDepthf(z)
            GLES30.glClear(GLES30.GL_DEPTH_BUFFER_BIT)
        }
    }

    /**
     * Applies one renderable's config by comparing against pipelineState.previousPipelineConfig.
     * It updates previousViewport itself, but the caller must store the new config afterwards, as
     * processRenderables does right after calling it.
     */
    private fun setPipelineConfig(
        pipelineConfig: PipelineConfig,
        pipelineState: PipelineState,
        frameWidth: Int,
        frameHeight: Int
    ) {
        val previousPipelineConfig = pipelineState.previousPipelineConfig
        // Enable color write if previous color write mask was different from null
        if (previousPipelineConfig?.colorWriteMask != null)
            GLES30.glColorMask(true, true, true, true)
        // Enable depth write if depth write was disabled in the previous config AND
        // this config has clearZ != null
        var enabledDepthMask = false
        // If the previous config disabled depth writes and this one clears depth, the mask must be
        // opened or the clear would write nothing. enabledDepthMask records this so the mask is
        // closed again when this config also has depthWrite false. Example: previous
        // depthWrite=false, current depthWrite=false, clearZ=1f gives mask true, clear, then mask
        // false.
        previousPipelineConfig?.let { previousConfig ->
            previousConfig.depthStencilConfig?.let { previousDepthStencilConfig ->
                if (!previousDepthStencilConfig.depthWrite && pipelineConfig.clearZ != null) {
                    GLES30.glDepthMask(true)
                    enabledDepthMask = true
                }
            }
        }
        // Clear
        clear(pipelineConfig.clearColors, pipelineConfig.clearZ)
        // Viewport
        val viewport = pipelineConfig.viewport ?: Viewport(0, 0, frameWidth, frameHeight)
        // A null viewport means the whole frame, e.g. Viewport(0, 0, 1920, 1080) for a 1920x1080
        // target. It is set after clearing, and glClear is not limited by the viewport, so the
        // clear always covers the full attachment.
        if (viewport != pipelineState.previousViewport) {
            GLES30.glViewport(viewport.x, viewport.y, viewport.width, viewport.height)
            pipelineState.previousViewport = viewport
        }
        // Depth func and depth write
        if (previousPipelineConfig == null || pipelineConfig.depthStencilConfig.depthFunc.value != previousPipelineConfig.depthStencilConfig.depthFunc.value)
            GLES30.glDepthFunc(pipelineConfig.depthStencilConfig.depthFunc.value)
        // Also fires when the mask was opened above only for clearing but this config wants
        // depthWrite false, restoring the closed mask.
        if (previousPipelineConfig == null ||
            pipelineConfig.depthStencilConfig.depthWrite != previousPipelineConfig.depthStencilConfig.depthWrite ||
            (enabledDepthMask && !pipelineConfig.depthStencilConfig.depthWrite)
        )
            GLES30.glDepthMask(pipelineConfig.depthStencilConfig.depthWrite)
        // Cull
        if (previousPipelineConfig == null || pipelineConfig.cull != previousPipelineConfig.cull) {
            if (pipelineConfig.cull == null || pipelineConfig.cull == CullMode.None)
                GLES30.glDisable(GLES30.GL_CULL_FACE)
            else {
                GLES30.glEnable(GLES30.GL_CULL_FACE)
                GLES30.glCullFace(pipelineConfig.cull.value)
            }
        }
        // Blend
        if (previousPipelineConfig == null || pipelineConfig.blend != previousPipelineConfig.blend) {
            // A null blend disables blending. Otherwise the equations and factors are set
            // separately for color and alpha. The constant color is only set when constRGBA is
            // non-null, so an earlier blend color stays in effect. constRGBA is read at indices 0
            // to 3.
            if (pipelineConfig.blend == null)
                GLES30.glDisable(GLES30.GL_BLEND)
            else
                pipelineConfig.blend?.let { blend ->
                    GLES30.glEnable(GLES30.GL_BLEND)
                    GLES30.glBlendEquationSeparate(
                        blend.operationCol.value,
                        blend.operationAlpha.value
                    )
                    GLES30.glBlendFuncSeparate(
                        blend.factorSrcCol.value,
                        blend.factorDstCol.value,
                        blend.factorSrcAlpha.value,
                        blend.factorDstAlpha.value
                    )
                    blend.constRGBA?.let { c ->
                        GLES30.glBlendColor(c[0], c[1], c[2], c[3])
                    }
                }
        }
        // Color write mask
        if (previousPipelineConfig == null ||
            pipelineConfig.colorWriteMask != previousPipelineConfig.colorWriteMask ||
            (previousPipelineConfig.colorWriteMask != null && pipelineConfig.colorWriteMask != null)
        )
            // The condition includes the case where both masks are non-null because the reset at
            // the top may have opened the mask even when the masks are equal. For example,
            // previous and current mask (true, false, false, true) are reset to all true, then
            // re-applied here. A null mask leaves all channels writable.
            pipelineConfig.colorWriteMask?.let {
                GLES30.glColorMask(it.red, it.green, it.blue, it.alpha)
            } ?: GLES30.glColorMask(true, true, true, true)
    }

    // Renders to current framebuffer
    internal fun <T> processRenderables(
        state: T,
        renderables: Iterable<Renderable<in T>>,
        renderedTextures: Map<String, TextureGL>,
        frameWidth: Int,
        frameHeight: Int,
        pipelineState: PipelineState
    ) {
        // Only process enabled renderables
        val enabledRenderables = renderables.filter { it.enabled(state) }

        // For each enabled renderable: apply its config, record it as previous, select its
        // program, then visit enabled nodes in order. Each node binds textures, then uniforms,
        // then draws its geometries. Texture slots and buffer bind points restart at 0 for every
        // renderable.
        enabledRenderables.forEach { renderable ->
            // Set pipeline config for this renderable
            setPipelineConfig(
                pipelineConfig = renderable.pipelineConfig,
                pipelineState = pipelineState,
                frameWidth = frameWidth,
                frameHeight = frameHeight
            )
            // Update previousPipelineConfig
            pipelineState.previousPipelineConfig = renderable.pipelineConfig
            // Assign program
            GLES30.glUseProgram(renderable.program.id)
            // Global uniforms and textures
            val textureIndices: MutableMap<String, Int> = hashMapOf()
            val bufferIndices: MutableMap<String, Int> = hashMapOf()
            // Process only enabled nodes
            renderable.nodes.filter { it.enabled(state) }.forEach { node ->
                // Textures
                node.textures?.forEach { texture ->
                    when (texture) {
                        is TextureBind.FramebufferRef -> {
                            // Looks up a texture produced by an earlier pass, or seeded from
                            // renderedTexturesFrom, by framebufferName; an unknown name throws and
                            // stops the whole render call.
                            val framebufferTexture = renderedTextures[texture.framebufferName]
                                ?: throw Exception("Framebuffer texture ${texture.framebufferName} does not exist")
                            framebufferTexture.bind(
                                program = renderable.program,
                                name = texture.name,
                                slot = textureIndices.getOrPut(texture.name) {
                                    // getOrPut reads size before inserting, so names get slots in
                                    // first-seen order and repeats reuse theirs. For example,
                                    // "albedo", "normal", "albedo" gives slots 0, 1, 0.
                                    textureIndices.size
                                },
                                sampler = texture.sampler ?: defaultSampler
                            )
                        }
                        is TextureBind.TextureRef -> {
                            // The texture is resolved from state at draw time, so it can change
                            // between render calls without rebuilding the renderable.
                            val androidTexture = texture.texture(state).texture
                            androidTexture.bind(
                                program = renderable.program,
                                name = texture.name,
                                slot = textureIndices.getOrPut(texture.name) {
                                    textureIndices.size
                                },
                                sampler = texture.sampler ?: defaultSampler
                            )
                        }
                    }
                }
                // Uniforms
                node.uniforms?.forEach { uniform ->
                    when (uniform) {
                        is UniformBind.Buffer -> {
                            // Buffers get bind points from their own counter, numbered from 0
                            // independently of texture slots and assigned the same way.
                            val uniformBuffer = uniform.buffer(state)
                            uniformBuffer.bind(
                                program = renderable.program,
                                name = uniform.name,
                                bindPoint = bufferIndices.getOrPut(uniform.name) {
                                    bufferIndices.size
                                }
                            )
                        }
                        is UniformBind.Data -> {
                            // Raw uniform data is evaluated from state on every draw and uploaded
                            // to the current program through setUniform.
                            val data = uniform.data(state)
                            setUniform(
                                program = renderable.program,
                                name = uniform.name,
                                data = data
                            )
                        }
                    }
                }
                // Geometry and draw
                node.geometries?.forEach { geometry ->
                    geometry.draw(renderable.program)
                }
            }
        }
    }

    /**
     * Collects the framebuffers and rendered textures of a group of render passes
     */
    private inner class RenderScope {
        // Framebuffers created and rendered during this RenderScope.renderPasses call
        val framebufferList: MutableList<Pair<FramebufferConfig, Framebuffer>> = ArrayList()

        // Map of rendered textures per framebuffer name
        val renderedTextures: HashMap<String, TextureGL> = HashMap()

        // Returns true if at least one rendering pass has an effect, false otherwise
        fun <T> renderPasses(
            state: T,
            renderPasses: List<RenderPass<in T>>,
            surface: PlatformRenderingSurface?
        ): Boolean {
            // Only surface passes and FramebufferUpdate passes set this. A FramebufferConfig pass
            // renders into a pooled framebuffer that is recycled when the scope ends, so on its
            // own it leaves nothing visible afterwards.
            var hasEffect = false

            // Passes run in list order. Each pass can sample the textures of earlier passes
            // through renderedTextures, and a later pass publishing the same key replaces the
            // earlier entry.
            renderPasses.forEach { pass ->
                when (pass.framebufferSource) {
                    is FramebufferSurface -> {
                        // A surface pass cannot run without a surface and throws immediately,
                        // leaving any earlier pooled framebuffers unrecycled.
                        surface ?: throw Exception("Framebuffer source is FramebufferSurface but no surface is given")

                        hasEffect = true

                        // Binds the default framebuffer (0), draws into the back buffer, and uses
                        // the surface's size as the frame for the default viewport.
                        val renderWith = { pipelineState: PipelineState ->
                            // Bind the default framebuffer and render to the surface
                            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
                            GLES30.glDrawBuffers(1, intArrayOf(GLES30.GL_BACK), 0)
                            processRenderables(
                                state = state,
                                renderables = pass.renderables,
                                renderedTextures = renderedTextures,
                                frameWidth = surface.width,
                                frameHeight = surface.height,
                                pipelineState = pipelineState
                            )
                        }

                        // With a dispatch queue, glFinish first completes this thread's GL work,
                        // then rendering runs on the queue's thread, waiting up to 1000 ms. The
                        // pipeline state is chosen by comparing the executing thread's id with
                        // mainThread. Without a queue, rendering happens inline with
                        // mainPipelineState.
                        surface.surfaceDispatchQueue?.let { queue ->
                            // Sync surface with DeviceGL operations
                            GLES30.glFinish()

                            // Dispatch process renderables
                            val result = queueAndWait(queue, 1000) {
                                renderWith(
                                    if (Thread.currentThread().id == mainThread) {
                                        mainPipelineState
                                    } else {
                                        surface.pipelineState
                                    }
                                )
                                // Finishes the surface thread's GL work before the block returns
                                // true, so the caller resumes only after those commands have
                                // completed.
                                GLES30.glFinish()
                                true
                            }
                            // Any result other than true is logged as a timeout; the remaining
                            // passes still run.
                            if (result != true) {
                                Logger.error(
                                    "Timeout of 1s waiting for rendering in surface OpenGL thread"
                                )
                            }
                        } ?: renderWith(mainPipelineState)
                    }
                    is FramebufferConfig -> {
                        // pop removes the framebuffer from the cache, so no later pass in this
                        // scope can receive the same one. A cache miss allocates a new framebuffer
                        // for this config.
                        var framebuffer: Framebuffer? =
                            framebufferCache.pop(pass.framebufferSource)
                        // If framebuffer does not exist create a new one
                        if (framebuffer == null)
                            framebuffer = Framebuffer(pass.framebufferSource, synchronize)
                        // Bind framebuffer and begin render, on GL thread
                        framebuffer.bind()
                        // Offscreen passes always use mainPipelineState, since they run on the
                        // calling thread.
                        processRenderables(
                            state = state,
                            renderables = pass.renderables,
                            renderedTextures = renderedTextures,
                            frameWidth = pass.framebufferSource.width,
                            frameHeight = pass.framebufferSource.height,
                            pipelineState = mainPipelineState
                        )
                        // After unbinding, the textures are published for later passes. The pair
                        // is kept until recycleFramebuffers, so those textures stay valid for the
                        // rest of the scope.
                        framebuffer.unbind()
                        // Add framebuffer to renderedTextures
                        renderedTextures.putAll(framebuffer.textures)
                        // Add framebuffer to the list
                        framebufferList.add(Pair(pass.framebufferSource, framebuffer))
                    }
                    is FramebufferUpdate -> {
                        // Renders into a pooled or new framebuffer, then swaps it into the mutable
                        // framebuffer. The replaced framebuffer is queued for recycling under the
                        // current config, and the new one stays owned by the mutable framebuffer.
                        hasEffect = true
                        val newFramebufferConfig =
                            pass.framebufferSource.mutableFramebuffer.framebufferConfig
                        // Retrieve a framebuffer or create one
                        var newFramebuffer: Framebuffer? =
                            framebufferCache.pop(newFramebufferConfig)
                        if (newFramebuffer == null)
                            newFramebuffer = Framebuffer(newFramebufferConfig, synchronize)
                        // Bind framebuffer and begin render, on GL thread
                        newFramebuffer.bind()
                        processRenderables(
                            state = state,
                            renderables = pass.renderables,
                            renderedTextures = renderedTextures,
                            frameWidth = newFramebufferConfig.width,
                            frameHeight = newFramebufferConfig.height,
                            pipelineState = mainPipelineState
                        )
                        newFramebuffer.unbind()
                        // Retrieve old framebuffer and store new one inside the mutable framebuffer
                        val oldFramebuffer =
                            pass.framebufferSource.mutableFramebuffer.framebuffer
                        // The swap happens after rendering, so renderables in this pass that
                        // sample the old textures still see the previous contents.
                        pass.framebufferSource.mutableFramebuffer.framebuffer = newFramebuffer
                        // Add new framebuffer to renderedTextures
                        renderedTextures.putAll(newFramebuffer.textures)
                        // Add old framebuffer to the framebuffer list
                        framebufferList.add(Pair(newFramebufferConfig, oldFramebuffer))
                    }
                }
            }
            // Only the flag is returned; framebuffers stay in framebufferList until
            // recycleFramebuffers is called.
            return hasEffect
        }

        /**
         * Must run only after all rendering in this scope. Pushing earlier would let a later pop
         * hand out a framebuffer whose textures are still referenced in renderedTextures.
         */
        fun recycleFramebuffers() {
            framebufferList.forEach { (config, framebuffer) ->
                framebufferCache.push(config, framebuffer)
            }
        }
    }

    /**
     * Render given render passes to the rendering surface
     */
    fun <T> render(
        state: T,
        renderPasses: List<RenderPass<in T>>,
        surface: PlatformRenderingSurface?,
        renderedTexturesFrom: Iterable<MutableFramebuffer>
    ) {
        // Gather rendered textures from all framebuffers
        val scope = RenderScope()
        // Seeding must happen before the passes run, so passes can sample these textures by name,
        // and pass outputs with equal keys replace them.
        renderedTexturesFrom.forEach { mutableFramebuffer ->
            scope.renderedTextures.putAll(mutableFramebuffer.framebuffer.textures)
        }
        // Render
        val hasEffect = scope.renderPasses(state, renderPasses, surface)
        // Only logs when no pass had a visible effect; framebuffers are still recycled.
        if (!hasEffect)
            Logger.error(
                "Device.render call has no effect, at least one framebuffer source must be FramebufferSurface or FramebufferUpdate"
            )
        // Recycle framebuffers
        scope.recycleFramebuffers()
    }

    /**
     * Runs block against a fresh seeded scope and recycles afterwards. If block throws, recycling
     * is skipped and popped framebuffers do not return to the cache.
     */
    private fun <T> renderScoped(
        renderedTexturesFrom: Iterable<MutableFramebuffer>,
        block: RenderScope.() -> T
    ): T {
        // Gather rendered textures from all framebuffers
        val scope = RenderScope()
        renderedTexturesFrom.forEach { mutableFramebuffer ->
            scope.renderedTextures.putAll(mutableFramebuffer.framebuffer.textures)
        }
        // Render with scope and return resulting value
        val result = block(scope)
        // Recycle framebuffers
        scope.recycleFramebuffers()
        // Return resulting value
        return result
    }

    /**
     * Render given render passes and return a map of rendered textures
     */
    fun <T> renderTextures(
        state: T,
        renderPasses: List<RenderPass<in T>>,
        surface: PlatformRenderingSurface?,
        renderedTexturesFrom: Iterable<MutableFramebuffer>
    ): Map<String, Texture> {
        // Gather rendered textures from all framebuffers
        val scope = RenderScope()
        // Seeding works as in render; all passes but the last go through the scope.
        renderedTexturesFrom.forEach { mutableFramebuffer ->
            scope.renderedTextures.putAll(mutableFramebuffer.framebuffer.textures)
        }
        // Render all passes except last
        scope.renderPasses(
            state = state,
            renderPasses = renderPasses.dropLast(1),
            surface = surface
        )
        // Process requested textures
        val pass = renderPasses.last()
        // The last pass must target a FramebufferConfig, and an empty pass list makes last()
        // throw. Either failure happens after the earlier passes have rendered and before their
        // framebuffers are recycled.
        val framebufferConfig = (pass.framebufferSource as? FramebufferConfig)
            ?: throw Exception("Framebuffer source of the last pass must be a FramebufferConfig")
        // Always allocated fresh rather than popped from the cache and never pushed back, because
        // its textures are returned to the caller.
        val framebuffer = Framebuffer(framebufferConfig, synchronize)
        framebuffer.bind()
        processRenderables(
            state = state,
            renderables = pass.renderables,
            renderedTextures = scope.renderedTextures,
            frameWidth = framebufferConfig.width,
            frameHeight = framebufferConfig.height,
            pipelineState = mainPipelineState
        )
        // Unbinding before wrapping means the returned textures hold the finished contents of the
        // last pass.
        framebuffer.unbind()

        // Copy rendered textures to return them
        val rv = framebuffer.textures.mapValues { entry -> Texture(entry.value) }
        // Recycle framebuffers
        scope.recycleFramebuffers()

        // Keys match the last framebuffer's texture map; the scope's earlier framebuffers have
        // already been recycled at this point.
        return rv
    }

    /**
     * Render given passes and return a new framebuffer which can be used in any
     * renderPasses call.
     */
    fun <T> renderFramebuffer(
        state: T,
        renderPasses: List<RenderPass<in T>>,
        surface: PlatformRenderingSurface?,
        renderedTexturesFrom: Iterable<MutableFramebuffer>
    ): MutableFramebuffer {
        // Gather rendered textures from all framebuffers
        val scope = RenderScope()
        renderedTexturesFrom.forEach { mutableFramebuffer ->
            scope.renderedTextures.putAll(mutableFramebuffer.framebuffer.textures)
        }
        // Render all passes except last
        scope.renderPasses(
            state = state,
            renderPasses = renderPasses.dropLast(1),
            surface = surface
        )
        // Process requested textures
        val pass = renderPasses.last()
        // Same rule as renderTextures: the last pass must be a FramebufferConfig pass, and an
        // empty list throws from last().
        val framebufferConfig = (pass.framebufferSource as? FramebufferConfig)
            ?: throw Exception("Framebuffer source of the last pass must be a FramebufferConfig")
        // A new framebuffer outside the cache; ownership passes to the returned
        // MutableFramebuffer.
        val framebuffer = Framebuffer(framebufferConfig, synchronize)
        framebuffer.bind()
        processRenderables(
            state = state,
            renderables = pass.renderables,
            renderedTextures = scope.renderedTextures,
            frameWidth = framebufferConfig.width,
            frameHeight = framebufferConfig.height,
            pipelineState = mainPipelineState
        )
        // Unbinding completes the last pass before wrapping, so readers of the result see its
        // finished contents.
        framebuffer.unbind()

        // Wrap the rendered framebuffer to return it
        val rv = MutableFramebuffer(
            framebufferConfig = framebufferConfig,
            framebuffer = framebuffer
        )
        // Recycle framebuffers
        scope.recycleFramebuffers()

        // The result can be given to later calls as renderedTexturesFrom or as a FramebufferUpdate
        // target, which swaps its framebuffer out.
        return rv
    }
}
