/*
 * Limits a writeable parent file system to the subtree under newRoot, passing writes through to
 * the parent.
 */
package co.evrivik.io

/**
 * Accesses the parent filesystem as a [WriteableFileSystem].
 */
class WriteableFileSubSystem(parent: WriteableFileSystem, newRoot: Path) :
   FileSubSystem<WriteableFileSystem>(parent, newRoot), WriteableFileSystem {
   /**
    * With newRoot "cache", "a.png" is written to "cache/a.png" in the parent.
    */
   override fun writeFile(path: Path, bytes: ByteArray, lastModified: Long?)=
      parent.writeFile(newRoot join path, bytes, lastModified)
}
