package co.evrivik.io

import co.evrivik.async.DispatchQueue

/**
 * A File System that downloads files to the cache and updates them when they're updated on the server. Static
 * resources are used if there is no later version on the server.
 *
 * Unlike [CachingFileSystem] this class always returns the newest version it can and not necessarily the cached
 * version.
 */
class UptodateFileSystem(
  serverUrl: String,
  context: ApplicationContext,
  private val dispatchQueue: DispatchQueue = ioDispatchQueue
) : FileSystem by DateCompareFileSystem(
  CachingFileSystem(NetworkFileSystem(serverUrl, dispatchQueue = dispatchQueue).indexed(), DeviceFileSystem(context.cacheDir(), dispatchQueue), dispatchQueue = dispatchQueue),
  ResourceFileSystem(context), dispatchQueue
)
