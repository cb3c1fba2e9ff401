package io.landedor.codegen

import com.google.devtools.ksp.impl.CommandLineKSPLogger
import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import java.io.File
import java.nio.file.Files
import java.util.ServiceLoader
import kotlin.test.assertEquals

/**
 * Runs the registered processors with KSP2's standalone host over the given sources (relative path to
 * text) and returns the generated Kotlin files by relative path. Generated files start a second round,
 * in which writing a file again throws, so every run here also checks that no file is regenerated.
 */
fun processSources(sources: Map<String, String>): Map<String, String> {
    val base = Files.createTempDirectory("ksp").toFile().absoluteFile
    val sourceRoot = base.resolve("src")
    sources.forEach { (path, text) -> sourceRoot.resolve(path).apply { parentFile.mkdirs() }.writeText(text) }
    val kotlinOutput = base.resolve("out/kotlin")
    val config = KSPJvmConfig.Builder().apply {
        moduleName = "test"
        sourceRoots = listOf(sourceRoot)
        javaSourceRoots = listOf()
        libraries = listOf(KotlinVersion::class.java, GpuStruct::class.java)
            .map { File(it.protectionDomain.codeSource.location.toURI()) }
        jdkHome = File(System.getProperty("java.home"))
        jvmTarget = "17"
        languageVersion = "2.0"
        apiVersion = "2.0"
        projectBaseDir = base
        outputBaseDir = base.resolve("out")
        cachesDir = base.resolve("caches")
        classOutputDir = base.resolve("out/classes")
        kotlinOutputDir = kotlinOutput
        javaOutputDir = base.resolve("out/java")
        resourceOutputDir = base.resolve("out/resources")
    }.build()
    val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
    val exitCode = KotlinSymbolProcessing(config, providers, CommandLineKSPLogger()).execute()
    assertEquals(KotlinSymbolProcessing.ExitCode.OK, exitCode)
    return kotlinOutput.walk().filter { it.isFile }
        .associate { it.relativeTo(kotlinOutput).path to it.readText() }
}
