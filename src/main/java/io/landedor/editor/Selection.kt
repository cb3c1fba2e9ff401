package io.landedor.editor

/**
 * The elements selected in a tab, in the order they were selected. Every element drawn in a frame
 * is marked; clearUnmarked then drops the selected ones that were not drawn, such as deleted nodes.
 */
class Selection<T> {
    private val selected = mutableListOf<T>()
    private val marked = mutableSetOf<T>()

    fun get(): List<T> = selected.toList()

    fun isEmpty() = selected.isEmpty()

    fun isSelected(element: T) = element in selected

    fun select(element: T) {
        selected.clear()
        selected.add(element)
    }

    fun toggle(element: T) {
        if (!selected.remove(element)) selected.add(element)
    }

    fun mark(element: T) {
        marked.add(element)
    }

    fun clear() {
        selected.clear()
    }

    fun clearUnmarked() {
        selected.retainAll(marked)
        marked.clear()
    }
}
