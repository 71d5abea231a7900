/*
 * Wraps a path string and derives its parts by finding the last '/' or '\\', treating both as
 * separators. join and normalized return new Path values instead of changing this one. Only
 * normalized collapses '.', '..' and repeated separators; join leaves them in place.
 */
package co.evrivik.io

/**
 * Represents a file path.
 */
data class Path(private val path: String) {
  fun lastComponent(): String =
    path.lastIndexOfAny(charArrayOf('/', '\\')).let { if (it >= 0) path.substring(it + 1) else path }
  fun extension(): String =
    lastComponent().let { name -> name.lastIndexOf('.').let { if (it >= 0) name.substring(it) else "" } }
  fun baseName(): String =
    lastComponent().let { name -> name.lastIndexOf('.').let { if (it >= 0) name.substring(0, it) else name } }
  fun directory(): Path =
    path.lastIndexOfAny(charArrayOf('/', '\\')).let { if (it >= 0) Path(path.substring(0, it)) else Path("") }

  infix fun join(path: String): Path =
    when {
      this.path.isEmpty() -> Path(path)
      // No separator is added when one already ends this path, so "a/" join "b" gives "a/b".
      this.path.endsWith('/') || this.path.endsWith('\\') -> Path(this.path + path)
      else -> Path(this.path + "/" + path)
    }

  infix fun join(path: Path): Path = join(path.path)

  /**
   * Cleans up any empty, .. and . elements.
   */
  fun normalized(): Path {
    val l = mutableListOf<String>()
    for (s in path.split('/', '\\')) {
      // A '..' removes the last kept element and is dropped when nothing is left, so
      // "/a/./b/../c/" becomes "/a/c/" and "../x" becomes "x".
      if (s.isNotEmpty() && s != "." && s != "..") l.add(s)
      else if (s == ".." && l.isNotEmpty()) l.removeAt(l.size - 1)
    }
    val prefix = when {
      // A doubled leading separator stays doubled, and every separator in the result is written as
      // '/'.
      path.startsWith("//") || path.startsWith("\\\\") -> "//"
      path.startsWith("/") || path.startsWith("\\") -> "/"
      else -> ""
    }
    val postfix = if (path.endsWith("\\") || path.endsWith("/")) "/" else ""
    return Path(l.joinToString("/", prefix, postfix))
  }

  override fun toString() = path
}

val String.path get() = Path(this)
