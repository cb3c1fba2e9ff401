package io.landedor.features.content

import java.nio.file.Path

/**
 * Anything not recognised as a meta, including missing paths, is treated as content.
 */
internal fun typeFor(path: Path): PathType = if (path.isMeta) PathType.Meta else PathType.Content
