/*
 * Registers the embedResources task and wires its generated Kotlin directory into compilation. The
 * task is registered lazily. Its configuration copies every extension property into the task's
 * inputs and places the output under the build directory. The output provider is then added as a
 * source directory, and the runtime library as an implementation dependency. This goes to
 * commonMain in multiplatform projects, or to main in plain JVM projects.
 */
package cn.drabedor.resources.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

public class EmbedResourcePlugin : Plugin<Project> {
    override fun apply(target: Project) {
        val extension = target.extensions.create("embedres", EmbedResourceExtension::class.java)
        val embedTask = target.tasks.register(EmbedResourcesTask.NAME, EmbedResourcesTask::class.java) { task ->
            task.group = "embed resource"
            task.description = "Compresses the resources below ${extension.sourceDirectory.get().asFile} and embeds them into Kotlin sources."
            task.sourceDirectory.set(extension.sourceDirectory)
            task.packageName.set(extension.packageName)
            task.objectName.set(extension.objectName)
            task.compressionEnabled.set(extension.compression.enabled)
            task.compressionLevel.set(extension.compression.level)
            task.chunkSize.set(extension.chunkSize)
            task.chunksPerSourceFile.set(extension.chunksPerSourceFile)
            task.outputDirectory.set(target.layout.buildDirectory.dir(GENERATED_DIRECTORY))
        }

        // Deriving the directory from the task provider with flatMap carries the task dependency,
        // so compiling the source set runs embedResources first.
        val generatedSources = embedTask.flatMap { it.outputDirectory }

        // withPlugin runs the action once the plugin is applied, whether before or after this
        // plugin, so the order of plugin application does not matter.
        target.pluginManager.withPlugin("org.jetbrains.kotlin.multiplatform") {
            target.extensions
                .getByType(KotlinMultiplatformExtension::class.java)
                .sourceSets
                .named("commonMain") { sourceSet ->
                    sourceSet.kotlin.srcDir(generatedSources)
                    sourceSet.dependencies {
                        implementation(RUNTIME_DEPENDENCY)
                    }
                }
        }

        target.pluginManager.withPlugin("org.jetbrains.kotlin.jvm") {
            // Multiplatform projects are already wired up through commonMain.
            if (target.extensions.findByType(KotlinMultiplatformExtension::class.java) == null) {
                target.extensions
                    .getByType(KotlinJvmProjectExtension::class.java)
                    .sourceSets
                    .named("main") { sourceSet ->
                        sourceSet.kotlin.srcDir(generatedSources)
                    }
                // In the implementation configuration, the runtime is on both the compile and
                // runtime classpath of main.
                target.dependencies.add("implementation", RUNTIME_DEPENDENCY)
            }
        }
    }

    public companion object {
        public const val GENERATED_DIRECTORY: String = "generated/embed-resource/kotlin"
        public const val RUNTIME_DEPENDENCY: String = "cn.drabedor:embed-resource-runtime:$RUNTIME_VERSION"
    }
}
