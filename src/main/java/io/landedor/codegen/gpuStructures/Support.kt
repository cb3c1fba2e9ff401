/*
 * Matches annotations by simple name only, and turns class names into constant prefixes, e.g.
 * CameraData becomes CAMERA_DATA.
 */
package io.landedor.codegen.gpuStructures

import com.google.devtools.ksp.symbol.KSDeclaration
import io.landedor.codegen.shortName

fun KSDeclaration.isAnnotated(annotationName: String) =
    annotations.any { shortName(it) == annotationName }

fun String.screamingSnakeCase(): String =
    Regex("(?=[A-Z])").split(this).filter(String::isNotEmpty).joinToString("_").uppercase()
