package io.landedor.core.filesystem

import java.nio.file.Path

/**
 * Only stores the path; it need not exist.
 */
fun file(path: Path): File = File(path)
