package io.landedor.codegen

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated

/**
 * Hands each new file holding classes that implement interfaceName to the generator. Only the files
 * new in a round are read, so a file is generated once and not again in later rounds.
 */
class ImplementationsProcessor(
    private val generator: Generator,
    private val interfaceName: String
) : SymbolProcessor {
    override fun process(resolver: Resolver): List<KSAnnotated> {
        resolver.getNewFiles()
            .map { interfacedTarget(it, interfaceName) }
            .filter { it.classes.isNotEmpty() }
            .forEach(generator::generate)
        return emptyList()
    }
}
