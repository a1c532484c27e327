// JVM stand-in for the runtime library cn.drabedor:embed-resource-runtime, which no registry here serves.
package cn.drabedor.resources.runtime

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.InflaterInputStream

public fun decodeResource(originalSize: Int, compressed: Boolean, vararg chunks: String): ByteArray {
    val payload = ByteArrayOutputStream()
    chunks.forEach { payload.write(Base64.getDecoder().decode(it)) }
    if (!compressed) return payload.toByteArray()
    return InflaterInputStream(payload.toByteArray().inputStream()).use { it.readNBytes(originalSize) }
}
