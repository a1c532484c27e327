/*
 * Defines the embedres settings that the plugin reads lazily and copies into the embedResources
 * task. Each value is a Gradle property with a convention, except packageName. That property has
 * none and may stay unset, and the task treats it as optional. Chunk, file and compression values
 * are checked only when the task runs, not when they are set here.
 */
package cn.drabedor.resources.gradle

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

public abstract class EmbedResourceExtension @Inject constructor(
    objects: ObjectFactory,
    layout: ProjectLayout,
) {
    /** Resource directory to embed. Defaults to `src/commonMain/resources`. */
    public val sourceDirectory: DirectoryProperty = objects.directoryProperty()
        .convention(layout.projectDirectory.dir(DEFAULT_SOURCE_DIRECTORY))

    /** Package for generated Kotlin sources. */
    public val packageName: Property<String> = objects.property(String::class.java)

    /** Name of the generated object. Defaults to `Resources`. */
    public val objectName: Property<String> = objects.property(String::class.java)
        .convention(DEFAULT_OBJECT_NAME)

    /**
     * Created through ObjectFactory so Gradle can inject its constructor. The compression action
     * below configures this same instance.
     */
    public val compression: EmbedResourceCompression = objects.newInstance(EmbedResourceCompression::class.java)

    /** Payload bytes per generated chunk. */
    public val chunkSize: Property<Int> = objects.property(Int::class.java)
        .convention(DEFAULT_CHUNK_SIZE)

    /** Generated chunks per Kotlin source file. */
    public val chunksPerSourceFile: Property<Int> = objects.property(Int::class.java)
        .convention(DEFAULT_CHUNKS_PER_SOURCE_FILE)

    public fun compression(action: Action<EmbedResourceCompression>) {
        action.execute(compression)
    }

    internal companion object {
        const val DEFAULT_SOURCE_DIRECTORY = "src/commonMain/resources"
        const val DEFAULT_OBJECT_NAME = "Resources"
        /**
         * 16 * 1024 = 16384 bytes, which is inside the task's accepted range of 1 to 32768.
         */
        const val DEFAULT_CHUNK_SIZE = 16 * 1024
        const val DEFAULT_CHUNKS_PER_SOURCE_FILE = 32
    }
}
