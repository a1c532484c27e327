/*
 * Walks a directory tree and reads every regular file into a map sorted by its slash-joined
 * relative path.
 */
package cn.drabedor.resources.gradle

import java.nio.file.Files
import java.nio.file.Path

internal object ResourceScanner {
    fun scan(root: Path): Map<String, ByteArray> = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.toList()
            .associate { root.relativize(it).joinToString("/") to Files.readAllBytes(it) }
            .toSortedMap()
    }
}
