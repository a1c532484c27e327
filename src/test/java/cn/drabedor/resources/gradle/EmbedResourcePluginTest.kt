/*
 * Tests the embed-resource plugin through Gradle's ProjectBuilder. A JVM round trip generates
 * sources, compiles them with the stub runtime and reads the resources back by reflection. Other
 * tests check multiplatform wiring of commonMain, rejection of bad settings when the task runs,
 * and that only shrinking payloads are stored compressed.
 */
package cn.drabedor.resources.gradle

import java.io.File
import java.net.URLClassLoader
import java.util.zip.InflaterInputStream
import kotlin.random.Random
import cn.drabedor.resources.compressor.ZlibCompressor
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinSourceSet
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class EmbedResourcePluginTest {
    @TempDir
    lateinit var directory: File

    /**
     * 2800 bytes of one repeated line, which deflates far below its size.
     */
    private val text = "embedded text\n".repeat(200).toByteArray()
    /**
     * 3000 seeded pseudo-random bytes: reproducible, and their zlib output is not smaller, so they
     * stay raw.
     */
    private val random = Random(1).nextBytes(3000)

    private fun project(kotlinPlugin: String): Project {
        val project = ProjectBuilder.builder().withProjectDir(directory).build()
        project.pluginManager.apply(kotlinPlugin)
        project.pluginManager.apply("cn.drabedor.embed-resource")
        return project
    }

    private fun embedres(project: Project) = project.extensions.getByType(EmbedResourceExtension::class.java)

    private fun task(project: Project) = project.tasks.getByName(EmbedResourcesTask.NAME) as EmbedResourcesTask

    /**
     * Checks that the generated directory is a Kotlin source root of the source set and that its
     * implementation configuration holds exactly the runtime dependency, compared as
     * group:name:version.
     */
    private fun assertWired(project: Project, sourceSet: KotlinSourceSet): File {
        val generated = project.layout.buildDirectory.dir(EmbedResourcePlugin.GENERATED_DIRECTORY).get().asFile
        assertTrue(generated in sourceSet.kotlin.srcDirs)
        val dependencies = project.configurations.getByName(sourceSet.implementationConfigurationName).dependencies
        assertEquals(listOf(EmbedResourcePlugin.RUNTIME_DEPENDENCY), dependencies.map { "${it.group}:${it.name}:${it.version}" })
        return generated
    }

    @Test
    fun `embeds a jvm project's resources into sources that read them back`() {
        val project = project("org.jetbrains.kotlin.jvm")
        val extension = embedres(project)
        extension.packageName.set("demo.res")
        extension.chunkSize.set(512)
        extension.chunksPerSourceFile.set(3)
        // Resources come from src/commonMain/resources even in a JVM project.
        File(directory, "src/commonMain/resources/dir/file.txt").apply { parentFile.mkdirs() }.writeBytes(text)
        File(directory, "src/commonMain/resources/random.bin").writeBytes(random)

        task(project).embed()

        val main = project.extensions.getByType(KotlinJvmProjectExtension::class.java).sourceSets.getByName("main")
        val generated = assertWired(project, main)
        // Expects the small chunk settings to have produced a numbered holder file, Resources2.kt.
        assertTrue(File(generated, "demo/res/Resources2.kt").exists())

        val classes = File(directory, "classes")
        // The stdlib jar's path comes from the code source of a stdlib class, because compiling
        // uses -no-stdlib.
        val stdlib = File(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI()).path
        // Compiles the generated sources with the stub runtime, resolved from the working
        // directory, into a classes folder.
        val exitCode = K2JVMCompiler().exec(
            System.err, "-no-stdlib", "-classpath", stdlib, "-d", classes.path,
            generated.path, File("stubs/embed-resource-runtime/src").absolutePath,
        )
        assertEquals(ExitCode.OK, exitCode)
        val resources = URLClassLoader(arrayOf(classes.toURI().toURL()), javaClass.classLoader).loadClass("demo.res.Resources")
        // The generated object is reached through its static INSTANCE field, and read takes a path
        // and returns the bytes.
        val read = { path: String -> resources.getMethod("read", String::class.java).invoke(resources.getField("INSTANCE").get(null), path) }
        assertArrayEquals(text, read("dir/file.txt") as ByteArray)
        assertArrayEquals(random, read("random.bin") as ByteArray)
        // An unknown path yields null instead of throwing.
        assertNull(read("missing.txt"))
    }

    @Test
    fun `wires a multiplatform project's commonMain`() {
        val project = project("org.jetbrains.kotlin.multiplatform")
        val kotlin = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
        kotlin.jvm()
        assertWired(project, kotlin.sourceSets.getByName("commonMain"))
    }

    @Test
    fun `refuses bad settings`() {
        // Each case breaks one setting, and validation must fail when the task runs, not when the
        // value is set.
        listOf<Pair<String, (EmbedResourceExtension) -> Unit>>(
            "embedres.chunkSize" to { it.chunkSize.set(0) },
            "embedres.chunkSize" to { it.chunkSize.set(32 * 1024 + 1) },
            "embedres.chunksPerSourceFile" to { it.chunksPerSourceFile.set(0) },
            "embedres.compression.level" to { it.compression.level.set(10) },
            "embedres.objectName" to { it.objectName.set("my-resources") },
            "embedres.packageName" to { it.packageName.set("demo..res") },
        ).forEach { (setting, breakSetting) ->
            val project = ProjectBuilder.builder().build()
            project.pluginManager.apply("cn.drabedor.embed-resource")
            breakSetting(embedres(project))
            val error = assertThrows<IllegalArgumentException> { task(project).embed() }
            // The message must start with the setting name and a space, as in Names' messages.
            assertTrue(error.message!!.startsWith("$setting "), error.message)
        }
    }

    @Test
    fun `compresses only what gets smaller`() {
        // Destructuring follows map order, so the results come out as text, then random.
        val (textResource, randomResource) = ResourceEmbedder(ZlibCompressor(6)).embed(mapOf("text" to text, "random" to random))
        assertTrue(textResource.compressed && textResource.payload.size < text.size)
        assertArrayEquals(text, InflaterInputStream(textResource.payload.inputStream()).readBytes())
        assertFalse(randomResource.compressed)
        assertArrayEquals(random, randomResource.payload)

        val project = project("org.jetbrains.kotlin.jvm")
        // With compression disabled, even the compressible text must be stored raw.
        embedres(project).compression.enabled.set(false)
        File(directory, "src/commonMain/resources/file.txt").apply { parentFile.mkdirs() }.writeBytes(text)
        task(project).embed()
        val source = File(task(project).outputDirectory.get().asFile, "Resources.kt").readText()
        // The generated entry passes 2800, the text's original size, then the false flag and the
        // first chunk of Resources0.
        assertTrue("\"file.txt\" -> decodeResource(${text.size}, false, Resources0.chunks[0])" in source, source)
    }
}
