/*
 * Compiles small shader sources with Spc and checks the GLSL of each stage, the parameter list and
 * the text of compile errors.
 */
package io.landedor.spc

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SpcTest {
    private val shader = """
        @parameters { mat4 projectionMatrix; texture guiAtlas; }
        @vertex {
            gl_Position = parameters.projectionMatrix * vec4(0.0);
        }
        @fragment { outColor = vec4(1.0); }
    """.trimIndent()

    @Test
    fun `compiles each stage with the parameters block`() {
        val shaders = Spc().compile(shader, "gui.shader").getOrThrow()

        // The texture parameter is declared as int, and every member follows a tab after a leading
        // float placeholder member.
        val block = "layout(push_constant) uniform LandedorParameters { float _strip_preventer_;" +
            "\tmat4 projectionMatrix;\tint guiAtlas;} parameters;"
        assertEquals(block, shaders.vertexCode.lines()[0])
        assertEquals(block, shaders.fragmentCode.lines()[0])
        assertTrue("void main() { LANDEDOR_HACK_PREVENT_STRIPPING" in shaders.vertexCode)
        assertTrue("gl_Position" in shaders.vertexCode && "outColor" !in shaders.vertexCode)
        assertTrue("outColor" in shaders.fragmentCode && "gl_Position" !in shaders.fragmentCode)
        assertEquals(listOf("mat4 projectionMatrix", "int guiAtlas"), shaders.parameters.map { "${it.type} ${it.name}" })
    }

    @Test
    fun `a parameters block opened on the line after its annotation is patched line for line`() {
        val shaders = Spc().compile("@parameters\n{\n    mat4 a;\n}\n@vertex {}\n@fragment {}", "a.shader").getOrThrow()

        // The @parameters line becomes empty and the block's lines keep their places, so later
        // line numbers in the stage match the source.
        assertEquals(
            listOf("", "layout(push_constant) uniform LandedorParameters { float _strip_preventer_;", "\tmat4 a;", "} parameters;"),
            shaders.vertexCode.lines().take(4)
        )
    }

    @Test
    fun `fails with a message`() {
        fun error(code: String) = Spc().compile(code, "a.shader").exceptionOrNull()!!.message

        assertEquals("a.shader:2:4: expected OpeningBracket or Annotation or end of input but found '}'", error("@vertex {\n } }"))
        assertEquals("a.shader:2:7: expected Label but found ';'", error("@parameters {\n mat4 ; }"))
        // Structure errors carry no position: a missing @fragment and a doubled @vertex are both
        // rejected.
        assertEquals("shader must contain a single @fragment block", error("@vertex {} @parameters {}"))
        assertEquals("shader must contain a single @vertex block", error("@vertex {} @vertex {} @fragment {}"))
        assertEquals("Unrecognized annotation @geometry", error("@geometry {}"))
    }
}
