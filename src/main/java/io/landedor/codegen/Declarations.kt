package io.landedor.codegen

import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration

/**
 * For example, class C in package a.b gives "a.b.C".
 */
fun KSDeclaration.fullName(): String = qualifiedName!!.asString()

/**
 * For example, a property of type List<Float3> gives "List".
 */
fun KSPropertyDeclaration.shortTypeName(): String = type.resolve().declaration.simpleName.getShortName()

/**
 * For example, a property of type List<Float3> gives ["Float3"].
 */
fun KSPropertyDeclaration.getTypeParameters(): List<String> =
    type.resolve().arguments.mapNotNull { it.type?.resolve()?.declaration?.simpleName?.getShortName() }

/**
 * The length given to GpuField, 1 when none is given.
 */
fun KSPropertyDeclaration.getLength(): Int =
    annotations.first { shortName(it) == "GpuField" }
        .arguments.firstOrNull { it.name?.getShortName() == "length" }?.value as? Int ?: 1
