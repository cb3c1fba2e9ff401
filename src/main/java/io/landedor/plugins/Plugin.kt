/*
 * Groups loaded classes by requested interface, keeping for each interface only the subtypes that
 * are not abstract, not interfaces and not companion objects. The grouping is computed once when a
 * Plugin is constructed. instantiate and implementationsFor read from it, and show prints it.
 * Engine classes are wrapped the same way after a Reflections scan of the running class path.
 */
package io.landedor.plugins

import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.isSuperclassOf
import org.reflections.Reflections
import org.reflections.scanners.Scanners

class Plugin(
    val name: String,
    classes: Sequence<KClass<*>>,
    interfaces: List<KClass<*>>
) {
    /**
     * The keys are exactly the requested interfaces. An interface with no matching class maps to
     * an empty list.
     */
    private val implementations: Map<KClass<*>, List<KClass<*>>> =
        this.getImplementations(classes, interfaces)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> instantiate(klass: KClass<T>): List<T> {
        // A type that was not requested gives an empty list. createInstance needs a constructor
        // whose parameters are all optional and throws otherwise, so one such class fails the
        // whole call.
        return this.implementations[klass]?.map {
            println("Will create instance of: ${it.simpleName}")
            (it as KClass<T>).createInstance()
        } ?: emptyList()
    }

    fun <T : Any> implementationsFor(klass: KClass<T>): List<KClass<*>> {
        return this.implementations[klass] ?: emptyList()
    }

    fun show() {
        println("Plugin: ${this.name}")
        println("   Implementations:")
        this.implementations.forEach {
            val interfaceName = it.key.simpleName
            // Each class prints as its simple name plus the identity hash of its Class object,
            // which helps tell apart same-named classes from different loaders.
            val implementationNames = "[${it.value.joinToString(",") { it.java.simpleName + "(" + it.java.hashCode().toString() + ")" }}]"
            println("       $interfaceName -> $implementationNames")
        }
    }

    /**
     * The incoming sequence may be lazy and single-pass, so it is read into a list once and every
     * interface filters that same list.
     */
    private fun getImplementations(
        classes: Sequence<KClass<*>>,
        interfaces: List<KClass<*>>
    ): Map<KClass<*>, List<KClass<*>>> =
        classes.toList().let { allClasses ->
            interfaces.associateWith {
                allClasses.implementors(it)
            }
        }

    private fun List<KClass<*>>.implementors(requested: KClass<*>): List<KClass<*>> {
        return this
            .filter { it.implementsType(requested) }
            .filter { it.isInstantiable() }
    }

    private fun KClass<*>.implementsType(requested: KClass<*>): Boolean {
        // A class counts as a subtype of itself, so a concrete class used as the requested type
        // matches too.
        return requested.isSuperclassOf(this)
    }

    private fun KClass<*>.isInstantiable(): Boolean {
        // Companion objects are excluded explicitly because they are not abstract and would
        // otherwise match an interface they implement.
        return !this.isAbstract && !this.isCompanion && !this.java.isInterface
    }
}

/**
 * Wraps classes already on the running class path as a plugin named Landedor, loading them through
 * the thread's context class loader.
 */
fun loadEngineAsPlugin(interfaces: List<KClass<*>>): Plugin {
    val classLoader = Thread.currentThread().contextClassLoader
    val classes = loadEngineClasses(interfaces, classLoader)
    return Plugin(
        name = "Landedor",
        classes = classes,
        interfaces = interfaces,
    )
}

/**
 * Plugin re-filters these results per interface, so each class is kept only under the interfaces
 * it actually extends.
 */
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
