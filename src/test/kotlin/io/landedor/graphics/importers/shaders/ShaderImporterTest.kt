/*
 * Checks that shader files import to Shader contents with the right parameter layout. The first
 * test imports the engine's own UI shader from its resources. The second writes three small
 * shaders: one declares parameters it reads only in the vertex stage, one has none, and one does
 * not compile. Layouts are read both from the imported Shader and by reflecting its fragment code.
 */
package io.landedor.graphics.importers.shaders

import io.landedor.features.content.ContentProject
import io.landedor.features.content.ResourcesImporter
import io.landedor.features.content.createOrOpenMetaFor
import io.landedor.graphics.Shader
import io.landedor.graphics.ShaderParameterLayout
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.io.path.writeText
import kotlin.test.assertEquals

class ShaderImporterTest {

    @Test
    fun `the UI shader imports to a Shader with its parameters layout in both stages`() = runBlocking {
        ContentProject().use { p ->
            ResourcesImporter().import(p.project, Shader::class.java.classLoader)
            p.importer.sync()

            val shader: Shader = p.content.loadByKey("io.landedor.ui-imgui.ui.shader")

            // Each entry is a name, an offset and a size; the matrix starts at 16 rather than 4,
            // after the four-byte first field.
            val layout = listOf(
                ShaderParameterLayout("_strip_preventer_", 0, 4),
                ShaderParameterLayout("projectionMatrix", 16, 64),
                ShaderParameterLayout("guiAtlas", 80, 4),
            )
            assertEquals(layout, shader.parameters.toList())
            // The total is the last offset plus its size: 80 + 4 = 84.
            assertEquals(84L, shader.parametersSize)
            // Reflecting the fragment code gives the same list, so the layout is present in that
            // stage too.
            assertEquals(layout, ShaderResourceReflector(shader.fragmentCode).constants.toList())
            // A shader loaded anew holds the same code in other arrays, and is equal.
            assertEquals(shader, p.content.loadByKey<Shader>("io.landedor.ui-imgui.ui.shader", bypassCache = true))
        }
    }

    @Test
    fun `a stage that does not read the parameters keeps them, a shader may have none, a broken one is not imported`() = runBlocking {
        ContentProject().use { p ->
            val shaders = mapOf(
                "tinted" to "#version 450\n@parameters { color tint; }\n@vertex { gl_Position = parameters.tint; }\n@fragment { }\n",
                "plain" to "#version 450\n@vertex { gl_Position = vec4(0.0); }\n@fragment { }\n",
                "broken" to "#version 450\n@vertex { gl_Position = 1; }\n@fragment { }\n",
            )
            shaders.forEach { (name, code) ->
                p.path("$name.shader").writeText(code)
                // Each meta is given the shader's name as its key, which loadByKey uses below.
                p.path("$name.shader").createOrOpenMetaFor(name)
            }
            p.importer.sync()

            val tinted: Shader = p.content.loadByKey("tinted")
            // The fragment stage never reads tint, yet it still declares it last, at offset 16
            // with size 16.
            assertEquals(ShaderParameterLayout("tint", 16, 16), ShaderResourceReflector(tinted.fragmentCode).constants.last())
            assertEquals(0L, p.content.loadByKey<Shader>("plain").parametersSize)
            // A shader that fails to compile is never imported, so nothing is found under its key.
            assertEquals(null, p.content.loadByKeyOrNull<Shader>("broken"))
        }
    }
}
