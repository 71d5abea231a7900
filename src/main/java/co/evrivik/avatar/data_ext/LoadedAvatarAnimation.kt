/*
 * Pairs a source avatar animation with a scene graph model and a run count, exposing the source's
 * name and target container.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.AvatarAnimation
import co.evrivik.model.SceneGraph

class LoadedAvatarAnimation(
    val sourceAnimation: AvatarAnimation,
    val model: SceneGraph,
    val numberOfRuns: Int) {
    val name = sourceAnimation.name
    val targetContainer = sourceAnimation.targetContainer
}
