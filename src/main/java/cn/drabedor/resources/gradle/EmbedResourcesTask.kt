/*
 * Turns the resource directory into generated Kotlin sources in one task action. It checks the
 * chunk, file and level settings, then clears the output directory and scans the source tree. Each
 * resource is embedded through a zlib compressor, or with none when compression is off, and the
 * results go to the code generator. The generated files are written under a directory built from
 * the package name, and a size summary is logged. The annotated inputs and output let Gradle cache
 * the task and skip it when up to date.
 */
package cn.drabedor.resources.gradle

import cn.drabedor.resources.compressor.ZlibCompressor

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.zip.Deflater

@CacheableTask
public abstract class EmbedResourcesTask : DefaultTask() {
    /**
     * Relative path sensitivity keys the cache on paths inside the directory, so the same
     * resources in a moved project still hit the cache.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val sourceDirectory: DirectoryProperty

    /**
     * Optional lets the build run with no package set; orNull then gives null, which orEmpty turns
     * into an empty string before it is passed to Names.packageName.
     */
    @get:Input
    @get:Optional
    public abstract val packageName: Property<String>

    @get:Input
    public abstract val objectName: Property<String>

    @get:Input
    public abstract val compressionEnabled: Property<Boolean>

    @get:Input
    public abstract val compressionLevel: Property<Int>

    @get:Input
    public abstract val chunkSize: Property<Int>

    @get:Input
    public abstract val chunksPerSourceFile: Property<Int>

    @get:OutputDirectory
    public abstract val outputDirectory: DirectoryProperty

    @TaskAction
    public fun embed() {
        val namespace = packageName.orNull.orEmpty()
            .let(Names::packageName)
        val generatedObjectName = objectName.get().let(Names::objectName)
        val payloadChunkSize = chunkSize.get()
        val chunksPerFile = chunksPerSourceFile.get()
        val zlibLevel = compressionLevel.get()

        // With the default of 16384 the check passes, while 0 or 40000 fail with a message naming
        // embedres.chunkSize.
        require(payloadChunkSize in MIN_CHUNK_SIZE..MAX_CHUNK_SIZE) {
            "embedres.chunkSize must be between $MIN_CHUNK_SIZE and $MAX_CHUNK_SIZE but was $payloadChunkSize"
        }
        require(chunksPerFile > 0) {
            "embedres.chunksPerSourceFile must be positive but was $chunksPerFile"
        }
        // Deflater levels run from NO_COMPRESSION (0) to BEST_COMPRESSION (9), and the level is
        // checked even when compression is disabled.
        require(zlibLevel in Deflater.NO_COMPRESSION..Deflater.BEST_COMPRESSION) {
            "embedres.compression.level must be between 0 and 9 but was $zlibLevel"
        }

        val output = outputDirectory.get().asFile
        // Clearing first drops files left over from resources that were removed or renamed;
        // createDirectories below recreates the tree.
        output.deleteRecursively()
        val resources = ResourceScanner.scan(sourceDirectory.get().asFile.toPath())
        val compressor = if (compressionEnabled.get()) ZlibCompressor(zlibLevel) else null
        val embedded = ResourceEmbedder(compressor).embed(resources)
        val generated = ResourceCodeGenerator(
            packageName = namespace,
            objectName = generatedObjectName,
            chunkSize = payloadChunkSize,
            chunksPerFile = chunksPerFile,
        ).generate(embedded)

        // A package such as com.example becomes com/example, so each file lands in the usual
        // package layout.
        val packageDirectory = output.toPath().resolve(namespace.replace('.', '/'))
        Files.createDirectories(packageDirectory)
        generated.forEach { source ->
            Files.writeString(
                packageDirectory.resolve(source.fileName),
                source.content,
                StandardCharsets.UTF_8,
            )
        }

        val originalBytes = embedded.sumOf { it.originalSize }
        val payloadBytes = embedded.sumOf { it.payload.size }
        // Logged at info level, so it shows only with --info or more verbose logging.
        logger.info(
            "embedres: embedded {} resource(s), {} bytes of payload for {} bytes of resources",
            embedded.size,
            payloadBytes,
            originalBytes,
        )
    }

    public companion object {
        public const val NAME: String = "embedResources"
        private const val MIN_CHUNK_SIZE = 1
        private const val MAX_CHUNK_SIZE = 32 * 1024
    }
}
