/*
 * Builds the loaded form of an accessory for one item by loading each part against that item,
 * while name and conflicting containers are copied unchanged.
 */
package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.Accessory
import co.evrivik.avatar.data.AccessoryItem

data class LoadedAccessory (
    val name: String,
    val parts: List<LoadedAccessoryPart>,
    val conflictingContainers: List<String>,
) {
    /**
     * Distinct set of containers the parts occupy, so parts sharing a container count once.
     */
    val containers = parts.map { it.container }.toSet()
}

fun Accessory.load(item: AccessoryItem) =
    LoadedAccessory(
        name,
        parts.map { it.load(item) },
        conflictingContainers)
