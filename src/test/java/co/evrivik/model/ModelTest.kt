/*
 * Loads head.flat3d from the test resources into a scene graph through a device created on an
 * OpenGL context, with physics properties given per node name, and checks names, transforms, mesh
 * data, blendshapes, bone weights, animation, graph lookups, GPU upload and failure on bad bytes.
 * JUnit makes a new instance for each test, so the file is parsed again for every test by the
 * field initialisers.
 */
package co.evrivik.model

import co.evrivik.functional.Try
import co.evrivik.io.DeviceFileSystem
import co.evrivik.io.Path
import co.evrivik.io.StreamingFile
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.createDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * Declared before the graph fields, since initialisers run in order and loading needs the
     * device.
     */
    private val device = createDevice(DeviceConfig(4, OpenGLContext.create().getOrThrow())).getOrThrow()
    private val jawPhysics = PhysicsProperties(Joint.Ball(1f, 0.2f), 0f, 0.05f, true)

    /**
     * The model is parsed from the given bytes; the path only names the file, and physics maps
     * node names to their properties.
     */
    private fun load(bytes: ByteArray, physics: Map<String, PhysicsProperties> = mapOf("jaw" to jawPhysics)) =
        StreamingFile(Path("head.flat3d"), DeviceFileSystem(), bytes.inputStream()).loadModel(device, physics)

    /**
     * Must come before graph, which is loaded from these bytes during construction.
     */
    private val headBytes = javaClass.getResourceAsStream("/head.flat3d")!!.readBytes()
    private val graph = load(headBytes).getOrThrow()
    private val face = graph["head"].single().geometries.single().mesh

    @Test
    fun loadsNodesMeshesAndBoneData() {
        // Node names carry the "head:" prefix, while lookups such as graph["head"] take the bare
        // name.
        assertEquals(listOf("head:root", "head:head", "head:jaw", "head:hair_static", "head:strand"), graph.nodes.map { it.modelNode.name })
        val head = graph["head"].single()
        assertEquals(1f, head.transform!!.matrix.elements[13], 0f)
        // Only the head has a transform of its own; the jaw's is null.
        assertNull(graph["jaw"].single().transform)
        // Three vertices of three floats each.
        assertArrayEquals(floatArrayOf(-1f, 0f, 0.5f, 1f, 1f, 1.5f, -0.6f, 0.2f, 2.5f), face.vertexData.vertices, 1e-4f)
        assertArrayEquals(intArrayOf(0, 1, 2), face.indices)
        // The jaw's one triangle lists the same indices in reverse order.
        assertArrayEquals(intArrayOf(2, 1, 0), graph["jaw"].single().geometries.single().mesh.indices)
        assertEquals(listOf("smile", "blink"), face.blendshapes.keys.toList())
        // With three floats per vertex, index 4 is the second vertex's y.
        assertEquals(-0.2f, face.blendshapes.getValue("blink").vertices[4], 1e-6f)
        val jawWeights = face.boneWeights.getValue("head:jaw")
        // Weights are sparse: vertices 0 and 2 carry 1 and 0.5, and vertex 1 is not moved by the
        // jaw.
        assertArrayEquals(intArrayOf(0, 2), jawWeights.weightIndices)
        assertArrayEquals(floatArrayOf(1f, 0.5f), jawWeights.weightValues, 0f)
        // The jaw's properties are the ones passed to load; strand is not in that map yet still
        // has enabled properties.
        assertEquals(jawPhysics, graph["jaw"].single().physicsProperties)
        assertTrue(graph["strand"].single().physicsProperties!!.enabled)
    }

    @Test
    fun animationsMoveBonesAndTheBlendshapesTheirKeysName() {
        val animator = SceneAnimator(graph)
            .startModelAnimations("head", 10.0, 0f, 0f, null, 1, true)
        // One second in: the jaw's element 13 is -0.5, blink is 0.5, and smile stays 0 since no
        // key names it.
        val halfway = animator.frame(11.0)
        assertEquals(-0.5f, halfway.bones.getValue("head:jaw").elements[13], 1e-5f)
        assertEquals(0.5f, halfway.blendshapes.getValue("headMesh0:blink"), 1e-2f)
        assertEquals(0f, halfway.blendshapes.getValue("headMesh0:smile"), 0f)
        // At 12.5 the one run is over, so head is listed as finished and no bone transforms
        // remain.
        val done = halfway.frame(12.5)
        assertEquals(listOf("head"), done.finishedModels.toList())
        assertTrue(done.bones.isEmpty())
        // Stopping the animation drops its bones even midway, at 11.
        assertTrue(animator.stopModelAnimation("head").frame(11.0).bones.isEmpty())
    }

    @Test
    fun sceneGraphLookupsAndBoundingBox() {
        // A bare name finds the prefixed node; an unknown name gives an empty list, not null.
        assertEquals("head:root", graph["root"].single().name)
        assertTrue(graph["missing"].isEmpty())
        // Adding the graph under the jaw instances its nodes again with paths such as
        // "head:jaw/head:strand", so the strand appears twice.
        val instanced = graph.addChildGraph(graph["jaw"].single(), graph)
        val strands = instanced[graph["strand"].single()]!!.map { it.name }
        assertEquals(listOf("head:strand", "head:jaw/head:strand"), strands)
        val box = face.vertexData.vertexBounds
        // Bounds over the three vertices: min (-1, 0, 0.5) and max (1, 1, 2.5), joined into one
        // array.
        assertArrayEquals(floatArrayOf(-1f, 0f, 0.5f, 1f, 1f, 2.5f), box.min.elements + box.max.elements, 1e-6f)
    }

    @Test
    fun gpuDataIsUploadedOnce() {
        val gpuData = face.gpuData
        assertTrue(gpuData is Try.Value)
        // Reading gpuData twice returns the same object, so the upload happens once and its result
        // is kept.
        assertSame(gpuData, face.gpuData)
        val uploaded = gpuData.getOrThrow()
        assertEquals(listOf("smile", "blink"), uploaded.blendshapeData!!.keys.toList())
        assertNotNull(uploaded.boneData)
    }

    @Test
    fun emptyOrCutFilesFailWithAnError() {
        // An empty file and one cut at 300 bytes both come back as an Error instead of throwing.
        assertTrue(load(ByteArray(0)) is Try.Error)
        assertTrue(load(headBytes.copyOf(300)) is Try.Error)
    }
}
