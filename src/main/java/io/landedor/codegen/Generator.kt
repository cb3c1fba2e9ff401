package io.landedor.codegen

/**
 * Writes the generated code for one source file.
 */
interface Generator {
    fun generate(target: Target)
}
