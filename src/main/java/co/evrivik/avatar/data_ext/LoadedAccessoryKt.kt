@file:JvmName("LoadedAccessoryKt")

package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.Accessory
import co.evrivik.avatar.data.AccessoryItem

/**
 * Every part is resolved against the same item, and part order is kept.
 */
fun Accessory.load(item: AccessoryItem) =
    LoadedAccessory(
        name,
        parts.map { it.load(item) },
        conflictingContainers)
