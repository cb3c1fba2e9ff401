package io.landedor.codegen

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated

/**
 * Hands each new file holding classes annotated annotationName to the generator. Only the files new
 * in a round are read, so a file is generated once and not again in later rounds.
 */
class AnnotatedClassesProcessor(
    private val generator: Generator,
    private val annotationName: String
) : SymbolProcessor {
    override fun process(resolver: Resolver): List<KSAnnotated> {
        resolver.getNewFiles()
            .map { annotatedTarget(it, annotationName) }
            .filter { it.classes.isNotEmpty() }
            .forEach(generator::generate)
        return emptyList()
    }
}
