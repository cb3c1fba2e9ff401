package io.landedor.features.builder

import com.google.devtools.ksp.impl.CommandLineKSPLogger
import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import io.landedor.core.Project
import io.landedor.features.content.KOTLIN_EXTENSION
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.jetbrains.kotlinx.serialization.compiler.extensions.SerializationComponentRegistrar
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.ServiceLoader

/**
 * Builds the Kotlin sources under the project's content folder into build/libs/<project name>.jar.
 * The engine's KSP processors run over them first, then the sources and what the processors
 * generated are compiled against the engine's class path.
 */
class ProjectBuilder(private val project: Project) {

    private val build = project.root.resolve("build")
    private val ksp = build.resolve("ksp").toFile()
    private val generated = ksp.resolve("kotlin")
    private val jar = project.buildLibs.resolve("${project.name}.jar")

    /**
     * A build that fails to compile leaves the previous jar in place.
     */
    fun build() {
        val sources = project.content.toFile().walk()
            .filter { it.isFile && it.extension == KOTLIN_EXTENSION }
            .toList()
        if (sources.isEmpty()) return

        val classPath = engineClassPath()
        // Generated files of sources removed since the last build must not be compiled again.
        generated.deleteRecursively()
        process(classPath)
        compile(sources + generated.walk().filter { it.isFile }, classPath)
    }

    private fun process(classPath: List<File>) {
        val config = KSPJvmConfig.Builder().apply {
            moduleName = project.name
            sourceRoots = listOf(project.content.toFile())
            javaSourceRoots = listOf()
            libraries = classPath
            jdkHome = File(System.getProperty("java.home"))
            jvmTarget = "17"
            languageVersion = "2.0"
            apiVersion = "2.0"
            projectBaseDir = project.root.toFile()
            outputBaseDir = ksp
            cachesDir = ksp.resolve("caches")
            classOutputDir = ksp.resolve("classes")
            kotlinOutputDir = generated
            javaOutputDir = ksp.resolve("java")
            resourceOutputDir = ksp.resolve("resources")
        }.build()
        // The engine's processors, as META-INF/services registers them.
        val providers = ServiceLoader.load(SymbolProcessorProvider::class.java, javaClass.classLoader).toList()
        KotlinSymbolProcessing(config, providers, CommandLineKSPLogger()).execute()
    }

    private fun compile(sources: List<File>, classPath: List<File>) {
        // Written beside build/libs and moved in whole, so a loaded jar is never overwritten in place.
        val compiled = build.resolve(jar.fileName)
        val exitCode = K2JVMCompiler().exec(
            System.err,
            "-d", compiled.toString(),
            "-classpath", classPath.joinToString(File.pathSeparator),
            "-module-name", project.name,
            "-jvm-target", "17",
            "-no-stdlib",
            "-no-reflect",
            "-Xplugin=${jarOf(SerializationComponentRegistrar::class.java)}",
            *sources.map(File::toString).toTypedArray()
        )
        if (exitCode == ExitCode.OK) {
            Files.createDirectories(project.buildLibs)
            Files.move(compiled, jar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    /**
     * The class path the engine runs with: java.class.path, and the class loaders above the engine's,
     * which hold it when it is started inside another program (exec:java).
     */
    private fun engineClassPath(): List<File> =
        (System.getProperty("java.class.path").split(File.pathSeparator).map(::File) +
            generateSequence(javaClass.classLoader) { it.parent }
                .filterIsInstance<URLClassLoader>()
                .flatMap { it.urLs.asSequence() }
                .map { File(it.toURI()) })
            .filter(File::exists)
            .distinct()

    private fun jarOf(klass: Class<*>) = File(klass.protectionDomain.codeSource.location.toURI())
}
