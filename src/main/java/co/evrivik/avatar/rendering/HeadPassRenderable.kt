/*
 * Builds the renderable for one mesh node of the head pass from the mesh's GPU data, its material,
 * optional instancing, blendshapes and bones. Each part adds shader defines, textures and uniforms
 * to shared lists, and those lists then select the program variant and form the Renderable node.
 * Constant material values become fixed uniforms. Lighting, matrices, blendshape weights and bone
 * matrices are closures read from the per-frame State. Node matrices come from the State's
 * modelView tree, keyed by graph node name.
 */
package co.evrivik.avatar.rendering

import co.evrivik.avatar.AvatarScene
import co.evrivik.avatar.rendering.HeadRenderer.State
import co.evrivik.functional.tuple
import co.evrivik.logging.Logger
import co.evrivik.logging.warning
import co.evrivik.math.Col
import co.evrivik.math.ComputationTree
import co.evrivik.math.Mat4
import co.evrivik.model.GraphNode
import co.evrivik.model.ModelGeometry
import co.evrivik.model.ModelMesh
import co.evrivik.model.ModelNode
import co.evrivik.renderer.PipelineConfig
import co.evrivik.renderer.Renderable
import co.evrivik.renderer.TextureBind
import co.evrivik.renderer.UniformBind
import co.evrivik.renderer.UniformData
import co.evrivik.renderer.utils.ProgramConfig
import co.evrivik.renderer.utils.ShaderDefine
import co.evrivik.renderer.utils.uniformData

internal class HeadPassRenderable(
    private val sceneGeometry: ModelGeometry,
    private val instancingConfig: InstancingConfig?,
    private val material: Material,
    private val graphNodeName: String,
    private val modelNode: ModelNode,
    private val graphNode: GraphNode,
    private val computationNodes: List<ComputationTree.Node<String, Mat4, Map<String, Mat4>>>,
    private val opaque: List<Pair<Renderable<State>, Int>>,
    private val transparent: List<Pair<Renderable<State>, Int>>,
    private val factory: HeadRenderer.Factory,
    private val avatarScene: AvatarScene,
) : () -> Renderable<State> {
    override fun invoke(): Renderable<State> {
        // getOrThrow throws if the mesh's GPU data holds a failure, so no partial renderable is
        // built.
        val gpuData = sceneGeometry.mesh.gpuData.getOrThrow()
        // With instancing, the geometry is wrapped to draw instanceCount copies; otherwise the
        // plain geometry is used.
        val geometry = instancingConfig?.run {
            gpuData.geometry.instanced(instanceCount)
        } ?: gpuData.geometry

        // shaderDefs and fragmentDefs feed ProgramConfig at the end. The uniform and texture lists
        // become the Renderable node, so every binding must be added before that point.
        val shaderDefs = mutableListOf<ShaderDefine>()
        val fragmentDefs = mutableListOf<ShaderDefine>()
        val pipelineUniforms = mutableListOf<UniformBind.Data<State>>()
        val pipelineTextures = mutableListOf<TextureBind<State>>()

        // A material property is either sampled from a texture or passed as a constant uniform
        fun <T> bindProperty(name: String, property: Material.Property<T>, toUniformData: (T) -> UniformData) {
            when (property) {
                is Material.Property.FromTexture -> {
                    // For example, the name "roughness" gives the define ROUGHNESS_TEXTURE and the
                    // sampler uniform roughnessTexture.
                    fragmentDefs.add(ShaderDefine("${name.uppercase()}_TEXTURE", true))
                    pipelineTextures.add(TextureBind.TextureRef("${name}Texture", factory.sampler, property.texture))
                }
                is Material.Property.FromValue -> {
                    pipelineUniforms.add(UniformBind.Data(name, toUniformData(property.value)))
                }
                else -> {}
            }
        }
        // These fix the uniform converter per value type, so callers pass only a name and a
        // property.
        val bindColour = { name: String, property: Material.Property<Col> ->
            bindProperty(name, property, ColourUniform)
        }
        val bindFloat = { name: String, property: Material.Property<Float> ->
            bindProperty(name, property, FloatUniform)
        }

        // Diffuse colour is bound for every material, shaded or not.
        bindColour("colour", material.diffuse)
        // Roughness, metalness, environment, normal and double-sided bindings exist only for
        // shaded materials. The material's environment texture wins over the factory default, and
        // with neither, no environment binding or mipLevels uniform is added.
        if (material.useShading) {
            bindFloat("roughness", material.roughness)
            bindFloat("metalness", material.metalness)
            (material.environmentTexture ?: factory.environmentTexture)?.let { envTexture ->
                pipelineUniforms.add(UniformBind.Data("mipLevels", uniformData(envTexture.mipLevels)))
                // Passing it through bindColour as FromTexture yields the ENVIRONMENT_TEXTURE
                // define and the environmentTexture sampler.
                bindColour("environment", Material.Property.FromTexture(envTexture))
            }
            material.normalTexture?.let { texture ->
                bindColour("normal", Material.Property.FromTexture(texture))
            }
            if (material.doubleSided) {
                fragmentDefs.add(ShaderDefine("DOUBLE_SIDED", true))
            }
        }

        pipelineUniforms.add(UniformBind.Data("brightness", uniformData(material.brightness)))
        // A transparency property also adds the TRANSPARENCY define and, further down, turns on
        // the transparency blend in the pipeline config.
        material.transparency?.let { transparency ->
            bindFloat("transparency", transparency)
            fragmentDefs.add(ShaderDefine("TRANSPARENCY", true))
        }
        if (material.useShading) {
            // These are read from State at draw time, so light changes need no rebuild.
            pipelineUniforms.add(UniformBind.Data("lightViewPos") { state: State ->
                uniformData(state.lightViewPos)
            })
            pipelineUniforms.add(UniformBind.Data("lightColour") { state: State ->
                uniformData(state.lightCol)
            })
            pipelineUniforms.add(UniformBind.Data("ambientColour") { state: State ->
                uniformData(state.ambientCol)
            })
        }

        // Instance data is read from framebuffers through the vertex sampler, one texture each for
        // position/scale and rotation, plus an optional colour texture.
        instancingConfig?.run {
            shaderDefs.add(ShaderDefine("INSTANCED", true))

            shaderDefs.add(ShaderDefine(
                "INST_BILLBOARD",
                billboard
            ))

            pipelineTextures.add(
                TextureBind.FramebufferRef("instPositionScaleTexture", factory.vertexSampler, positionScaleTexture),
            )
            pipelineTextures.add(
                TextureBind.FramebufferRef("instRotationTexture", factory.vertexSampler, rotationTexture),
            )

            colourTexture?.let { colourTexture ->
                shaderDefs.add(ShaderDefine("INST_COLOUR_TEXTURE", true))
                fragmentDefs.add(ShaderDefine("INST_COLOUR", true))
                // The blend mode's enum name becomes the define's value.
                fragmentDefs.add(ShaderDefine("INST_COLOUR_BLEND", blendMode.name))
                pipelineTextures.add(
                    TextureBind.FramebufferRef("instColourTexture", factory.vertexSampler, colourTexture)
                )
            }

            // Only instanced meshes with bones get this inverse matrix.
            if (gpuData.boneData != null) {
                pipelineUniforms.add(UniformBind.Data("modelViewInverse") { state: State ->
                    val result = state.modelView.compute(graphNodeName)?.inverse() ?: run {
                        Logger.warning("Cannot get inverse of modelView matrix for node $graphNodeName")
                        HeadRenderer.mat4Identity
                    }
                    uniformData(result)
                })
            }
        }
        pipelineUniforms.add(UniformBind.Data("projection") { state: State ->
            uniformData(state.projection)
        })

        // Skinned meshes drawn without instancing get no modelView uniform; every other case does.
        if (gpuData.boneData == null || instancingConfig != null) {
            pipelineUniforms.add(UniformBind.Data("modelView") { state: State ->
                val result = state.modelView.compute(graphNodeName)
                uniformData(
                    if (result == null) {
                        Logger.warning("Cannot get modelView matrix for node $graphNodeName")
                        HeadRenderer.mat4Identity
                    } else {
                        result
                    }
                )
            })
        }
        gpuData.blendshapeData?.let { bsData ->
            val meshName = sceneGeometry.mesh.name
            // Each blendshape gets three lookup keys: its raw name, the model-qualified name and
            // the mesh-qualified name.
            val bsInfos = bsData.keys.map { bsName ->
                tuple(
                    bsName,
                    ModelMesh.fullBlendshapeName(modelNode.modelName, bsName),
                    ModelMesh.fullBlendshapeName(meshName, bsName)
                )
            }
            pipelineTextures.add(TextureBind.TextureRef("bsVerticesTexture", factory.vertexSampler, bsData.blendshapeVertices))
            pipelineTextures.add(TextureBind.TextureRef("bsNormalsTexture", factory.vertexSampler, bsData.blendshapeNormals))
            // Weight lookup tries the mesh-qualified name, then the model-qualified name, then the
            // raw name, and uses 0 if none is set. The list keeps the order of bsData.keys, fixed
            // once in bsInfos.
            pipelineUniforms.add(UniformBind.Data("bsWeights") { state: State ->
                (
                    bsInfos.map { (shapeName, modelShapeName, meshShapeName) ->
                        state.blendshapes[meshShapeName]
                            ?: state.blendshapes[modelShapeName]
                            ?: state.blendshapes[shapeName]
                            ?: 0f
                    }.uniformData()
                )
            })
            shaderDefs.add(ShaderDefine("USE_BLENDSHAPES", true))
            // The count equals the number of blendshape keys, matching the length of the bsWeights
            // list.
            shaderDefs.add(ShaderDefine("BLENDSHAPES_COUNT", bsInfos.size))
        }

        // Bone names are prefixed with the node's super-graph path so they match keys in the
        // modelView tree.
        gpuData.boneData?.let { bones ->
            val boneNames = bones.keys.map { boneName ->
                GraphNode.concatNamePath(graphNode.superGraphNamePath, boneName)
            }

            shaderDefs.add(ShaderDefine("USE_BONES", true))
            shaderDefs.add(ShaderDefine("BONE_COUNT", boneNames.size))
            pipelineTextures.add(TextureBind.TextureRef("bonesTexture", factory.vertexSampler, bones.bonesTexture))
            // Each bone's modelView matrix, or identity without a warning, is multiplied by the
            // offset matrix at the same index in offsetMatrices.
            pipelineUniforms.add(UniformBind.Data("bones") { state: State ->
                (
                    boneNames.mapIndexed { index, boneName ->
                        val boneMatrix = state.modelView.compute(boneName) ?: HeadRenderer.mat4Identity
                        boneMatrix.mul(bones.offsetMatrices.elementAt(index))
                    }.uniformData()
                )
            })
        }

        // Shaded materials select the "PBRish" lighting model; unshaded ones select "const".
        val lightingModel = if (material.useShading) "PBRish" else "const"
        // This throws if the library cannot supply a program for this define combination.
        val program = factory.programLibrary.getProgram(ProgramConfig("blendshapesBones", lightingModel, shaderDefs, fragmentDefs)).getOrThrow()

        // Blending is set only for transparent materials; opaque ones get a null blend.
        val pipelineConfig = PipelineConfig(
            depthStencilConfig = material.depthStencilConfig,
            blend = material.transparency?.let { HeadRenderer.transparencyBlend }
        )

        // An empty texture list is passed as null. Enabled is checked against each State, hiding
        // every mesh of a model listed in hiddenModels.
        return Renderable(
            program = program,
            pipelineConfig = pipelineConfig,
            node = Renderable.Node(pipelineTextures.ifEmpty { null }, pipelineUniforms, listOf(geometry)),
            enabled = { state ->
                modelNode.modelName !in state.hiddenModels
            }
        )
    }

}
