package co.evrivik.model

import FlatScene.Scene
import co.evrivik.functional.Try
import co.evrivik.io.File
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.renderer.Device
import com.google.flatbuffers.ByteBuffer

const val MAX_SKINNING_BONES = 200

/**
 * Yields an error if the read fails, there is no root node, or any conversion throws.
 */
fun loadModel(from: File, device: Device, bonePhysics: Map<String, PhysicsProperties>): Try<SceneGraph> =
        from.readAllBytes().flatMap { data ->
            val sourcePath = from.path.baseName()  //For error reporting strings
            val scene = Scene.getRootAsScene(ByteBuffer.wrap(data))
            if (scene.rootNode == null) return@flatMap Try.error("The file $sourcePath does not contain any geometry")
            val loader = Loader(sourcePath, device, bonePhysics)
            try {
                // One missing mesh aborts the whole load through the catch below.
                val models = (0 until scene.meshesLength).map {i ->
                    scene.meshes(i)?.let { loader.convertMesh(it, loader.meshName(i)) }
                            ?: throw Exception("Could not find mesh $i in file $sourcePath")
                }
                // Meshes are converted first so nodes can refer to them by index.
                val sceneGraph = loader.convertNode(scene.rootNode!!, models)

                val animations = loader.convertAnimations(scene, models)
                val finalGraph = sceneGraph.addAnimations(animations)

                //Check bones physics here
                bonePhysics.keys.forEach { bone ->
                    if (finalGraph[bone].isEmpty()) {
                        // An unknown physics bone is only logged; loading still succeeds.
                        Logger.error("Physics bone $bone not found in model $sourcePath")
                    }
                }
                Try.Value(finalGraph)
            } catch (e: Exception) {
                Try.Error(e)
            }
        }
