/*
 * Turns a Target into a generated ComponentsIdMapping class, but only when the source file has a
 * JSON5 sidecar at its path with ".meta" appended. generate reads the id from that sidecar and
 * fills the %name% placeholders of the idMapping template. It writes the result through
 * Target.generate with the "ComponentsId" suffix; without a sidecar nothing is written.
 */
package io.landedor.codegen.components

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.symbol.KSClassDeclaration
import io.github.xn32.json5k.Json5
import io.landedor.codegen.Generator
import io.landedor.codegen.Target
import io.landedor.codegen.fullName
import io.landedor.codegen.template
import java.nio.file.Files
import java.nio.file.Path

class ComponentMapGenerator(
    private val codeGenerator: CodeGenerator
) : Generator {

    /**
     * These are placeholder names; template wraps each one in percent signs before replacing it.
     */
    private val packageNameKey = "packageName"
    private val fileNameKey = "fileName"
    private val idKey = "idKey"
    private val classesKey = "classesKey"


    private val json5 = Json5 {
        prettyPrint = true
    }

    private val idMapping =
        """
        package %$packageNameKey%

        import io.landedor.core.components.ComponentsIdMapping

        class %$fileNameKey%ComponentsIdMapping : ComponentsIdMapping {
            override val id = "%$idKey%"

            override val componentClasses = listOf(
                %$classesKey%
            )
        }
    """.trimIndent()


    override fun generate(target: Target) {
        // A missing meta file yields null and skips generation for this target.
        getIdFor(target.path)?.let {
            generateCode(target, it).also { code ->
                target.generate(codeGenerator, "ComponentsId", code)
            }
        }
    }

    private fun generateCode(target: Target, id: String): String {
        return idMapping
            .template(packageNameKey, target.packageName)
            .template(fileNameKey, target.fileName)
            .template(idKey, id)
            .template(classesKey, subclassList(target.classes))
    }

    private fun getIdFor(path: String): String? {
        val metaPath = Path.of("$path.meta")

        if (Files.notExists(metaPath)) return null

        val encodedMeta = Files.readString(metaPath)

        // A malformed sidecar makes decodeFromString throw, and the exception reaches the caller.
        val meta = json5.decodeFromString(Meta.serializer(), encodedMeta)

        return meta.id
    }

    private fun subclassList(classes: List<KSClassDeclaration>): String {
        // Joins entries with a comma and a newline, so two classes become two listOf arguments of
        // the form Name::class; an empty list leaves listOf() empty.
        return classes
            .map { it.fullName() }
            .joinToString(",\n") { "$it::class" }
    }

}
