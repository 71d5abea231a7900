/*
 * Prints the text of example resource files and reports changes to them, while drawing an empty
 * frame on every call. All reads go through one view of the file system: a FallbackFileSystem over
 * a DevelopmentFileSystem and the given resource file system, scoped to examples/helloResources/.
 * The code tries four ways of watching that view: a FileSystemWatcher callback, a subscription
 * from watch on the file system, a FileWatch that is polled through changed and replaced on each
 * tick, and a FileWatcher callback. Every read turns its Try into printed text, so a missing or
 * unreadable file prints its error instead of throwing.
 */
package co.evrivik.renderer.examples

import co.evrivik.functional.Try
import co.evrivik.io.DevelopmentFileSystem
import co.evrivik.io.FallbackFileSystem
import co.evrivik.io.File
import co.evrivik.io.FileSystemWatcher
import co.evrivik.io.FileWatch
import co.evrivik.io.FileWatcher
import co.evrivik.io.Path
import co.evrivik.io.ResourceFileSystem
import co.evrivik.io.subSystem
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.FramebufferSurface
import co.evrivik.renderer.PlatformRenderingSurface
import co.evrivik.renderer.RenderPass
import co.evrivik.renderer.createDevice
import co.evrivik.system.FPS

class HelloResources(resourceFs: ResourceFileSystem, deviceConfig: DeviceConfig) {
    /**
     * getOrThrow makes the constructor itself fail when the device cannot be created.
     */
    private val device = createDevice(deviceConfig).getOrThrow()

    private val fps = FPS(1.0)

    private val fileSystem = FallbackFileSystem(DevelopmentFileSystem(), resourceFs)
        .subSystem(Path("examples/helloResources/"))

    private val fileSystemWatcher = FileSystemWatcher(fileSystem)

    init {
        // The block's result is ignored and null is passed as the prior value, so this call is
        // used only for its prints.
        fileSystemWatcher
            .watch(null) { fs ->
                println(">>>> Common resource ${when (val text = fs
                    .fileAt(Path("resource_test_common.txt")).waitFor()
                    .flatMap { it.readAllText() }) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")

                println(">>>> iOS resource ${when (val text = fs
                    .fileAt(Path("resource_test_ios.txt")).waitFor()
                    .flatMap { it.readAllText() }) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")

                println(">>>> Android resource ${when (val text = fs
                    .fileAt(Path("resource_test_android.txt")).waitFor()
                    .flatMap { it.readAllText() }) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")
            }
        fileSystem
            .watch(Path("resource_test_ios.txt"))
            .subscribe { file ->
                println(">>>> Watch 1 iOS resource changed to: ${when (val text = file
                    .flatMap(File::readAllText)) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")
            }
    }
    /**
     * Kotlin runs property initializers and init blocks in textual order, so these two are set
     * after the init block, which does not touch them. fileWatch is a var because watch returns
     * the watch to use on the next tick.
     */
    private var fileWatch = FileWatch(Path("resource_test_ios.txt"), fileSystem)
    private val fileWatcher = FileWatcher(Path("resource_test_ios.txt"), fileSystem)

    fun draw(surface: PlatformRenderingSurface) {
        // Renders one pass with an empty list into FramebufferSurface(null) on every draw call,
        // outside the tick block.
        device.render(0f, listOf(
                RenderPass(listOf(), FramebufferSurface(null))))

        fps.tick {
            fileSystemWatcher.watch(null) { fs ->
                println(">>>>>>>> FS watch one or more watched files changed")
                println(">>>> FS watch Common resource now: ${when (val text = fs
                    .fileAt(Path("resource_test_common.txt")).waitFor()
                    .flatMap { it.readAllText() }) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")
                println(">>>> FS watch Common resource 2 now: ${when (val text = fs.subSystem(Path("subDir"))
                    .fileAt(Path("resource_test_common2.txt")).waitFor()
                    .flatMap { it.readAllText() }) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")
            }

            // changed is read before fileWatch is replaced below, so a change seen by the current
            // watch is printed before that watch is swapped out.
            if (fileWatch.changed) {
                println(">>>> Watch 2 iOS resource changed to: ${when (val text = fileWatch.getFile()
                    .flatMap { it.readAllText() }) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")
            }
            fileWatch = fileWatch.watch()

            fileWatcher.watch(null) { file ->
                println(">>>> Watch 3 iOS resource changed to: ${when (val text = file
                    .flatMap { it.readAllText() }) {
                    is Try.Value -> text.value
                    is Try.Error -> text.error.toString()
                }}")
            }
        }
    }
}
