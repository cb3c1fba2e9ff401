/*
 * Checks that the processors write one serializers module for a file holding Content classes,
 * registering Ball and its subclass Rope while leaving out the plain Note and the file Plain.kt.
 */
package io.landedor.codegen

import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class SerializersModuleProcessorTest {

    @Test
    fun writesAModuleForTheFileOfEachContentClass() {
        val generated = processSources(mapOf(
            "io/landedor/core/contents/Content.kt" to "package io.landedor.core.contents\ninterface Content",
            "game/items/Ball.kt" to """
                package game.items
                import io.landedor.core.contents.Content
                open class Ball : Content
                class Rope : Ball()
                class Note
            """.trimIndent(),
            "game/items/Plain.kt" to "package game.items\nclass Plain",
        ))

        assertEquals(setOf("game/BallGeneratedSerializersModule.kt"), generated.keys)
        val module = generated.getValue("game/BallGeneratedSerializersModule.kt")
        assertContains(module, "class BallGeneratedSerializersModule : ContentSerializersModule")
        // The newline after the call pins Ball's entry to end there, with nothing more on its
        // line.
        assertContains(module, "subclass(game.items.Ball::class)\n")
        assertContains(module, "subclass(game.items.Rope::class)")
        assertFalse("Note" in module)
    }
}
