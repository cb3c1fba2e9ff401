/*
 * Produces, for a KSP target, Kotlin source for a ContentSerializersModule that registers each of
 * the target's classes as a polymorphic subclass of Content. generate fills the serializer
 * template with the target's package, file name and one subclass line per class. It then passes
 * that text to target.generate with the suffix "GeneratedSerializersModule".
 */
package io.landedor.codegen.serializerModules

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.symbol.KSClassDeclaration
import io.landedor.codegen.Generator
import io.landedor.codegen.Target
import io.landedor.codegen.fullName
import io.landedor.codegen.template

class SerializersModuleGenerator(private val codeGenerator: CodeGenerator) : Generator {

    private val packageNameKey = "packageName"
    private val fileNameKey = "fileName"
    private val subclassesKey = "subclasses"
    private val classNameKey = "className"

    /**
     * Placeholders are written as %key%, so each one must match a key field above for template to
     * fill it. The generated class name is the file name followed by GeneratedSerializersModule.
     */
    private val serializer = """
        package %$packageNameKey%

        import io.landedor.core.contents.Content
        import io.landedor.core.contents.ContentSerializersModule
        import kotlinx.serialization.modules.SerializersModule
        import kotlinx.serialization.modules.polymorphic
        import kotlinx.serialization.modules.subclass

        class %${fileNameKey}%GeneratedSerializersModule : ContentSerializersModule {
            override val module: SerializersModule
                get() = SerializersModule {
                    polymorphic(Content::class) {
                        %$subclassesKey%
                    }
                }
        }

    """.trimIndent()

    override fun generate(target: Target) {
        val generatedCode = generateCode(target.fileName, target.packageName, target.classes)

        target.generate(codeGenerator, "GeneratedSerializersModule", generatedCode)
    }

    private fun generateCode(fileName: String, packageName: String, classNames: List<KSClassDeclaration>): String {
        return serializer.template(packageNameKey, packageName)
            .template(fileNameKey, fileName)
            .template(subclassesKey, subclassList(classNames))
    }

    private val subclass = "subclass(%$classNameKey%::class)"
    /**
     * Makes one subclass line from each class's fullName() and joins them with newlines; an empty
     * list leaves the polymorphic block empty.
     */
    private fun subclassList(classes: List<KSClassDeclaration>): String {
        return classes.map { it.fullName() }
            .joinToString("\n") { subclass.template(classNameKey, it) }
    }
}
