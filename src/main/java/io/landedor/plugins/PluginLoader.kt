/*
 * Callback that receives a whole category of plugins during initialisation.
 */
package io.landedor.plugins

interface PluginLoader {

    fun load(plugins: List<Plugin>)

}
