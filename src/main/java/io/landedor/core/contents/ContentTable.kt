package io.landedor.core.contents

import kotlinx.serialization.Serializable

/**
 * A ContentTable is a way for you to store a list of found contents, usually you would want to use
 * this to save to disk in order to load later, this structure allows you to store the
 * hierachy while being able to scan quickly for the contents that you are looking for without having
 * to traverse the hierachy all over again.
 *
 * This structure would only be able to saved to disk if you have registered any external Content, so
 * ensure that you registered them in the [ContentSerializersModule]
 */
@Serializable
public class ContentTable(
    public val contents: List<Content>,
    public val rootContent: Content = contents.first(),
)

/**
 * Collects this content together with all the contents nested inside its child attachments, note
 * that this function is recursive, meaning that it will find the contents that are nested inside contents recursively.
 */
public fun Content.toTable(): ContentTable {
    // This content goes first, so the table's default root is this content.
    val allContents = listOf(this).plus(allChildAttachments())
    return ContentTable(contents = allContents)
}

public fun Content.allChildAttachments(): List<Content> = childAttachments().let {
    // Direct children come before deeper ones. For example, A with children B and C, where B holds
    // D, gives [B, C, D].
    it + it.flatMap { child -> child.allChildAttachments() }
}
