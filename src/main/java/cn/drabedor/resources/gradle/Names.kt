/*
 * Validates configured package and object names against an identifier pattern, returning them
 * unchanged or throwing IllegalArgumentException.
 */
package cn.drabedor.resources.gradle

internal object Names {
    private val IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")

    fun packageName(name: String): String {
        // An empty name passes, but "demo..res" splits into an empty segment, which fails the
        // pattern.
        require(name.isEmpty() || name.split('.').all(IDENTIFIER::matches)) {
            "embedres.packageName must be dot-separated Kotlin identifiers but was '$name'"
        }
        return name
    }

    fun objectName(name: String): String {
        require(IDENTIFIER.matches(name)) {
            "embedres.objectName must be a Kotlin identifier but was '$name'"
        }
        return name
    }
}
