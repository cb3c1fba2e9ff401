package io.landedor.core.filesystem

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * The attributes of path, or null when nothing is there.
 */
fun metadataFrom(path: Path): BasicFileAttributes? = try {
    Files.readAttributes(path, BasicFileAttributes::class.java)
} catch (error: IOException) {
    null
}

/**
 * The name of each element of the path, e.g. "a/b/c.png" gives ["a", "b", "c.png"].
 */
fun Path.getSegments(): List<String> = map(Path::toString)

/**
 * A Directory or a File for what is at this path, or null when it is neither.
 */
fun Path.dirOrFile(): FilePrimitive? {
    val metadata = metadataFrom(this) ?: return null
    return when {
        metadata.isDirectory -> dir(this)
        metadata.isRegularFile -> file(this)
        else -> null
    }
}

fun Path.dir(): Directory = dir(this)

fun Path.file(): File = file(this)
