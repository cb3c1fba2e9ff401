/*
 * Wraps a path as a directory, offering existence and timestamp checks, creation, recursive
 * deletion and listings. open reads the immediate entries into a DirectoryListing split into
 * regular files and subdirectories. The two walks go through open at each level to visit the whole
 * tree.
 */
package io.landedor.core.filesystem

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

class Directory(override val path: Path) : FilePrimitive {

    /**
     * False both when metadataFrom yields nothing and when the path is something other than a
     * directory.
     */
    override val exists: Boolean
        get() = metadataFrom(path)?.isDirectory ?: false

    override val lastModified: Long
        get() = metadataFrom(path)?.lastModifiedTime()?.toMillis() ?: 0L

    fun create() {
        Files.createDirectories(path)
    }

    override fun delete() {
        // reverse order removes children before their parents
        Files.walk(path).use { paths ->
            paths.sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach { it.delete() }
        }
    }

    /**
     * The entry list is read eagerly and its stream closed before action runs; the listing's
     * sequences then filter those paths lazily, calling metadataFrom again on every pass.
     */
    fun <T> open(action: DirectoryListing.() -> T): T {
        val listing = createListing(Files.list(path).use { it.toList() })
        return action(listing)
    }

    fun getDirOrFile(fileName: String): FilePrimitive? {
        val path = path.resolve(fileName)
        return path.dirOrFile()
    }

    /**
     * Passes files and subdirectories to action before descending, so a child directory is seen
     * before its own contents.
     */
    fun walkPreOrder(action: (FilePrimitive) -> Unit) {
        action(this)
        val (files, directories) = open { this }
        files.forEach(action)
        directories.forEach(action)
        directories.forEach { it.walkPreOrder(action) }
    }

    /**
     * Children are always passed to action before their parent, with this directory last.
     */
    fun walkPostOrder(action: (FilePrimitive) -> Unit) {
        val (files, directories) = open { this }
        directories.forEach { it.walkPostOrder(action) }
        files.forEach(action)
        directories.forEach(action)
        action(this)
    }

    /**
     * Path.startsWith compares whole name elements, so "/a/bc" is not under "/a/b", and a
     * directory counts as its own ancestor.
     */
    fun isAncestorOf(directory: Directory): Boolean {
        return directory.path.startsWith(path)
    }

    override fun equals(other: Any?) = other is Directory && path == other.path

    override fun hashCode(): Int = path.hashCode()

    private fun createListing(list: List<Path>) = DirectoryListing(
        files = list.asSequence()
            .filter { metadataFrom(it)?.isRegularFile ?: false }
            .map { file(it) },
        directories = list.asSequence()
            .filter { metadataFrom(it)?.isDirectory ?: false }
            .map { dir(it) }
    )

}

fun dir(path: Path): Directory = Directory(path)
