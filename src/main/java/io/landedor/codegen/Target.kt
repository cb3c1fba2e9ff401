/*
 * Describes one KSP source file, the classes picked from it and where generated code for it goes.
 * The two factory functions build a Target from the file's top-level classes: one keeps classes
 * whose supertypes include a named interface, the other keeps classes that carry an annotation
 * with a given short name. A generator then calls generate with a file-name suffix and the
 * finished source text.
 */
package io.landedor.codegen

import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFile
import com.google.devtools.ksp.symbol.KSName
import java.io.OutputStream

class Target(
    val file: KSFile,
    val fileName: String,
    val packageName: String,
    val classes: List<KSClassDeclaration>,
    val path: String
) {

    /**
     * Opens a new output file named fileName plus postFix in packageName, then writes the whole
     * code string into it.
     */
    fun generate(codeGenerator: CodeGenerator, postFix: String, generatedCode: String) {
        writeCode(createFile(codeGenerator, postFix), generatedCode)
    }

    private fun createFile(codeGenerator: CodeGenerator, postFix: String): OutputStream {
        // Passes true as the aggregating flag and records the source file as the dependency of the
        // new file.
        return codeGenerator.createNewFile(
            Dependencies(true, file),
            packageName,
            fileName + postFix
        )
    }

    private fun writeCode(stream: OutputStream, code: String) {
        // use closes the writer, and with it the stream, even when append throws.
        stream
            .bufferedWriter()
            .use { writer ->
                writer.append(code)
            }
    }
}

fun interfacedTarget(
    file: KSFile,
    interfaceName: String
): Target {
    // Keeps the text before the first dot, so "Scene.kt" gives "Scene" and "a.b.kt" gives "a".
    return Target(
        file, file.fileName.split(".").first(),
        file.packageName.getQualifier(),
        implementors(file, interfaceName),
        file.filePath
    )
}

fun annotatedTarget(
    file: KSFile,
    annotationName: String
): Target {
    return Target(
        file, file.fileName.split(".").first(),
        file.packageName.getQualifier(),
        annotatedClasses(file, annotationName),
        file.filePath
    )
}

private fun implementors(file: KSFile, interfaceName: String): List<KSClassDeclaration> {
    // Only top-level classes are examined, because nested classes are not listed in
    // file.declarations.
    return file.declarations
        .filterIsInstance<KSClassDeclaration>()
        .filter { isSubclassOf(it, interfaceName) }
        .toList()
}

fun annotatedClasses(file: KSFile, annotationName: String): List<KSClassDeclaration> {
    return file.declarations
        .filterIsInstance<KSClassDeclaration>()
        .filter { isAnnotated(it, annotationName) }
        .toList()
}

/**
 * Compares the fully qualified names of all supertypes, including indirect ones; through
 * stringFromName, a name with an empty qualifier becomes ".Name".
 */
private fun isSubclassOf(declaration: KSClassDeclaration, interfaceName: String): Boolean =
    declaration.getAllSuperTypes()
        .mapNotNull { it.declaration.qualifiedName }
        .map { it.stringFromName() }
        .any { it == interfaceName }


/**
 * Matches on the short name alone, so an annotation with that name from any package counts.
 */
private fun isAnnotated(
    classDeclaration: KSClassDeclaration,
    annotationName: String
): Boolean = classDeclaration.annotations.any { it.shortName.getShortName() == annotationName }


private fun KSName.stringFromName(): String = "${getQualifier()}.${getShortName()}"
