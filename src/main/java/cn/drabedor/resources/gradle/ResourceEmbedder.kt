/*
 * Turns scanned resources into embedded entries, keeping the compressed bytes only when they are
 * strictly smaller than the original.
 */
package cn.drabedor.resources.gradle

import cn.drabedor.resources.compressor.ZlibCompressor

internal class ResourceEmbedder(private val compressor: ZlibCompressor?) {
    fun embed(resources: Map<String, ByteArray>): List<EmbeddedResource> = resources.map { (path, bytes) ->
        val compressed = compressor?.compress(bytes)?.takeIf { it.size < bytes.size }
        EmbeddedResource(path, bytes.size, compressed != null, compressed ?: bytes)
    }
}
