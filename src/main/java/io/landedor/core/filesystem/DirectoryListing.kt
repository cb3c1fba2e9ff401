/*
 * Pairs the file and subdirectory sequences of one listing, destructurable as (files,
 * directories).
 */
package io.landedor.core.filesystem

class DirectoryListing(
    val files: Sequence<File>,
    val directories: Sequence<Directory>,
) {
    operator fun component1(): Sequence<File> = files

    operator fun component2(): Sequence<Directory> = directories
}
