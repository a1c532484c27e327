/*
 * Runs the plugin outside a Gradle build: builds a JVM project from the directory in the first
 * argument, runs the embed task and prints each generated file's path.
 */
package cn.drabedor.resources.gradle

import java.io.File
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

/** Plays Gradle's part: applies the plugin to the project in `args[0]` and runs `embedResources`. */
public fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().withProjectDir(File(args[0])).build()
    project.pluginManager.apply("org.jetbrains.kotlin.jvm")
    project.pluginManager.apply("cn.drabedor.embed-resource")
    // An optional second argument overrides the package name.
    args.getOrNull(1)?.let { project.extensions.getByType(EmbedResourceExtension::class.java).packageName.set(it) }
    val task = project.tasks.getByName(EmbedResourcesTask.NAME) as EmbedResourcesTask
    task.embed()
    task.outputDirectory.get().asFile.walk().filter { it.isFile }.forEach { println(it.path) }
    exitProcess(0)
}
