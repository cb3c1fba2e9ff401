/*
 * Ties a named callback to a key combination, run either by checkShortcut polled each frame or
 * from the menu item showMenu draws, whose shortcut text joins the keys with "+". The shortcut
 * fires when its last key is pressed, the others are held, and no other single key is down.
 */
package io.landedor.ui

class Action(
    private val name: String,
    private val keys: Array<Key>,
    private val action: () -> Unit,
) {
    /**
     * An empty key array throws here at construction.
     */
    private val lastKey = keys.last()

    private val otherKeys = keys.slice(0 ..< keys.size - 1)

    private val unpressedKeys = fetchUnpressedKeys()

    // Single keys not used by this shortcut; they must stay released for it to fire.
    private fun fetchUnpressedKeys(): List<Key> {
        val singleKeyValues = keys
            .flatMap { key -> listOfNotNull(key.value, key.secondaryValue) }
            .toSet()

        // For Shift+S, both shift codes and S are excluded, so only Left Shift, Right Shift and S
        // may be down.
        return Key.singleKeys.filter { it.value !in singleKeyValues }
    }

    fun checkShortcut() {
        if (isKeyPressed(lastKey) && otherKeys.all { isKeyDown(it) } && unpressedKeys.all { !isKeyDown(it) }) {
            action()
        }
    }

    fun showMenu(
        description: String? = null,
        selected: Boolean = false,
        enabled: Boolean = true,
    ) {
        val formattedDescription = if (description != null) ": $description" else ""

        menuItem(
            label = name + formattedDescription,
            shortcut = showShortcut(),
            selected = selected,
            enabled = enabled,
            contents = action
        )
    }

    private fun showShortcut() = keys.joinToString(separator = "+")
}

fun action(name: String, vararg keys: Key, action: () -> Unit) = Action(name, arrayOf(*keys), action)
