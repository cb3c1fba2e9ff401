/*
 * Plain-function forms of the naming helpers: a declaration's full or simple name, and an
 * annotation's short name.
 */
package io.landedor.codegen

import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSDeclaration

/**
 * Goes through the fullName extension, so a declaration without a qualified name throws.
 */
fun fullName(declaration: KSDeclaration): String = declaration.fullName()

fun shortName(declaration: KSDeclaration): String = declaration.simpleName.getShortName()

fun shortName(annotation: KSAnnotation): String = annotation.shortName.getShortName()
