/*
 * Keeps an avatar's rendering state as an immutable value: every operation returns a modified
 * copy, so callers must keep the returned instance or the change is lost. reloadAvatarMatrix
 * builds the scene, head renderer and scene animator. setLiveBlendshapes and setAvatarPosition
 * store smoothed live input. draw merges that input with animator output, scene conversions and
 * physics into bone transforms and blendshapes, then submits a frame to the Device. Until a matrix
 * has loaded, headRenderer, sceneAnimator and currentScene are null, so draw returns unchanged and
 * animation calls change nothing.
 */
package co.evrivik.avatar

import co.evrivik.avatar.data_ext.LoadedAvatarMatrix
import co.evrivik.avatar.rendering.HeadRenderer
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.logging.logError
import co.evrivik.math.Animator
import co.evrivik.math.Col
import co.evrivik.math.Mat3
import co.evrivik.math.Mat4
import co.evrivik.math.Quaternion
import co.evrivik.math.SimpleAnimator
import co.evrivik.math.Vec3
import co.evrivik.math.identity
import co.evrivik.math.rotate
import co.evrivik.math.times
import co.evrivik.math.translate
import co.evrivik.model.SceneAnimator
import co.evrivik.renderer.DepthFormat
import co.evrivik.renderer.Device
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.Program
import co.evrivik.renderer.createDevice
import co.evrivik.renderer.utils.FillFactory
import co.evrivik.renderer.utils.ProgramLibrary
import co.evrivik.renderer.utils.ProgramLibraryCached
import co.evrivik.renderer.utils.SHADER_LIB_PATH
import co.evrivik.system.Timer

/**
 * Holds the state and the rendering loop of an avatar. Every update returns a new copy.
 * Stateless other than:
 * - Current blendshape (animated) values
 * - Current scene
 * - Scene animator
 * - Current head position / rotation / scale
 * - Animation playing states
 * - Physics
 */
internal data class PersistentAvatarRenderer internal constructor(
  private val device: Device,
  private val resourceFs: FileSystem,
  private val width: Int,
  private val height: Int,
  private val avatarSceneFactory: AvatarScene.Factory,
  private val fillFactory: FillFactory,
  private val headRendererFactory: HeadRenderer.Factory,
  private val headRenderer: HeadRenderer?,
  private val sceneAnimator: SceneAnimator?,
  private val timer: Timer,
  private val currentBlendshapes: Map<String, Float>,
  private val currentAccessoryBlendshapes: Map<String, Float>,
  private val currentPosition: Vec3,
  private val currentRotation: Quaternion,
  private val currentScale: Vec3,
  private val currentScene: AvatarScene?,
  private val physics: Physics?,
) {
  /**
   * Starts empty: no scene, renderer, animator or physics, zero position, a default Quaternion,
   * unit scale and a freshly started timer. A copy shares the same timer reference, so elapsed
   * time keeps counting across copies.
   */
  constructor(
    device: Device,
    resourceFs: FileSystem,
    width: Int,
    height: Int,
    fillFactory: FillFactory,
    headRendererFactory: HeadRenderer.Factory,
  ) : this(
    device = device,
    resourceFs = resourceFs,
    width = width,
    height = height,
    avatarSceneFactory = AvatarScene.Factory(),
    fillFactory = fillFactory,
    headRendererFactory = headRendererFactory,
    headRenderer = null,
    sceneAnimator = null,
    timer = Timer.start(),
    currentBlendshapes = emptyMap(),
    currentAccessoryBlendshapes = emptyMap(),
    currentPosition = Vec3.zero,
    currentRotation = Quaternion(),
    currentScale = Vec3.one,
    currentScene = null,
    physics = null,
  )

  /**
   * Evaluated once when this copy is constructed, from its own animator; it is an empty list
   * before any matrix is loaded.
   */
  val finishedModelAnimations: Collection<String> =
    sceneAnimator?.finishedModels ?: listOf()

  fun draw(
    surface: PlatformRenderingSurface,
  ): PersistentAvatarRenderer {
    // Without a head renderer, nothing is drawn and the same instance comes back, so neither the
    // animator nor the physics advances.
    val headRenderer = headRenderer ?: return this

    // The same elapsed time drives the scene animator and the light animation below.
    val t = timer.tick()
    val animator = sceneAnimator?.frame(t.elapsed)
    val animatorBlendshapeValues = animator?.blendshapes ?: mapOf()
    val animatorBoneTransforms = animator?.bones ?: mapOf()
    // With Map plus, later maps win on duplicate keys: animator values override accessory values,
    // which override live ones. For example, live "jaw" 0.2 and animator "jaw" 0.8 give 0.8.
    val blendshapeValues = currentBlendshapes + currentAccessoryBlendshapes + animatorBlendshapeValues

    // apply the scene's blendshape conversions on top of the raw values
    val evaluatedBlendshapes = currentScene?.let { scene ->
      blendshapeValues + scene.blendshapeConversions.mapValues { (_, v) ->
        v.evaluate(blendshapeValues)
      }
    } ?: blendshapeValues

    // Bone transforms are derived from the evaluated blendshapes and the current head pose. There
    // are none when no scene is loaded.
    val blendshapeBoneTransforms = currentScene
      ?.computeTransforms(
        blendshapes = evaluatedBlendshapes,
        scale = currentScale,
        rotation = currentRotation,
        pos = currentPosition,
      ) ?: mapOf()
    // Blendshape-driven bones replace animator bones of the same name.
    val boneTransforms = animatorBoneTransforms + blendshapeBoneTransforms

    // reuse the existing physics, or build it from the scene's colliders
    val newPhysics = physics
      ?.computePhysics(boneTransforms, headRenderer.state.modelView)
      ?.logError("Physics exception")
      ?: currentScene
        ?.run<AvatarScene, Try<Physics>> {
          // Any exception while building colliders, including the !! lookups below, becomes
          // Try.Error. The frame still renders without physics bones, and physics stays null, so
          // the next draw tries again.
          try {
            // Collider spheres are read in pairs, and each pair becomes one line. For example,
            // indices of size 4 give two lines built from spheres 0/1 and 2/3. Each sphere array
            // holds x, y and z at 0–2 and the radius at 3.
            val colliders = if (matrix.collider != null) {
              (0 until matrix.collider.indices.size / 2)
                .map {

                  val colliderA = matrix.collider.spheres[it * 2]
                  val colliderB = matrix.collider.spheres[it * 2 + 1]
                  // Each end is attached to a node name: the bone's first avatarGeometry entry is
                  // used as a key into sceneGraph, and the first node's name is taken. A missing
                  // entry throws and is caught below.
                  ColliderDefinition.BufferedLine(
                    center1 = Vec3(colliderA.sphere[0], colliderA.sphere[1], colliderA.sphere[2]),
                    radius1 = colliderA.sphere[3],
                    center2 = Vec3(colliderB.sphere[0], colliderB.sphere[1], colliderB.sphere[2]),
                    radius2 = colliderB.sphere[3],
                    transformGraphNodeName1 = sceneGraph[matrix.avatarGeometry[colliderA.bone].first()]?.first()?.name!!,
                    transformGraphNodeName2 = sceneGraph[matrix.avatarGeometry[colliderB.bone].first()]?.first()?.name!!,
                    bound = ColliderBound.OUT,
                  )

                }
            } else {
              // If the matrix has no collider, one buffered line is used, with both ends bound to
              // the same head root node.
              listOf(
                ColliderDefinition.BufferedLine(
                  center1 = Vec3(0f, 0.085f, 0.036f),
                  radius1 = 0.081f,
                  center2 = Vec3(0f, 0.015f, 0.06f),
                  radius2 = 0.06f,
                  transformGraphNodeName1 = "Avatar Root/head_01:root",
                  transformGraphNodeName2 = "Avatar Root/head_01:root",
                  bound = ColliderBound.OUT,
                )
              )
            }
            Try.Value(
              Physics(
                sceneGraph = sceneGraph,
                colliderDefinitions = colliders,
              )
            )
          } catch (e: Exception) {
            Try.Error(e)
          }
        }
        ?.logError("Create Physics failed")

    // If physics could not be built this frame, no physics bones are added.
    val physicsBoneTransforms = newPhysics?.result ?: mapOf()

    // The calls are chained in order, each on the previous result: bones (physics bones override
    // same-named ones), then blendshapes, then hiding finished models, then lighting.
    val renderer = headRenderer.run {
      updateTransform(
        transform = Mat4.identity(),
        bones = boneTransforms + physicsBoneTransforms,
      )
        .updateBlendshapes(
          blendshapes = evaluatedBlendshapes
        )
    }.run {
      // Models whose animations finished in this frame are hidden. With no animator, nothing is
      // hidden.
      hideModels(animator?.finishedModels?.plus(listOf("")) ?: listOf())
    }.run {

      // The angle grows by π/4 per elapsed second. Elapsed 2 gives π/2, so the light position
      // circles the axis (0, 2, 5) every 8 seconds.
      val angle = Math.PI * t.elapsed / 4
      updateLight(
        lightPos = Vec3(3.0, 3.0, 10.0).mul(Mat3.rotate(angle, Vec3(0.0, 2.0, 5.0))),
        lightCol = lightAnimator.frame(t.elapsed.toFloat()),
        ambientCol = ambientAnimator.frame(t.elapsed.toFloat()),
      )
    }

    // A render failure is only logged. The advanced state below is still returned.
    device.render(renderer.state, renderer.renderPasses, surface).logError("Device render")

    // Only the renderer, animator and physics change per frame. The live input and pose stay as
    // they were set.
    return copy(
      headRenderer = renderer,
      sceneAnimator = animator,
      physics = newPhysics,
    )
  }

  /**
   * Width and height are stored even with no head renderer, because reloadAvatarMatrix and
   * setBackground read them later.
   */
  fun updateView(
    width: Int,
    height: Int,
  ): PersistentAvatarRenderer {
    // The aspect ratio uses double division, so 1920×1080 gives about 1.778. A height of 0 gives
    // Infinity.
    return copy(
      width = width,
      height = height,
      headRenderer = headRenderer?.updateProjection(
        fov = FOV,
        aspect = width / height.toDouble()
      )
    )
  }

  /**
   * With smoothing, the result covers the union of old and new keys, and a missing value counts as
   * 0. With smoothing 0.5, old 0.8 and new 0.2 give 0.5. A key present only in the old map decays,
   * 0.8 to 0.4.
   */
  fun setLiveBlendshapes(
    blendshapes: Map<String, Float>,
    smoothing: Float,
  ): PersistentAvatarRenderer {
    // if no smoothing, set blendshapes to new values (saves allocation)
    val newBlendshapes = if (smoothing == 0f) {
      // Smoothing of exactly 0 replaces the map outright, so keys absent from the input are
      // dropped.
      blendshapes
    } else {
      // blend new values with exponential smoothing
      (blendshapes + currentBlendshapes).mapValues { k ->
        (currentBlendshapes[k.key] ?: 0f) * (smoothing) +
            (blendshapes[k.key] ?: 0f) * (1f - smoothing)
      }
    }

    return copy(
      currentBlendshapes = newBlendshapes,
    )
  }

  fun setAvatarPosition(
    position: Vec3,
    rotation: Quaternion,
    scale: Vec3,
    smoothing: Float,
  ): PersistentAvatarRenderer {
    // Mirror the rotation by negating the Y and Z euler angles
    val euler = rotation.toEuler()
    // This shadows the rotation parameter, so the mirrored value is used below.
    val rotation = Quaternion.fromEuler(euler.x, -euler.y, -euler.z)

    if (smoothing == 0f) {
      // no smoothing: take the new values as they are
      return copy(
        currentPosition = position,
        currentRotation = rotation,
        currentScale = scale,
      )
    }

    // Position, rotation and scale keep the smoothing share of the old value, e.g. smoothing 0.75,
    // old x 0 and new x 4 give x 1.
    return copy(
      currentPosition = (currentPosition * smoothing) + ((1f - smoothing) * position),
      currentRotation = currentRotation.slerp(rotation, 1f - smoothing),
      currentScale = (currentScale * smoothing) + ((1f - smoothing) * scale),
    )
  }

  // Returns an error only if the head renderer can't be created. An avatar without
  // textures/animations is not an error at this point here
  fun reloadAvatarMatrix(
    newMatrix: LoadedAvatarMatrix,
  ): Try<PersistentAvatarRenderer> {
    // The scene is built with the field of view as a Float.
    val scene = avatarSceneFactory.create(newMatrix, FOV.toFloat())

    // An existing renderer is passed to the factory's two-argument create. Otherwise a new one is
    // built with fixed camera, light and depth settings. Either result is a Try, and map runs only
    // on success.
    return (headRenderer?.let {
      headRendererFactory.create(scene, it)
    } ?: headRendererFactory.create(
      avatarScene = scene,
      centerScale = Mat4.translate(0f, -0.05f, 0f),
      cameraDistance = 0.5,
      fov = FOV,
      aspect = width / height.toDouble(),
      lightPos = Vec3(3.0, 3.0, 10.0),
      lightCol = Col(0xFFFFFF),
      ambientCol = Col(0.3, 0.3, 0.7),
      framebufferSource = FramebufferSurface(DepthFormat.Depth32),
    ))
      .map { headRenderer ->
        val rendererWithHiddenModels = newMatrix.animations
          .filter { it.sourceAnimation.hiddenWhenNotPlaying ?: true }
          .map { it.model.rootModelNode.modelName }
          .run { headRenderer.hideModels(this) }

        // Physics is reset so the next draw builds colliders for the new scene. The animator is
        // rebuilt from the new scene graph, which drops any running animations. Matrix blendshapes
        // override accessory blendshapes on the same key.
        copy(
          headRenderer = rendererWithHiddenModels,
          sceneAnimator = SceneAnimator(scene.sceneGraph),
          currentAccessoryBlendshapes = scene.blendshapesFromAccessories + newMatrix.matrix.blendshapes,
          currentScene = scene,
          physics = null,
        ).let { avatarRenderer ->

          newMatrix.models
            .filter { (_, v) -> v.animations.isNotEmpty() }
            .values
            .map { it.rootModelNode.modelName }
            .run {
              // Every model that has animations starts at once, with no offset and no hiding when
              // finished. startAnimations also shows these models, so one hidden above and listed
              // here ends up visible.
              avatarRenderer.startAnimations(
                modelNames = this,
                startDelay = 0f,
                startOffset = 0f,
                duration = null,
                numberOfRuns = 0,
                hideWhenFinished = false,
              )
            }

        }
      }
  }

  fun setBackground(
    background: FillFactory.Fill<Col>
  ): PersistentAvatarRenderer {

    // The background is built at the currently stored size, with depth cleared to 1.
    val newRenderables = fillFactory.create(
      colorFills = listOf(background),
      depthFill = FillFactory.Fill.ByValue(1f),
      framebufferWidth = width,
      framebufferHeight = height,
    )

    // The new background goes into the factory copy as well as the current renderer, so a renderer
    // the factory creates later can receive it.
    val updatedFactory = headRendererFactory.copy(backgroundInit = newRenderables)
    return copy(
      headRendererFactory = updatedFactory,
      headRenderer = headRenderer?.updateBackground(newRenderables),
    )
  }

  fun startAnimations(
    modelNames: Collection<String>,
    startDelay: Float,
    startOffset: Float,
    duration: Float?,
    numberOfRuns: Int,
    hideWhenFinished: Boolean,
  ): PersistentAvatarRenderer {
    // One tick is taken for all models, so they share the same start time.
    val t = timer.tick()
    return copy(
      headRenderer = headRenderer?.showModels(modelNames.toList()),
      sceneAnimator = sceneAnimator?.run {
        // The animator is folded through each model in turn. Before a matrix is loaded there is no
        // animator, and only showModels is skipped as well.
        var newAnimator = this
        modelNames.forEach {
          newAnimator = newAnimator.startModelAnimations(
            modelName = it,
            currentTime = t.elapsed,
            startDelay = startDelay,
            startOffset = startOffset,
            duration = duration,
            maxPlayCount = numberOfRuns,
            hiddenWhenNotPlaying = hideWhenFinished,
          )
        }
        newAnimator
      },
    )
  }

  /**
   * Models are hidden only when hide is true. Otherwise the renderer is kept as is.
   */
  fun stopAnimations(
    modelNames: Collection<String>,
    hide: Boolean,
  ): PersistentAvatarRenderer {
    return copy(
      headRenderer = if (hide) {
        headRenderer?.hideModels(modelNames.toList())
      } else {
        headRenderer
      },
      sceneAnimator = sceneAnimator?.run {
        var newAnimator = this
        modelNames.forEach {
          newAnimator = newAnimator.stopModelAnimation(modelName = it)
        }
        newAnimator
      },
    )
  }

  fun startAnimation(
    animationName: String,
    numberOfRuns: Int?,
    startDelay: Float,
  ): PersistentAvatarRenderer {
    // This is null when no scene is loaded or the name is unknown. Either case is logged, and the
    // same instance is returned.
    val animation = currentScene?.animations?.get(animationName)
    if (animation == null) {
      Logger.error("Failed to start animation $animationName, no avatar matrix loaded yet or animation not found")
      return this
    }
    // Defaults are applied here: the scene animation's own run count when none is given, zero
    // offset, and hidden when finished.
    return startAnimations(
      modelNames = listOf(animation.model.rootModelNode.modelName),
      startDelay = startDelay,
      startOffset = animation.sourceAnimation.offsetStartInSeconds ?: 0f,
      duration = animation.sourceAnimation.durationInSeconds,
      numberOfRuns = numberOfRuns ?: animation.numberOfRuns,
      hideWhenFinished = animation.sourceAnimation.hiddenWhenNotPlaying ?: true,
    )
  }

  fun stopAnimation(
    animationName: String,
  ): PersistentAvatarRenderer {
    val animation = currentScene?.animations?.get(animationName)
    if (animation == null) {
      Logger.error("Failed to stop animation $animationName, no avatar matrix loaded yet or animation not found")
      return this
    }
    return stopAnimations(
      modelNames = listOf(animation.model.rootModelNode.modelName),
      hide = animation.sourceAnimation.hiddenWhenNotPlaying ?: true,
    )
  }

  /**
   * Each animation is stopped with its own hide flag. With no scene loaded, the same instance is
   * returned.
   */
  fun stopAllAnimations(): PersistentAvatarRenderer {
    return currentScene?.animations?.values?.fold(this) { acc, animation ->
      acc.stopAnimations(
        modelNames = listOf(animation.model.rootModelNode.modelName),
        hide = animation.sourceAnimation.hiddenWhenNotPlaying ?: true,
      )
    } ?: this
  }

  // Swaps changed programs in the head renderer.
  internal fun updatePrograms(
    changedPrograms: Map<Program, Program>
  ): PersistentAvatarRenderer = copy(
    headRenderer = headRenderer?.updatePrograms(changedPrograms),
  )

  companion object {
    // The field of view is π/4 radians, or 45°.
    const val FOV = Math.PI / 4.0

    // The keyframes are at 0.5 and 1.0. draw feeds the frame call with elapsed seconds.
    val lightAnimator = SimpleAnimator<Col>(
      listOf(
        Animator.Key<Col>(0.5f, Col()),
        Animator.Key<Col>(1.0f, Col(0xFFFFFF)),
      )
    )

    val ambientAnimator = SimpleAnimator<Col>(
      listOf(
        Animator.Key(0.5f, Col(r = 0.1, g = 0.1, b = 0.1)),
        Animator.Key(1.0f, Col(r = 0.4, g = 0.4, b = 0.4)),
      )
    )

    // Device creation failure is thrown by getOrThrow rather than returned as a Try error.
    fun create(
      resourceFs: FileSystem,
      deviceConfig: DeviceConfig,
      width: Int,
      height: Int,
    ): Try<PersistentAvatarRenderer> = create(
      device = createDevice(deviceConfig).getOrThrow(),
      resourceFs = resourceFs,
      width = width,
      height = height,
    )

    // The renderer is built with a cached program library over the avatar and shared shader paths.
    fun create(
      device: Device,
      resourceFs: FileSystem,
      width: Int,
      height: Int,
    ): Try<PersistentAvatarRenderer> = create(
      device = device,
      resourceFs = resourceFs,
      programLibrary = ProgramLibraryCached(
        device,
        resourceFs,
        AVATAR_SHADER_PATH,
        SHADER_LIB_PATH,
        16,
      ),
      width = width,
      height = height,
    )

    // A FillFactory failure propagates as the returned Try error. On success, the renderer starts
    // with an opaque white background at the given size.
    fun create(
      device: Device,
      resourceFs: FileSystem,
      programLibrary: ProgramLibrary,
      width: Int,
      height: Int,
    ): Try<PersistentAvatarRenderer> =
      FillFactory.create(device)
        .map { fillFactory ->
          val defaultBackground = fillFactory.create(
            colorFills = listOf(FillFactory.Fill.ByValue(Col(1.0, 1.0, 1.0, 1.0))),
            depthFill = FillFactory.Fill.ByValue(1f),
            framebufferWidth = width,
            framebufferHeight = height,
          )

          PersistentAvatarRenderer(
            device = device,
            resourceFs = resourceFs,
            width = width,
            height = height,
            fillFactory = fillFactory,
            headRendererFactory = HeadRenderer.Factory(device, programLibrary, defaultBackground),
          )
        }
  }
}
