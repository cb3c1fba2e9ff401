/*
 * Registers with KSP an ImplementationsProcessor, built from a ComponentMapGenerator and the fully
 * qualified name of the Component interface.
 */
package io.landedor.codegen.components

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import io.landedor.codegen.ImplementationsProcessor

class ComponentProcessorProvider : SymbolProcessorProvider {

    override fun create(environment: SymbolProcessorEnvironment) = ImplementationsProcessor(
        ComponentMapGenerator(environment.codeGenerator),
        "io.landedor.core.contents.scene.Component"
    )

}
