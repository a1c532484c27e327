package cn.drabedor.resources.gradle

import java.io.File
import java.net.URLClassLoader
import kotlin.random.Random
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EmbedResourcePluginTest {
    @TempDir
    lateinit var directory: File

    @Test
    fun `embeds a jvm project's resources into sources that read them back`() {
        val project = ProjectBuilder.builder().withProjectDir(directory).build()
        project.pluginManager.apply("org.jetbrains.kotlin.jvm")
        project.pluginManager.apply("cn.drabedor.embed-resource")
        val extension = project.extensions.getByType(EmbedResourceExtension::class.java)
        extension.packageName.set("demo.res")
        extension.chunkSize.set(512)
        extension.chunksPerSourceFile.set(3)
        val text = "embedded text\n".repeat(200).toByteArray()
        val random = Random(1).nextBytes(3000)
        File(directory, "src/commonMain/resources/dir/file.txt").apply { parentFile.mkdirs() }.writeBytes(text)
        File(directory, "src/commonMain/resources/random.bin").writeBytes(random)

        (project.tasks.getByName(EmbedResourcesTask.NAME) as EmbedResourcesTask).embed()

        val generated = project.layout.buildDirectory.dir(EmbedResourcePlugin.GENERATED_DIRECTORY).get().asFile
        val main = project.extensions.getByType(KotlinJvmProjectExtension::class.java).sourceSets.getByName("main")
        assertTrue(generated in main.kotlin.srcDirs)
        val dependencies = project.configurations.getByName("implementation").dependencies
        assertEquals(listOf(EmbedResourcePlugin.RUNTIME_DEPENDENCY), dependencies.map { "${it.group}:${it.name}:${it.version}" })
        assertTrue(File(generated, "demo/res/Resources2.kt").exists())

        val classes = File(directory, "classes")
        val stdlib = File(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI()).path
        val exitCode = K2JVMCompiler().exec(
            System.err, "-no-stdlib", "-classpath", stdlib, "-d", classes.path,
            generated.path, File("stubs/embed-resource-runtime/src").absolutePath,
        )
        assertEquals(ExitCode.OK, exitCode)
        val resources = URLClassLoader(arrayOf(classes.toURI().toURL()), javaClass.classLoader).loadClass("demo.res.Resources")
        val read = { path: String -> resources.getMethod("read", String::class.java).invoke(resources.getField("INSTANCE").get(null), path) }
        assertArrayEquals(text, read("dir/file.txt") as ByteArray)
        assertArrayEquals(random, read("random.bin") as ByteArray)
        assertNull(read("missing.txt"))
    }
}
