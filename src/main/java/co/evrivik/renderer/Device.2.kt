package co.evrivik.renderer

import co.evrivik.async.queueAndWait
import co.evrivik.functional.Try

/**
 * Runs construction on the config's dispatch queue and waits, so any exception thrown by Device
 * becomes Try.Error instead of escaping.
 */
fun createDevice(config: DeviceConfig): Try<Device> = config.dispatchQueue.queueAndWait {
    try {
        Try.Value(Device(config))
    } catch (e: Exception) {
        Try.Error(e)
    }
}
