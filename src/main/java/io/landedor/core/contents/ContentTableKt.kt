@file:JvmName("ContentTableKt")

package io.landedor.core.contents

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
