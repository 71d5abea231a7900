/*
 * Builds an immutable renderer for an avatar head and derives updated copies of it. Factory turns
 * an AvatarScene into a single render pass. Each scene-graph node adds one bone node to a
 * ComputationTree, and each of the node's geometries adds a cached renderable. Opaque renderables
 * come first, then transparent ones, each group ordered by material rendering order; optional
 * background renderables are put in front. HeadRenderer keeps the passes together with a State
 * that the renderables share, and every update method returns a copy rather than mutating. State
 * turns blendshape weights and bone matrices into uniform arrays, and it resolves each bone
 * through the modelView tree.
 */
package co.evrivik.avatar.rendering

import co.evrivik.avatar.AvatarScene
import co.evrivik.functional.Try
import co.evrivik.functional.Tuple3
import co.evrivik.functional.Tuple4
import co.evrivik.functional.tuple
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.logging.logError
import co.evrivik.math.Camera
import co.evrivik.math.Col
import co.evrivik.math.ComputationTree
import co.evrivik.math.Mat4
import co.evrivik.math.Vec3
import co.evrivik.math.identity
import co.evrivik.math.perspRH
import co.evrivik.renderer.AddressMode
import co.evrivik.renderer.Blend
import co.evrivik.renderer.BlendFac
import co.evrivik.renderer.BlendOp
import co.evrivik.renderer.Device
import co.evrivik.renderer.FramebufferSource
import co.evrivik.renderer.Program
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.Sampler
import co.evrivik.renderer.SamplerConfig
import co.evrivik.renderer.SamplerFilter
import co.evrivik.renderer.Texture
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.utils.ProgramLibrary
import co.evrivik.renderer.utils.uniformData
import co.evrivik.system.Cache
import co.evrivik.system.StrictSynchronizedCache
import co.evrivik.system.StrongWeakCache
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

/**
 * The first render pass starts with backgroundRenderableCount background renderables, which
 * updateBackground relies on when it swaps them out; the rest of the state is read by renderables
 * through State.
 */
data class HeadRenderer(
    val renderPasses: List<RenderPass<State>>,
    val state: State,
    val centerScale: Mat4,
    val view: Mat4,
    val backgroundRenderableCount: Int
) {
    /**
     * Looks up each renderable's current program as a key in changedPrograms and substitutes the
     * mapped program; renderables whose program is not a key are kept unchanged, and pass and
     * renderable order are preserved.
     */
    fun updatePrograms(changedPrograms: Map<Program, Program>): HeadRenderer {
        val newRenderPasses = renderPasses.map { renderPass ->
            val newRenderables = renderPass.renderables.map {
                val newProgram = changedPrograms[it.program]
                if (newProgram != null)
                    it.copy(program = newProgram)
                else
                    it
            }
            renderPass.copy(renderables = newRenderables)
        }
        return this.copy(
            renderPasses = newRenderPasses
        )
    }

    fun updateTransform(transform: Mat4, bones: Map<String, Mat4>): HeadRenderer {
        // The root of the bone tree becomes centerScale times transform times view, the same chain
        // create uses for centerScale.mul(view) with the transform inserted; bones is handed to
        // modelView.updated alongside it.
        val centerTransform = centerScale.mul(transform)
        return copy(state = state.copy(
            modelView = state.modelView.updated(centerTransform.mul(view), bones)
        ))
    }

    /**
     * Replaces the whole weight map rather than merging, so a shape left out reads as 0 in
     * blendshapesUniformData unless one of its fallback names is present.
     */
    fun updateBlendshapes(blendshapes: Map<String, Float>) =
        copy(state = state.copy(blendshapes = blendshapes))

    fun updateUniformData(uniformData: Map<String, UniformData>) =
        copy(state = state.copy(uniformData = uniformData))

    /**
     * The light is given in world space and stored in view space by multiplying its homogeneous
     * form by the stored view matrix; colours default to the current ones so a position-only call
     * keeps them.
     */
    fun updateLight(lightPos: Vec3, lightCol: Col = state.lightCol, ambientCol: Col = state.ambientCol): HeadRenderer =
        copy(state = state.copy(
            lightViewPos = lightPos.xyzw.mul(view).xyz,
            lightCol = lightCol,
            ambientCol = ambientCol
        ))

    fun updateProjection(projection: Mat4): HeadRenderer =
        copy(state = state.copy(
            projection = projection
        ))

    /**
     * Uses a near plane of 0.01 and a far plane of 100.
     */
    fun updateProjection(fov: Double, aspect: Double): HeadRenderer =
        updateProjection(Mat4.perspRH(fov, aspect, 0.01, 100.0))

    /**
     * Swaps the background renderables at the front of the first pass and leaves later passes
     * untouched. With count 2, a pass [b1, b2, r1, r2] and backgroundInit [n1] becomes [n1, r1,
     * r2] with count 1. first() throws if there is no pass or the pass is empty.
     */
    fun updateBackground(backgroundInit: Collection<Renderable<Any>>): HeadRenderer {
        val backgroundRenderPass = renderPasses.first()
        val renderables = if (backgroundRenderableCount > 0) {
            backgroundRenderPass.renderables.drop(backgroundRenderableCount)
        } else { // the first renderable sets the background color; backgroundInit takes that over
            // When there was no background, createPasses gave this renderable the clear colour and
            // depth, so those are stripped here before the new background is put in front.
            val firstRenderable = backgroundRenderPass.renderables.first()
            listOf(firstRenderable.copy(
                pipelineConfig = firstRenderable.pipelineConfig.copy(
                    clearZ = null,
                    clearColors = null
                )
            )) + backgroundRenderPass.renderables.drop(1)
        }
        return this.copy(
            renderPasses = listOf(
                backgroundRenderPass.copy(
                    renderables = backgroundInit + renderables
                )
            ) + renderPasses.drop(1),
            backgroundRenderableCount = backgroundInit.size
        )
    }

    /**
     * hiddenModels is a persistent set, so names already hidden are ignored and the previous State
     * keeps its own set.
     */
    fun hideModels(modelNames: Collection<String>): HeadRenderer =
        this.copy(state = state.copy(
            hiddenModels = state.hiddenModels.addAll(modelNames)
        ))

    /**
     * Names that are not currently hidden are ignored.
     */
    fun showModels(modelNames: Collection<String>): HeadRenderer =
        this.copy(state = state.copy(
            hiddenModels = state.hiddenModels.removeAll(modelNames)
        ))

    /**
     * Each factory keeps its own renderableCache, so repeated create calls on the same or a
     * changed scene reuse renderables whose node name, geometry, material and instancing config
     * match.
     */
    data class Factory private constructor(
        private val device: Device,
        internal val programLibrary: ProgramLibrary,
        private val backgroundInit: Collection<Renderable<Any>>,
        internal val sampler: Sampler?,
        internal val vertexSampler: Sampler?,
        private val textureRendererFactory: TextureRenderer.Factory,
        private val renderableCache: Cache<Tuple4<String, String, String, InstancingConfig?>, Renderable<State>>,
        internal val environmentTexture: Texture?
    ) {
        // Both samplers clamp to edge on s and t; the second also uses nearest filtering for
        // magnification and minification and is logged as the blendshape sampler. Creation
        // failures are logged with the given messages.
        constructor(
            device: Device,
            programLibrary: ProgramLibrary,
            backgroundInit: Collection<Renderable<Any>> = emptyList(),
            environmentTexture: Texture? = null
        ) : this(
            device,
            programLibrary,
            backgroundInit,
            device.createSampler(
                SamplerConfig(
                    sAddress = AddressMode.ClampToEdge,
                    tAddress = AddressMode.ClampToEdge)
            ).logError("Failed to create sampler in HeadRenderer"),
            device.createSampler(
                SamplerConfig(
                    sAddress = AddressMode.ClampToEdge,
                    tAddress = AddressMode.ClampToEdge,
                    magFilter = SamplerFilter.Nearest,
                    minFilter = SamplerFilter.Nearest)
            ).logError("Failed to create blendshape sampler in HeadRenderer"),
            TextureRenderer.Factory(device, programLibrary),
            StrictSynchronizedCache(StrongWeakCache(16, 128)),
            environmentTexture
        )

        fun create(
            avatarScene: AvatarScene,
            centerScale: Mat4,
            cameraDistance: Double,
            fov: Double,
            aspect: Double,
            lightPos: Vec3,
            lightCol: Col,
            ambientCol: Col,
            framebufferSource: FramebufferSource
        ): Try<HeadRenderer> {
            // The eye sits on the +z axis at cameraDistance and looks toward -z with y up, so a
            // distance of 2 puts it at (0, 0, 2). The projection here uses near 0.01 and far 10.
            val viewMatrix = Camera.lookTo(
                Vec3.zAxis * cameraDistance,
                -Vec3.zAxis,
                Vec3.yAxis
            ).viewMatrix
            return create(avatarScene, centerScale, viewMatrix, Mat4.perspRH(fov, aspect, 0.01, 10.0), lightPos, lightCol, ambientCol, framebufferSource)
        }

        // The bone tree is rooted at the scene graph's root node name, with centerScale.mul(view)
        // as its value. Blendshapes and uniform data start empty, and any exception from
        // createPasses yields a failed Try.
        fun create(
            avatarScene: AvatarScene,
            centerScale: Mat4,
            view: Mat4,
            projection: Mat4,
            lightPos: Vec3,
            lightCol: Col,
            ambientCol: Col,
            framebufferSource: FramebufferSource,
            hiddenModels: PersistentSet<String> = persistentSetOf()
        ): Try<HeadRenderer> =
            createPasses(avatarScene).map { (allRenderables, bonePaths) ->
                HeadRenderer(
                    listOf(RenderPass(
                        allRenderables,
                        framebufferSource
                    )),
                    State(
                        projection = projection,
                        modelView = ComputationTree(
                            rootKey = avatarScene.sceneGraph.rootGraphNode.name,
                            rootValue = centerScale.mul(view),
                            context = emptyMap(),
                            nodes = bonePaths
                        ),
                        lightViewPos = lightPos.xyzw.mul(view).xyz,
                        lightCol = lightCol,
                        ambientCol = ambientCol,
                        blendshapes = emptyMap(),
                        uniformData = emptyMap(),
                        hiddenModels = hiddenModels),
                    centerScale = centerScale,
                    view = view,
                    backgroundRenderableCount = backgroundInit.size
                )
            }

        // Rebuilds the passes for a new scene while carrying over the existing projection, light,
        // blendshapes, uniform data, hidden models and the current root matrix, so a transform set
        // through updateTransform survives the rebuild.
        fun create(
            avatarScene: AvatarScene,
            existing: HeadRenderer
        ): Try<HeadRenderer> =
            createPasses(avatarScene).map { (renderables, bonesPaths) ->
                val rootAvatarMatrix = existing.state.modelView.rootValue
                // Only the first pass's framebuffer source is kept, and any further passes of
                // existing are dropped; the background count comes from this factory, not from
                // existing.
                HeadRenderer(
                    listOf(RenderPass(
                        renderables,
                        existing.renderPasses[0].framebufferSource
                    )),
                    existing.state.copy(
                        modelView = ComputationTree(
                            rootKey = avatarScene.sceneGraph.rootGraphNode.name,
                            rootValue = rootAvatarMatrix,
                            context = emptyMap(),
                            nodes = bonesPaths
                        )
                    ),
                    centerScale = existing.centerScale,
                    view = existing.view,
                    backgroundRenderableCount = backgroundInit.size
                )
            }

        private fun createPasses(avatarScene: AvatarScene): Try<Pair<Iterable<Renderable<in State>>, List<ComputationTree.Node<String, Mat4, Map<String, Mat4>>>>> =
            Try catching {
                val opaqueRenderables = mutableListOf<Pair<Renderable<State>, Int>>()
                val transparencyRenderables = mutableListOf<Pair<Renderable<State>, Int>>()
                val bonePaths = mutableListOf<ComputationTree.Node<String, Mat4, Map<String, Mat4>>>()
                // Nodes without a parent get an empty parent key.
                for (node in avatarScene.sceneGraph.nodes.asIterable()) {
                    val modelNode = node.modelNode
                    val name = node.name
                    val parent = node.parent
                    val parentName = parent?.name ?: ""
                    // A node carrying its own transform is computed by BoneMatrixLambda, and a
                    // node without one by AnimatedBoneCombiner.
                    bonePaths += ComputationTree.Node(
                        key = name,
                        parentKey = parentName,
                        computation = modelNode.transform?.let { transform ->
                            BoneMatrixLambda(transform, name)
                        } ?: AnimatedBoneCombiner(name))
                    for (geometry in modelNode.geometries) {
                        val material = avatarScene.materialLibrary.get(geometry)
                        val instancingConfig = avatarScene.instancingConfigLibrary.get(geometry)
                        // Geometry and material enter the key through toString, so entries whose
                        // strings match share one renderable. The builder runs only on a cache
                        // miss and receives the partly filled bonePaths and renderable lists plus
                        // this factory.
                        val renderable = renderableCache.get(
                            tuple(
                                name,
                                geometry.toString(),
                                material.toString(),
                                instancingConfig
                            )) {
                            HeadPassRenderable(
                                geometry,
                                instancingConfig,
                                material,
                                name,
                                modelNode,
                                node,
                                bonePaths,
                                opaqueRenderables,
                                transparencyRenderables,
                                this,
                                avatarScene
                            )()
                        } to
                        material.renderingOrder

                        when {
                            // A material with no transparency setting counts as opaque; any other
                            // value sends the renderable to the blended group.
                            material.transparency == null -> opaqueRenderables += renderable
                            else -> transparencyRenderables += renderable
                        }
                    }
                }
                // sort by rendering order
                opaqueRenderables.sortBy { it.second }
                // sortBy is stable, so equal orders keep scene-graph order, and opaque renderables
                // always precede transparent ones. Opaque orders [2, 0] with transparent [1] give
                // opaque 0, opaque 2, transparent 1.
                transparencyRenderables.sortBy { it.second }

                // Without background renderables, the first drawn renderable is copied with a
                // fixed clear colour and a depth clear of 1.0 so each frame starts cleared; the
                // cached original keeps its own config. An empty scene gets no clearing
                // renderable.
                val allRenderables: Iterable<Renderable<in State>> = if (backgroundInit.isEmpty())
                    (opaqueRenderables + transparencyRenderables).mapIndexed { num, pair ->
                        val renderable = pair.first
                        if (num > 0) renderable else {
                            renderable.copy(
                                pipelineConfig = renderable.pipelineConfig.copy(
                                    clearColors = listOf(floatArrayOf(0.3f, 0.2f, 0.3f, 1.0f)),
                                    clearZ = 1.0f
                                )
                            )
                        }
                    }
                else {
                    // With background renderables, they are drawn first and the scene renderables
                    // keep their configs unchanged.
                    backgroundInit + (opaqueRenderables + transparencyRenderables).map<_, Renderable<in State>> { pair ->
                        pair.first
                    }
                }

                // The caller wraps this list in the single pass and builds the modelView tree from
                // bonePaths.
                allRenderables to bonePaths
            }
    }

    data class State(
        val projection: Mat4,
        val modelView: ComputationTree<String, Mat4, Map<String, Mat4>>,
        val lightViewPos: Vec3,
        val lightCol: Col,
        val ambientCol: Col,
        val blendshapes: Map<String, Float>,
        val uniformData: Map<String, UniformData>,
        val hiddenModels: PersistentSet<String>
    ) {
        /**
         * For each tuple the weight comes from the mesh shape name, then the model shape name,
         * then the plain name, else 0. With blendshapes {"smile": 0.5}, the tuple ("smile", "m",
         * "x") yields 0.5 through the last fallback. Output order follows names.
         */
        fun blendshapesUniformData(names: Iterable<Tuple3<String, String, String>>) =
            names.map { (name, modelShapeName, meshShapeName) ->
                blendshapes[meshShapeName] ?: blendshapes[modelShapeName] ?: blendshapes[name] ?: 0f
            }.uniformData()

        /**
         * zip stops at the shorter input, so extra names or offsets are dropped; each entry is the
         * bone's offset matrix multiplied by its computed modelView matrix.
         */
        fun bonesUniformData(names: Iterable<String>, offsetMatrices: Iterable<Mat4>) =
            names.zip(offsetMatrices).map { (name, offsetMatrix) ->
                offsetMatrix.mul(
                    modelView.compute(name) ?: run {
                        Logger.error("Cannot get modelView matrix for bone $name")
                        // Falling back to identity keeps the uniform array aligned with names when
                        // a bone cannot be computed.
                        mat4Identity
                    }
                )
            }.uniformData()
    }

    internal companion object {
        val mat4Identity = Mat4.identity()

        /**
         * Colour uses source alpha over one minus source alpha, so a fragment with alpha 0.25
         * contributes a quarter of its colour; destination alpha is added with factor One.
         */
        val transparencyBlend = Blend(
            operationCol = BlendOp.Add,
            operationAlpha = BlendOp.Add,
            factorSrcCol = BlendFac.SrcA,
            factorDstCol = BlendFac.OneMinusSrcA,
            factorDstAlpha = BlendFac.One
        )
    }
}
