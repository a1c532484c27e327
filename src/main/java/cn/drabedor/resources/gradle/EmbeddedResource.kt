/*
 * Carries one resource's path, original size, compression flag and payload.
 */
package cn.drabedor.resources.gradle

internal class EmbeddedResource(
    val path: String,
    val originalSize: Int,
    val compressed: Boolean,
    val payload: ByteArray,
)
