package co.evrivik.renderer.utils

import co.evrivik.async.ReentrantLock
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.io.FileSystemWatcher
import co.evrivik.io.Path
import co.evrivik.io.watcher
import co.evrivik.logging.logError
import co.evrivik.renderer.Device
import co.evrivik.renderer.Program

/**
 * A program library which cached compiled programs lazily, and uses file watchers
 * to monitor compiled shader files for changes.
 *
 * @param device The render device which will be used to create shader programs
 * @param shaderFileSystem The [FileSystem] instance from which shader files will be loaded and
 * watched for changes (hot reloading).
 * @param shaderProcessorProvider Wraps a shader source loader into one that processes the loaded shader sources
 * @param shaderSubdir Relative path from the base of [shaderFileSystem] to the shader files
 * @param capacity The maximum number of compiled programs to cache
 * @param weakCapacity How many programs to keep weakly cached after falling out of the
 * primary cache. Defaults to `capacity * 2`
 * @param intervalMs Number of milliseconds to wait between each check of the file system for
 * changes to shader files
 */
class ProgramLibraryWatching(
        device: Device,
        private val shaderFileSystem: FileSystem,
        shaderProcessorProvider: ((String) -> String) -> ((String) -> String),
        shaderSubdir: Path,
        capacity: Int,
        weakCapacity: Int = capacity * 2,
        private val intervalMs: Int = 1000
) : ProgramLibraryCached(device, { _ -> "" }, shaderProcessorProvider, shaderSubdir, capacity, weakCapacity) {

    /**
     * Creates a library whose shaders are run through a [ShaderPreprocessor].
     *
     * @param absoluteBase Absolute path, on the actual device, to the directory containing shader files
     */
    constructor(
            device: Device,
            shaderFileSystem: FileSystem,
            shaderSubdir: Path,
            absoluteBase: Path,
            capacity: Int,
            weakCapacity: Int = capacity * 2,
            intervalMs: Int = 1000
    ) : this(
            device,
            shaderFileSystem,
            { shaderProvider -> ShaderPreprocessor(shaderProvider, absoluteBase)::process },
            shaderSubdir,
            capacity,
            weakCapacity,
            intervalMs
    )

    private val watchers = hashMapOf<ProgramConfig, FileSystemWatcher>()
    private val lock = ReentrantLock()

    // The cache and the watcher map are read and changed together under this lock, so each cached
    // config keeps exactly one watcher.
    override fun getProgram(programConfig: ProgramConfig): Try<Program> = lock {
        // On a miss, a new watcher is registered and its first result becomes the cached value.
        // The error Try is cached if that first watch yields nothing.
        programs.get(programConfig, {
            val fileWatcher = shaderFileSystem.watcher()
            watchers[programConfig] = fileWatcher
            fileWatcher.watch(
                    Try.error("Initial watch failed for $programConfig"),
                    intervalMs = intervalMs
            ) { fileSystem ->
                createProgram(programConfig, ShaderLoader(fileSystem)::load)
            }
        }) { (programConfig, _) ->
            watchers.remove(programConfig)
        }
    }

    /**
     * Checks for updates to compiled shaders, replacing outdated program instances in
     * the concrete cache. The new [Program]s must be used in order for the shaders to be
     * updated.
     *
     * @param shaderFileSystem The file system to watch for changes. Defaults to the
     * [FileSystem] from the constructor, though it may be overridden to provide a different
     * instance (useful for testing change detection).
     * @param intervalMs The interval between file change detection attempts for the given
     * file system (overrides the value provided by the constructor)
     * @return A map of recompiled [Program] instances keyed by the outdated versions of that [Program]
     */
    fun watch(
            shaderFileSystem: FileSystem = this.shaderFileSystem,
            intervalMs: Int = this.intervalMs
    ): Map<Program, Program> {
        // If the lock is busy, for example while getProgram compiles, this round is skipped and an
        // empty map is returned instead of blocking.
        if (lock.tryLock()) {
            val changed = hashMapOf<Program, Program>()
            watchers.forEach { (config, fsWatcher) ->
                fsWatcher.watch(null, shaderFileSystem, intervalMs) {
                    fs ->
                    createProgram(config, ShaderLoader(fs)::load).logError()
                }?.let {
                    program ->
                    programs.pop(config)?.optional?.let {
                        old -> changed[old] = program
                    }
                    // Pushing may evict another config, and the evicted config's watcher is
                    // removed with it.
                    programs.push(config, Try.success(program))?.let {
                        (key, _) -> watchers.remove(key)
                    }
                }
            }
            lock.unlock()
            return changed
        }
        return mapOf()
    }
}
