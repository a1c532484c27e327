/*
 * Holds the runtime library version used in the plugin's dependency coordinate.
 */
package cn.drabedor.resources.gradle

internal const val RUNTIME_VERSION = "1.0.0"
