/*
 * Tests Configurations over a temporary project: load writes the default only when no file exists,
 * later loads read the file whatever default is passed, save overwrites it, and classes without
 * @Configuration are refused.
 */
package io.landedor.core.configuration

import io.landedor.core.Project
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Test
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ConfigurationsTest {
    /**
     * The annotation's name becomes the file name, so load writes configuration/editor.test.cfg
     * under the project root.
     */
    @Configuration("editor.test")
    @Serializable
    data class TestConfiguration(val size: Int, val names: List<String> = listOf())

    @Serializable
    data class Unnamed(val size: Int)

    private val root = createTempDirectory("landedor")
    private val configurations = Configurations(Project(root))

    @Test
    fun `load writes the default when the file is missing, then reads what was saved`() {
        assertEquals(TestConfiguration(3), configurations.load { TestConfiguration(3) })
        assertTrue(root.resolve("configuration/editor.test.cfg").exists())
        /**
         * The default 4 is ignored because the file written by the first load already holds 3.
         */
        assertEquals(TestConfiguration(3), configurations.load { TestConfiguration(4) })

        configurations.save(TestConfiguration(5, listOf("a")))
        assertEquals(TestConfiguration(5, listOf("a")), configurations.load { TestConfiguration(4) })
    }

    @Test
    fun `a class without Configuration is refused`() {
        assertFailsWith<IllegalArgumentException> { configurations.load { Unnamed(1) } }
    }
}
