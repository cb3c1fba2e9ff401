/*
 * Gives KSP a processor that sends GpuStruct-annotated classes to GpuStructGenerator, which writes
 * through the environment's CodeGenerator.
 */
package io.landedor.codegen.gpuStructures

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import io.landedor.codegen.AnnotatedClassesProcessor

internal class GpuStructProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment) =
        AnnotatedClassesProcessor(GpuStructGenerator(environment.codeGenerator), "GpuStruct")
}
