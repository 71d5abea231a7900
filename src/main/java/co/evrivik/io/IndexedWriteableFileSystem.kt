/*
 * Adds write support to the indexed file system by sending writes straight to the writeable base,
 * while last-modified lookups still consult the index first.
 */
package co.evrivik.io

import co.evrivik.async.DispatchQueue
import co.evrivik.functional.Try

class IndexedWriteableFileSystem(
	baseFileSystem: WriteableFileSystem,
	indexReloadIntervalMs: Int = 1000 * 60 * 60,
	dispatchQueue: DispatchQueue = ioDispatchQueue
):
	IndexedFileSystem<WriteableFileSystem>(baseFileSystem, indexReloadIntervalMs, dispatchQueue),
	WriteableFileSystem
{
	override fun writeFile(path: Path, bytes: ByteArray, lastModified: Long?): Try<Unit> = baseFileSystem.writeFile(path, bytes, lastModified)
}
