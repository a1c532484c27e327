/*
 * Pairs an output file name with the Kotlin text written to it.
 */
package cn.drabedor.resources.gradle

internal class GeneratedSource(
    val fileName: String,
    val content: String,
)
