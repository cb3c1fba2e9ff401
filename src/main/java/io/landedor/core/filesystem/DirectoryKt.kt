package io.landedor.core.filesystem

import java.nio.file.Path

/**
 * Only stores the path; it need not exist.
 */
fun dir(path: Path): Directory = Directory(path)
