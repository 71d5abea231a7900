/*
 * Wraps a file system that is resolved later: a shared Future yields a FallbackFileSystem of
 * NetworkFileSystems on a found development server, or null if none is found. Each operation waits
 * on that Future, then either forwards to the resolved system or returns an error, false, or a
 * single error event. Sub-systems map the parent's Future instead of searching for a server again.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.FutureClient
import co.evrivik.async.FutureClientOnDispatchQueue
import co.evrivik.async.Observable
import co.evrivik.functional.Try

/**
 * DevelopmentFileSystem finds a compatible development server hosting this resource and proxies
 * all requests to it.
 */
class DevelopmentFileSystem private constructor(
        networkFileSystem: Future<FileSystem?>,
        override val root: Path,
        private val dispatchQueue: DispatchQueue
) : FileSystem, FutureClient by FutureClientOnDispatchQueue(dispatchQueue) {

    /**
     * Starts the server search on the given port and builds the proxy once it finishes.
     */
    constructor(
            root: Path = Path(""),
            resourceDirsOverride: Array<String>? = null,
            port: String = "8000",
            dispatchQueue: DispatchQueue = ioDispatchQueue
    ) : this (
            developmentServer(port, dispatchQueue).map(dispatchQueue) { devServer ->
                if (devServer != null) {
                    println("Found development server at ${devServer}")

                    // An override replaces the developmentResourceDirs() list entirely rather than
                    // adding to it.
                    val resourceDirs = resourceDirsOverride ?: developmentResourceDirs()

                    // Each resource dir becomes one NetworkFileSystem at the server path joined
                    // with that dir, kept in the order of resourceDirs.
                    FallbackFileSystem(resourceDirs.map { resourceDirPath ->
                        NetworkFileSystem("${Path(devServer).join(resourceDirPath)}", true, root, dispatchQueue)
                    }, dispatchQueue)
                } else {
                    println("No development server found!")
                    null
                }
            },
            root,
            dispatchQueue
    )

    private val networkFileSystem = networkFileSystem

    /**
     * The child root is the parent root joined with subRoot, and a null parent system stays null.
     */
    private constructor(subRoot: Path, parent: DevelopmentFileSystem, dispatchQueue: DispatchQueue = ioDispatchQueue) : this (
            parent.networkFileSystem.map(dispatchQueue) { sys -> sys?.subSystem(subRoot) },
            parent.root.join(subRoot),
            dispatchQueue
    )

    override fun fileAt(path: Path): Future<Try<File>> {
        return networkFileSystem.flatMap { sys ->
            sys?.fileAt(path) ?: Future(Try.error("No development server"))
        }
    }

    override fun watch(path: Path): Observable<Try<File>> {
        // Forwards the inner watch's events and ends when its last event arrives; without a
        // server, subscribers get one error and then the end.
        return  Observable(dispatchQueue) { fire, end ->
            networkFileSystem.map { sys ->
                if (sys != null) {
                    val observable = sys.watch(path)
                    observable.subscribe(fire)
                    observable.last.map { end() }
                } else {
                    fire(Try.error("No development server to watch"))
                    end()
                }
            }
        }
    }

    /**
     * A missing server reports false, the same as a missing file.
     */
    override fun exists(path: Path): Future<Boolean> {
        return networkFileSystem.flatMap { sys ->
            sys?.exists(path) ?: Future(false)
        }
    }

    override fun lastModified(path: Path): Future<Try<Long>> {
        return networkFileSystem.flatMap { sys ->
            sys?.lastModified(path)
                    ?: Future(Try.error("No development server available when checking path $path"))
        }
    }
}
