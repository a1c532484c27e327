/*
 * Groups the compression settings of the extension's compression block; the plugin copies enabled
 * and level into the task, which checks the level is between 0 and 9.
 */
package cn.drabedor.resources.gradle

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

public abstract class EmbedResourceCompression @Inject constructor(
    objects: ObjectFactory,
) {
    /** Whether resources are compressed. */
    public val enabled: Property<Boolean> = objects.property(Boolean::class.java)
        .convention(true)

    /** Compression level from 0 to 9. */
    public val level: Property<Int> = objects.property(Int::class.java)
        .convention(6)
}
