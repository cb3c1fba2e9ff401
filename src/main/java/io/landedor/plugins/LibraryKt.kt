package io.landedor.plugins

import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Paths

fun createClassLoader(jarPath: String): URLClassLoader {
    val jarFile: File = Paths.get(jarPath).toFile()
    val jarUrl = jarFile.toURI().toURL()
    val urls = arrayOf(URL("jar", "", "${jarUrl}!/"))

    return URLClassLoader.newInstance(urls, Plugin::class.java.classLoader)
}
