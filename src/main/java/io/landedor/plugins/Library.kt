/*
 * Opens one jar file and builds a class loader that reads from it. It then loads every
 * non-directory entry whose name ends in .class as a Kotlin class and hands these classes to
 * Plugin, which sorts them by the requested interfaces. The jar and its loader are created once in
 * the constructor and reused on every loadPlugin call.
 */
package io.landedor.plugins

import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Path
import java.nio.file.Paths
import java.util.jar.JarEntry
import java.util.jar.JarFile
import kotlin.reflect.KClass

class Library(path: Path) {

    private val jar = JarFile(path.toString())
    /**
     * The plugin class loader's parent is the loader that loaded Plugin. Standard parent-first
     * lookup then resolves shared interface types to the same classes the host uses.
     */
    private val classLoader = createClassLoader(path.toString())
    private val classExtension = ".class"

    fun loadPlugin(interfaces: List<KClass<*>>): Plugin {
        val classes = this.loadClasses(this.jar, this.classLoader)
        return Plugin(this.jar.name, classes, interfaces)
    }

    private fun loadClasses(jarFile: JarFile, classLoader: ClassLoader): Sequence<KClass<*>> {
        println("jar: ${jarFile.name}")
        // The sequence is lazy, so classes are only loaded, and load errors only thrown, when
        // Plugin turns it into a list.
        return jarFile.entries().asSequence()
            .filter { !it.isDirectory }
            .filter { it.name.endsWith(this.classExtension) }
            .map { it.classNameFrom() }
            .map { classLoader.loadClass(it) }
            .map { it.kotlin }
    }

    private fun JarEntry.classNameFrom(): String {
        // Strips the .class suffix and turns path separators into dots, e.g. a/b/C.class becomes
        // a.b.C.
        return this.name.substring(0, this.name.length - classExtension.length)
            .replace('/', '.')
    }

}

fun createClassLoader(jarPath: String): URLClassLoader {
    val jarFile: File = Paths.get(jarPath).toFile()
    val jarUrl = jarFile.toURI().toURL()
    // Builds a jar: URL ending in !/, which points at the root of the jar.
    val urls = arrayOf(URL("jar", "", "${jarUrl}!/"))

    return URLClassLoader.newInstance(urls, Plugin::class.java.classLoader)
}
