/*
 * Collects plugins from the jars in the project's build libs directory and adds the engine's own
 * classes as one more plugin. This is done twice, once for content interfaces and once for system
 * interfaces. Construction loads both lists. initContent and initSystems then print each plugin
 * and pass the full list to every loader of that category.
 */
package io.landedor.plugins

import io.landedor.core.Project
import io.landedor.core.filesystem.dir
import io.landedor.core.systems.LandedorSystem
import kotlin.reflect.KClass

class PluginService(
    private val project: Project,
    private val contentLoaders: List<PluginLoader>,
    private val contentInterfaces: List<KClass<*>>,
    private val systemLoaders: List<PluginLoader>,
    private val systemInterfaces: List<KClass<LandedorSystem>>,
) {
    /**
     * Both lists are assigned by reloadPlugins, which init calls, so they are set before any
     * public method runs.
     */
    private lateinit var contentPlugins: List<Plugin>
    private lateinit var systemPlugins: List<Plugin>

    init {
        this.reloadPlugins()
    }

    /**
     * Both categories share one set of Library objects. Loaders see the new lists only on the next
     * initContent or initSystems call.
     */
    fun reloadPlugins() {
        val libraries = this.loadLibraries()
        this.contentPlugins = this.loadPlugins(
            interfaces = this.contentInterfaces,
            libraries = libraries
        )
        this.systemPlugins = this.loadPlugins(
            interfaces = this.systemInterfaces,
            libraries = libraries
        )
    }

    fun initContent() {
        this.initPlugins(
            plugins = this.contentPlugins,
            loaders = this.contentLoaders
        )
    }

    fun initSystems() {
        this.initPlugins(
            plugins = this.systemPlugins,
            loaders = this.systemLoaders
        )
    }

    /**
     * Project jar plugins come first and the engine plugin last, e.g. two jars give three plugins.
     */
    private fun loadPlugins(
        interfaces: List<KClass<*>>,
        libraries: List<Library>
    ): List<Plugin> = (this.pluginsFromProject(
        interfaces = interfaces,
        libraries = libraries
    ) + loadEngineAsPlugin(interfaces = interfaces)).toList()

    private fun initPlugins(plugins: List<Plugin>, loaders: List<PluginLoader>) {
        plugins.forEach { it.show() }
        loaders.forEach { it.load(plugins) }
    }

    private fun pluginsFromProject(
        interfaces: List<KClass<*>>,
        libraries: List<Library>
    ): List<Plugin> =
        libraries.map { it.loadPlugin(interfaces) }

    private fun loadLibraries(): List<Library> {
        // A missing directory yields no libraries instead of an error. Only files with the
        // extension jar become libraries.
        return dir(this.project.buildLibs).let {
            if (it.exists) it.open { files }
            else emptySequence()
        }
            .filter { it.extension == "jar" }
            .map { Library(it.path) }
            .toList()
    }
}
