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
