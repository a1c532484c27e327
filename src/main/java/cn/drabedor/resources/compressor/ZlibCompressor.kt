/*
 * Deflates a byte array into a zlib stream at the level given once at construction, returning the
 * compressed bytes.
 */
package cn.drabedor.resources.compressor

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

public class ZlibCompressor(private val level: Int) {
    public fun compress(bytes: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        DeflaterOutputStream(output, Deflater(level)).use { it.write(bytes) }
        return output.toByteArray()
    }
}
