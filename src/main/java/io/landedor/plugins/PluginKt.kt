package io.landedor.plugins

import kotlin.reflect.KClass
import org.reflections.Reflections
import org.reflections.scanners.Scanners

fun loadEngineAsPlugin(interfaces: List<KClass<*>>): Plugin {
    val classLoader = Thread.currentThread().contextClassLoader
    val classes = loadEngineClasses(interfaces, classLoader)
    return Plugin(
        name = "Landedor",
        classes = classes,
        interfaces = interfaces,
    )
}

private fun loadEngineClasses(
    interfaces: List<KClass<*>>,
    classLoader: ClassLoader
): Sequence<KClass<*>> {
    // Only types under the "io.landedor" prefix are scanned. Reflections returns class names, which
    // are then loaded through the context class loader.
    return Reflections("io.landedor")
        .get(Scanners.SubTypes.of(*interfaces.map { it.java }.toTypedArray()))
        .asSequence()
        .map { classLoader.loadClass(it) }
        .map { it.kotlin }
}
