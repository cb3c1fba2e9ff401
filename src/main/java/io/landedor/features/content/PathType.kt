package io.landedor.features.content

/**
 * A path of the content folder names either content or the meta beside it.
 */
enum class PathType { Content, Meta }
