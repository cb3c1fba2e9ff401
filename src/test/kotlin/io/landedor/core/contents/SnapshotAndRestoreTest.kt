/*
 * Checks that a snapshot string, decoded into a Content through the polymorphic serializer and
 * given to restore and then onRestore, undoes a rename and child changes and relinks the child's
 * parent.
 */
package io.landedor.core.contents

import io.landedor.core.contents.scene.node
import io.landedor.core.textEncoder
import io.landedor.features.content.ContentProject
import kotlinx.serialization.PolymorphicSerializer
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class SnapshotAndRestoreTest {

    @Test
    fun `restore brings a content back to its snapshot`() {
        ContentProject().use { p ->
            val root = p.content.create("root") { node() }
            val child = p.content.create("child") { node() }
            root.attach(child)
            val snapshot = root.snapshot()

            // Three changes after the snapshot, a rename, a removed child and an added one, all of
            // which restore must revert.
            root.name = "renamed"
            root.detach(child)
            root.attach(p.content.create("other") { node() })
            root.restore(textEncoder().decodeFromString(PolymorphicSerializer(Content::class), snapshot))
            root.onRestore()

            assertEquals("root", root.name)
            assertEquals(listOf(child), root.children.toList())
            assertSame(root, child.parent)
        }
    }
}
