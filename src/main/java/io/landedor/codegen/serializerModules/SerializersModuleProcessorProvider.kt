/*
 * Gives KSP an ImplementationsProcessor that pairs a SerializersModuleGenerator, which writes
 * through the environment's code generator, with the fully qualified name of Content.
 */
package io.landedor.codegen.serializerModules

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import io.landedor.codegen.ImplementationsProcessor

class SerializersModuleProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): ImplementationsProcessor {
        return ImplementationsProcessor(
                SerializersModuleGenerator(environment.codeGenerator),
                "io.landedor.core.contents.Content"
        )
    }
}
