/*
 * Holds the loaded parts of one avatar matrix and drops clashing accessories on construction. Each
 * accessory lists the containers it occupies and the containers it conflicts with.
 * resolveAccessoryCollisions indexes accessories by occupied container, then walks them in list
 * order to decide which side of each clash is removed.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.AvatarMatrix
import co.evrivik.avatar.data.AvatarModel
import co.evrivik.avatar.data.Collider
import co.evrivik.logging.Logger
import co.evrivik.logging.debug
import co.evrivik.model.ModelNode
import co.evrivik.model.SceneGraph
import co.evrivik.renderer.Texture

class LoadedAvatarMatrix(

  val matrix: AvatarMatrix,

  accessories: List<LoadedAccessory>,

  val animations: List<LoadedAvatarAnimation>,

  /** Maps from texture name to texture */
  val textures: Map<String, Texture>,

  /** Maps from model name to model */
  val models: Map<String, SceneGraph>,

  val avatarModel: AvatarModel,

  val avatarGeometry: SceneGraph,

  val headNode: ModelNode,

  val rootBone: ModelNode,

  val boneBlendshapeAdjustments: List<LoadedBoneBlendshapeAdjustment>,

  val collider: Collider?) {

  companion object {
    private fun resolveAccessoryCollisions(accessories: List<LoadedAccessory>): List<LoadedAccessory> {
      // key is container, values include the accessories
      val byContainer = HashMap<String, ArrayList<LoadedAccessory>>()
      accessories.forEach { accessory ->
        accessory.containers.forEach { container ->
          byContainer.getOrPut(container) { ArrayList() }.add(accessory)
        }
      }

      // visited marks accessories already processed, which decides who loses a mutual clash;
      // removed stops dropped accessories from being matched again.
      val visited = HashSet<LoadedAccessory>()
      val removed = HashSet<LoadedAccessory>()
      accessories.forEach { accessory ->
        val conflictingContainers = accessory.conflictingContainers
        val containers = accessory.containers
        // Any other accessory not yet removed that occupies a container this one conflicts with is
        // a clash.
        conflictingContainers.forEach { container ->
          byContainer[container]
            .orEmpty()
            .filter { conflicting -> !removed.contains(conflicting) && conflicting != accessory }
            .forEach { conflicting ->
              val mutual = conflicting.conflictingContainers.any { containers.contains(it) }
              // A clash is mutual when the other accessory also conflicts with a container this
              // one occupies. The later of the two in the list survives, because the earlier one
              // is removed while it is processed and is then filtered out.
              if (mutual) {
                if (visited.contains(conflicting)) {
                  // this means that accessories removes each other
                  removed.add(conflicting)
                  Logger.debug("Removing accessory ${conflicting.name} because it conflicts with ${accessory.name}")
                } else {
                  removed.add(accessory)
                  Logger.debug("Removing accessory ${accessory.name} because it conflicts with ${conflicting.name}")
                }
              } else {
                // In a one-sided clash, the accessory occupying the contested container is
                // removed, whatever its place in the list.
                removed.add(conflicting)
                Logger.debug("Removing accessory ${conflicting.name} because it conflicts with ${accessory.name}")
              }
            }
        }
        visited.add(accessory)
      }
      // When nothing was removed, the input list itself is returned.
      return if (removed.size > 0) accessories.filter { !removed.contains(it) } else accessories
    }
  }

  /**
   * Only the filtered list is kept; the unfiltered constructor argument is not stored.
   */
  val accessories = resolveAccessoryCollisions(accessories)
}
