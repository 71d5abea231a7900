/*
 * Loads an avatar matrix description and everything it refers to from a file system, producing one
 * LoadedAvatarMatrix inside a Future of Try. The avatar model, accessories and animations load in
 * parallel. Accessories whose target container conflicts with a blendshape in use are then
 * dropped. Geometry and textures for what remains are then fetched, and any single failure fails
 * the whole result. Geometry and textures go through two cache levels: a cache of in-flight
 * futures, so concurrent requests share one load, and a cache of finished objects.
 * evaluateProperties resolves space-separated "$key" fallback chains against a property map.
 */
package co.evrivik.avatar

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.allFutures
import co.evrivik.avatar.data.Accessory
import co.evrivik.avatar.data.AccessoryItem
import co.evrivik.avatar.data.AccessoryPartType
import co.evrivik.avatar.data.AnimationItem
import co.evrivik.avatar.data.AvatarAnimation
import co.evrivik.avatar.data.AvatarMatrix
import co.evrivik.avatar.data.AvatarModel
import co.evrivik.avatar.data_ext.LoadedAccessory
import co.evrivik.avatar.data_ext.LoadedAvatarAnimation
import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.avatar.data_ext.LoadedBoneBlendshapeAdjustment
import co.evrivik.avatar.data_ext.convert
import co.evrivik.avatar.data_ext.allTextures
import co.evrivik.avatar.data_ext.load
import co.evrivik.functional.Try
import co.evrivik.functional.tryAll
import co.evrivik.io.ApplicationContext
import co.evrivik.io.File
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.io.UptodateFileSystem
import co.evrivik.logging.logWarning
import co.evrivik.model.PhysicsProperties
import co.evrivik.model.SceneGraph
import co.evrivik.model.loadModel
import co.evrivik.renderer.Device
import co.evrivik.renderer.Texture
import co.evrivik.system.Cache
import co.evrivik.system.StrictSynchronizedCache
import co.evrivik.system.StrongWeakCache
import co.evrivik.system.WeakCache

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Values without a leading "$" are returned unchanged.
 */
fun evaluateProperties(value: String, properties: Map<String, String>): String {
    if (!value.startsWith('$')) {
        return value
    }
    // The first space-separated token is the key, and the rest is resolved recursively as the
    // fallback. For example, "$hair $eyes blue" with only eyes=green gives "green", and with
    // neither property it gives "blue". A lone missing key with no fallback yields an empty
    // string.
    val i = value.indexOf(' ')
    val key = if (i < 0) value else value.substring(0, i)
    val after = if (i < 0) "" else evaluateProperties(value.substring(i + 1).trim(), properties)
    return if (key.startsWith('$')) {
        val actualKey = key.substring(1)
        properties[actualKey] ?: after
    } else {
        key
    }
}

/**
 * Future callbacks run on the given dispatch queue through the delegated FutureClient.
 */
class AvatarLoader private constructor(
    internal val fileSystem: FileSystem,
    internal val device: Device,
    private val dispatchQueue: DispatchQueue,
    private val modelFutureCache: Cache<
            Pair<String, Map<String, PhysicsProperties>>,
            Future<Try<Pair<String, SceneGraph>>>
            >,
    internal val modelCache: Cache<
            Pair<String, Map<String, PhysicsProperties>>,
            SceneGraph
            >,
    private val textureFutureCache: Cache<
            String,
            Future<Try<Pair<String, Texture>>>
            >,
    internal val textureCache: Cache<
            String,
            Texture
            >
) : FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {

    /**
     * Every cache is wrapped in StrictSynchronizedCache. The model and texture caches each use a
     * StrongWeakCache, while the future caches are weak only.
     */
    constructor(
        fileSystem: FileSystem,
        device: Device,
        dispatchQueue: DispatchQueue = DispatchQueue("AvatarLoader Queue")
    ) : this(
        fileSystem,
        device,
        dispatchQueue,
        StrictSynchronizedCache(WeakCache(64)),
        StrictSynchronizedCache(StrongWeakCache(16, 64)),
        StrictSynchronizedCache(WeakCache(64)),
        StrictSynchronizedCache(StrongWeakCache(24, 96))
    )

    /**
     * Fetches files through an UptodateFileSystem built from the server URL and context, and uses
     * the default queue.
     */
    constructor(device: Device, serverUrl: String, context: ApplicationContext) : this(
        UptodateFileSystem(
            serverUrl,
            context
        ), device
    )


    /**
     * The copy shares the queue and all four caches. Because cache keys are file names (plus
     * physics for models), an entry loaded through one file system is returned to the other for
     * the same name.
     */
    fun withFileSystem(fileSystem: FileSystem): AvatarLoader {
        return AvatarLoader(
            fileSystem,
            device,
            dispatchQueue,
            modelFutureCache,
            modelCache,
            textureFutureCache,
            textureCache
        )
    }

    /**
     * Only the matrix file is read from the given file system; models, accessories, animations and
     * textures still come from this loader's own file system.
     */
    fun loadAvatarMatrix(fileSystem: FileSystem, path: Path): Future<Try<LoadedAvatarMatrix>> {
        return fileSystem.fileAt(path)
            .mapTryFlat { it.readAllText() }
            .flatMapTry { loadAvatarMatrix(it) }
    }

    fun loadAvatarMatrix(path: Path): Future<Try<LoadedAvatarMatrix>> {
        return fileSystem.fileAt(path)
            .mapTryFlat { it.readAllText() }
            .flatMapTry { loadAvatarMatrix(it) }
    }

    /**
     * A decoding exception becomes a failed Try rather than being thrown.
     */
    fun loadAvatarMatrix(matrix: String): Future<Try<LoadedAvatarMatrix>> {
        return Future(
            Try
                .catch { json.decodeFromString(AvatarMatrix.serializer(), matrix) }
        )
            .flatMapTry { loadAvatarMatrix(it) }
    }

    fun loadAvatarMatrix(matrix: AvatarMatrix): Future<Try<LoadedAvatarMatrix>> {

        // Fails if any of the three loads fails; the following destructuring relies on this order.
        return allFutures(
            loadModel(matrix),
            loadAccessories(matrix.accessoryItems),
            loadAnimations(matrix.animations)
        )
            .map { it.tryAll() }
            .flatMapTry { (model, accessories, animations) ->

                val blendshapes = accessories
                    .flatMap { accessory ->
                        accessory.parts
                            .map { part -> part.blendshapes?.keys }
                            .filterNotNull()
                            .flatten()
                    }
                    .toSet()

                // Maps each child container name to its conflicting blendshapes. If the same child
                // name is declared twice, the later declaration wins.
                val containerBlendshapes = accessories
                    .flatMap { accessory ->
                        accessory.parts
                            .map { part ->
                                part.childContainers?.map { child ->
                                    child.name to child.conflictingBlendshapes
                                }
                            }
                            .filterNotNull()
                            .flatten()
                    }
                    .toMap()

                // Drops an accessory if any of its parts targets a container whose conflicting
                // blendshapes intersect the collected set. For example, if a child container "hat"
                // conflicts with "hairLong" and any accessory declares "hairLong", every accessory
                // with a part in "hat" is removed.
                val filteredAccessories = accessories
                    .filter { accessory ->
                        accessory.parts.none { part ->
                            val containerBlendshapes = containerBlendshapes[part.container]
                            containerBlendshapes != null && containerBlendshapes.any { it in blendshapes }
                        }
                    }

                // Physics is converted against the full blendshape set, and per-accessory lists
                // are flattened into one map keyed by file name.
                val accessoryGeometries = filteredAccessories
                    .map { loadAccessoryGeometries(it, blendshapes) }
                    .tryAll()
                    .mapTry { it.flatten().toMap() }

                val accessoryTextures = filteredAccessories
                    .map { loadAccessoryTextures(it, device) }
                    .tryAll()
                    .mapTry { it.flatten().toMap() }

                val animationTextures = animations
                    .map { loadAnimationTextures(it, device) }
                    .tryAll()
                    .mapTry { it.flatten().toMap() }

                // The base model uses the same blendshape-aware physics conversion as the
                // accessories.
                loadGeometry(model.modelPath, model.bonePhysics.mapValues {
                    it.value.convert(blendshapes)
                }).let { modelGeometry ->
                    allFutures(
                        accessoryGeometries,
                        accessoryTextures,
                        animationTextures,
                        modelGeometry
                    )
                        .map { it.tryAll() }
                        .mapTryFlat { (accessoryGeometries, accessoryTextures, animationTextures, modelGeometry) ->
                            Try.catch {
                                // The head and root bone are the first nodes found with the
                                // configured names; a missing one fails the result with a message
                                // naming the model.
                                val headNode =
                                    modelGeometry.second.get(model.headNodeName).firstOrNull()
                                        ?: throw Exception("The model ${matrix.modelName} does not contain ${model.headNodeName} in the model file")

                                val rootBoneNode =
                                    modelGeometry.second.get(model.rootBoneName).firstOrNull()
                                        ?: throw Exception("The model ${matrix.modelName} does not contain ${model.rootBoneName} in the model file")

                                // Bone blendshape adjustments are built against the head node's
                                // first geometry, so a head without geometry is an error.
                                val headGeometry = headNode.geometries.getOrNull(0)
                                    ?: throw Exception("The head node in model ${matrix.modelName} does not have any geometries")

                                LoadedAvatarMatrix(
                                    matrix = matrix,
                                    accessories = filteredAccessories,
                                    animations = animations,
                                    textures = accessoryTextures + animationTextures,
                                    models = accessoryGeometries,
                                    avatarModel = model,
                                    avatarGeometry = modelGeometry.second,
                                    headNode = headNode,
                                    rootBone = rootBoneNode,
                                    boneBlendshapeAdjustments = model.boneAdjustments
                                        .map {
                                            LoadedBoneBlendshapeAdjustment(
                                                it,
                                                headGeometry
                                            )
                                        },
                                    collider = model.collider
                                )
                            }
                        }
                }

            }
    }

    private fun loadModel(matrix: AvatarMatrix): Future<Try<AvatarModel>> {
        val path = Path("models").join(matrix.modelName + ".json")

        return fileSystem.fileAt(path).mapTryFlat { file ->
            loadJson(file, AvatarModel.serializer())
        }
    }

    /**
     * Try.all fails the whole list when a single accessory fails.
     */
    private fun loadAccessories(items: List<AccessoryItem>): Future<Try<List<LoadedAccessory>>> {
        return Future
            .all(items.map { item ->
                loadAccessory(item)
            })
            .map { tries -> Try.all(tries) }
    }

    private fun loadAccessory(accessory: AccessoryItem): Future<Try<LoadedAccessory>> {
        val path = Path("accessories").join(accessory.name + ".json")

        return fileSystem.fileAt(path)
            .mapTryFlat { file ->
                loadJson(file, Accessory.serializer())
            }
            .mapTry { source ->
                source.load(accessory)
            }
            .map {
                // A failed load is passed to logWarning, and the failure still propagates.
                logWarning(it, "Error loading accessory ${accessory.name}")
                it
            }
    }

    private fun loadAnimations(items: List<AnimationItem>): Future<Try<List<LoadedAvatarAnimation>>> {
        return Future
            .all(items.map { item ->
                loadAnimation(item)
            })
            .map { tries -> Try.all(tries) }
    }

    private fun loadAnimation(animationItem: AnimationItem): Future<Try<LoadedAvatarAnimation>> {
        val path = Path("animations").join(animationItem.name + ".json")
        return fileSystem.fileAt(path)
            .mapTryFlat { file -> loadJson(file, AvatarAnimation.serializer()) }
            .flatMapTry { animation ->
                loadGeometry(animation.path, animation.bonePhysics
                    .mapValues {
                        // Animation physics is converted with no blendshapes.
                        it.value.convert(setOf())
                    }
                )
                    .mapTry {
                        LoadedAvatarAnimation(
                            animation,
                            it.second,
                            animationItem.numberOfRepeats ?: 1
                        )
                    }
            }
    }

    private fun loadTexture(fileName: String, device: Device): Future<Try<Pair<String, Texture>>> {
        // Finished textures are returned immediately. Otherwise the future cache hands concurrent
        // callers the same pending load.
        val texture = textureCache.get(fileName)
        if (texture != null) {
            return Future(Try.success(fileName to texture))
        }

        return textureFutureCache.get(fileName) {
            fileSystem.fileAt(Path(fileName))
                .mapTryFlat { it.readImage() }
                .mapTryFlat { device.createTexture(it, true, fileName) }
                .mapTry {
                    // Only successful loads reach the finished-texture cache; a failure is not
                    // stored there.
                    textureCache.push(fileName, it)
                    fileName to it
                }
        }
    }

    internal fun loadAccessoryTextures(
        accessory: LoadedAccessory,
        device: Device
    ): Future<Try<List<Pair<String, Texture>>>> {
        // Textures come from the materials of every part regardless of part type. A name repeated
        // across materials resolves through the caches.
        return accessory.parts
            .flatMap { part -> part.materials ?: listOf() }
            .flatMap { material ->
                material.allTextures
            }
            .map { fileName ->
                loadTexture(fileName, device)
            }
            .tryAll()
    }

    internal fun loadAnimationTextures(
        animation: LoadedAvatarAnimation,
        device: Device
    ): Future<Try<List<Pair<String, Texture>>>> {
        return animation
            .sourceAnimation.materials.flatMap { material ->
                material.allTextures
            }
            .map { fileName ->
                loadTexture(fileName, device)
            }
            .tryAll()
    }

    internal fun loadGeometry(fileName: String, bonePhysics: Map<String, PhysicsProperties>): Future<Try<Pair<String, SceneGraph>>> {
        // The key includes the physics map, so one file loaded with different physics produces
        // separate scene graphs.
        val key = fileName to bonePhysics

        // Return the model from the long-term cache if it is there
        val graph = modelCache.get(key)
        if (graph != null) {
            return Future(Try.success(fileName to graph))
        }

        // Otherwise reuse a pending load from the short-term future cache,
        // or start loading the model file
        return modelFutureCache.get(key) {
            // The ".flat3d" extension is appended to the given name.
            fileSystem
                .fileAt(Path(fileName + ".flat3d"))
                .mapTryFlat {
                    it.loadModel(
                        device,
                        bonePhysics
                    )
                        .map { model ->
                            modelCache.push(key, model)
                            fileName to model
                        }
                }
        }
    }

    internal fun loadAccessoryGeometries(
        accessory: LoadedAccessory,
        accessoryBlendshapes: Set<String>
    ): Future<Try<List<Pair<String, SceneGraph>>>> {
        // Only model-type parts with a model name contribute geometry.
        return accessory.parts
            .filter { it.type == AccessoryPartType.model }
            .mapNotNull { part ->
                part.modelName?.let {
                    loadGeometry(
                        it,
                        part.bonePhysics.mapValues {
                            it.value.convert(accessoryBlendshapes)
                        }
                    )
                }
            }
            .tryAll()
    }

    /**
     * Both read errors and decoding exceptions end up as a failed Try.
     */
    private fun <T> loadJson(file: File, strategy: DeserializationStrategy<T>): Try<T> {
        return file
            .readAllText()
            .flatMap {
                Try.catch { json.decodeFromString(strategy, it) }
            }
    }


    companion object {

        /**
         * Unknown keys in JSON files are skipped instead of failing decoding; one instance is
         * shared by every loader.
         */
        val json = Json { ignoreUnknownKeys = true }

        /**
         * Parses a JSON array of matrices; any decoding error yields a failed Try.
         */
        fun parseAvatarMatrices(matrixJson: String): Try<List<AvatarMatrix>> {
            return Try.catch {
                json.decodeFromString(ListSerializer(AvatarMatrix.serializer()), matrixJson)
            }
        }
    }
}
