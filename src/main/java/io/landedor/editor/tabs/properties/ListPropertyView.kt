/*
 * Shows a list-typed property of a Content object in the editor, either as an editable list or as
 * a read-only one. `show` checks the property's declared KType to see whether it is mutable. The
 * matching branch reads the list through the reflected getter, then picks per-element callbacks
 * based on the single type argument. It hands the list and those callbacks to ListView. Element
 * types outside the eleven listed in the `when` blocks fall through and draw nothing. Each row
 * label is "[i]##name", so every row gets its own ImGui ID while only the index is shown.
 */
package io.landedor.editor.tabs.properties

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat2
import dev.romainguy.kotlin.math.Mat3
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.Quaternion

import imgui.flag.ImGuiInputTextFlags

import io.landedor.core.contents.Content

import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.typeOf

/**
 * Only picks the callbacks for each element type; laying out the rows and any adding or removing
 * of elements is left to the injected listView.
 */
class ListPropertyView(private val listView: ListView) {
    /**
     * The flags go to every numeric, vector, matrix and string input. The boolean inputs take no
     * flags, so neither the caller's flags nor the ReadOnly bit reach them.
     */
    fun show(content: Content, name: String, listType: KType, get: KProperty.Getter<Any>, flags: Int) {
        // Checks the declared type, not the runtime object. A property declared as `List<Int>`
        // counts as immutable even if it holds an ArrayList at runtime.
        val isMutable = isMutable(listType)
        if (isMutable)
            showMutableList(content, name, listType, get, flags)
        else
            // 0x4000 makes the item inputs read-only
            showImmutableList(content, name, listType, get, flags or ImGuiInputTextFlags.ReadOnly)
    }

    /**
     * The local functions capture content, name, get and flags. Each one reads the list through
     * the getter when it is called, so edits land in the object the property returns.
     */
    private fun showMutableList(content: Content, name: String, listType: KType, get: KProperty.Getter<Any>, flags: Int) {
        // This is null for a star-projected list type, and then no branch of the `when` below
        // matches.
        val argType = listTypeArgument(listType)

        fun showBooleanList() {
            val list: MutableList<Boolean> = content.getAsFrom(get)
            // Arguments after the list are the factory for new elements, the per-row input, and a
            // setter that writes the row result back into the same list at index i.
            listView.showMutable(
                content,
                name,
                list,
                { false },
                { it, i -> inputBoolean(content, "[$i]##$name", it) },
                { it, i -> list[i] = it }
            )
        }

        // The caller's flags are passed through unchanged, unlike the boolean case above.
        fun showIntList() {
            val list: MutableList<Int> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { 0 },
                { it, i -> inputInt(content, "[$i]##$name", it, flags); },
                { it, i -> list[i] = it }
            )
        }

        fun showFloatList() {
            val list: MutableList<Float> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { 0f },
                { it, i -> inputFloat(content, "[$i]##$name", it, flags); },
                { it, i -> list[i] = it }
            )
        }

        fun showStringList() {
            val list: MutableList<String> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { "" },
                { it, i -> inputString(content, "[$i]##$name", it, flags); },
                { it, i -> list[i] = it }
            )
        }

        fun showFloat2List() {
            val list: MutableList<Float2> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { Float2(0f, 0f) },
                { it, i -> inputFloat2(content, "[$i]##$name", it, flags) },
                { it, i -> list[i] = it }
            )
        }

        fun showFloat3List() {
            val list: MutableList<Float3> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { Float3(0f, 0f, 0f) },
                { it, i -> inputFloat3(content, "[$i]##$name", it, flags); },
                { it, i -> list[i] = it }
            )
        }

        fun showFloat4List() {
            val list: MutableList<Float4> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { Float4(0f, 0f, 0f, 0f) },
                { it, i -> inputFloat4(content, "[$i]##$name", it, flags); },
                { it, i -> list[i] = it }
            )
        }

        // A quaternion is edited as a Float4 in x, y, z, w order and rebuilt from that Float4. New
        // elements start as the identity rotation.
        fun showQuaternionList() {
            val list: MutableList<Quaternion> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { Quaternion(0f, 0f, 0f, 1f) },
                { it, i ->
                    val (result, changed) = inputFloat4(
                        content,
                        "[$i]##$name",
                        Float4(it.x, it.y, it.z, it.w),
                        flags
                    )
                    // The input returns a (value, changed) pair. Only the value is converted
                    // back to a Quaternion. The changed flag passes through as it is.
                    Quaternion(result) to changed
                },
                { it, i -> list[i] = it }
            )
        }

        // New matrix elements start as identity, not all zeros, in all three matrix cases.
        fun showMat2List() {
            val list: MutableList<Mat2> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { Mat2.identity() },
                { it, i -> inputMat2(content, "[$i]##$name", it, flags) },
                { it, i -> list[i] = it }
            )
        }

        fun showMat3List() {
            val list: MutableList<Mat3> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list,
                { Mat3.identity() },
                { it, i -> inputMat3(content, "[$i]##$name", it, flags); },
                { it, i -> list[i] = it }
            )
        }

        fun showMat4List() {
            val list: MutableList<Mat4> = content.getAsFrom(get)
            listView.showMutable(
                content,
                name,
                list, { Mat4.identity() },
                { it, i -> inputMat4(content, "[$i]##$name", it, flags) },
                { it, i -> list[i] = it }
            )
        }

        // The match uses exact KType equality, so nullability counts. A `MutableList<Int?>` has
        // argument `Int?`, which is not equal to `typeOf<Int>()`, so that list is not drawn.
        when (argType) {
            typeOf<Boolean>() -> {
                showBooleanList()
            }
            typeOf<Int>() -> {
                showIntList()
            }
            typeOf<Float>() -> {
                showFloatList()
            }
            typeOf<String>() -> {
                showStringList()
            }
            typeOf<Float2>() -> {
                showFloat2List()
            }
            typeOf<Float3>() -> {
                showFloat3List()
            }
            typeOf<Float4>() -> {
                showFloat4List()
            }
            typeOf<Quaternion>() -> {
                showQuaternionList()
            }
            typeOf<Mat2>() -> {
                showMat2List()
            }
            typeOf<Mat3>() -> {
                showMat3List()
            }
            typeOf<Mat4>() -> {
                showMat4List()
            }
        }
    }

    /**
     * Unlike the mutable path, no Content, no default-element factory and no write-back setter are
     * passed. The row lambda takes (index, element), the reverse of the mutable path's (element,
     * index).
     */
    private fun showImmutableList(content: Content, name: String, type: KType, get: KProperty.Getter<Any>, flags: Int) {
        val argType = listTypeArgument(type)

        // The list is only read here. The ReadOnly bit arrives already OR-ed into flags by `show`.
        fun showBooleanList() {
            val list: List<Boolean> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputBoolean(content, "[$i]##$name", it) }
        }

        fun showIntList() {
            val list: List<Int> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputInt(content, "[$i]##$name", it, flags); }
        }

        fun showFloatList() {
            val list: List<Float> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputFloat(content, "[$i]##$name", it, flags); }
        }

        fun showStringList() {
            val list: List<String> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputString(content, "[$i]##$name", it, flags); }
        }

        fun showFloat2List() {
            val list: List<Float2> = content.getAsFrom(get)
            listView.showImmutable(
                name,
                list
            ) { i, it -> inputFloat2(content, "[$i]##$name", it, flags) }
        }

        fun showFloat3List() {
            val list: List<Float3> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputFloat3(content, "[$i]##$name", it, flags); }
        }

        fun showFloat4List() {
            val list: List<Float4> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputFloat4(content, "[$i]##$name", it, flags); }
        }

        // The quaternion is shown as a Float4 in x, y, z, w order. The input's result is never
        // turned back into a Quaternion because nothing is written back.
        fun showQuaternionList() {
            val list: List<Quaternion> = content.getAsFrom(get)
            listView.showImmutable(
                name,
                list
            ) { i, it -> inputFloat4(content, "[$i]##$name", Float4(it.x, it.y, it.z, it.w), flags) }
        }

        fun showMat2List() {
            val list: List<Mat2> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputMat2(content, "[$i]##$name", it, flags) }
        }

        fun showMat3List() {
            val list: List<Mat3> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputMat3(content, "[$i]##$name", it, flags); }
        }

        fun showMat4List() {
            val list: List<Mat4> = content.getAsFrom(get)
            listView.showImmutable(name, list) { i, it -> inputMat4(content, "[$i]##$name", it, flags) }
        }

        // This dispatch mirrors the mutable one. A new element type has to be added to both `when`
        // blocks and to both sets of local functions.
        when (argType) {
            typeOf<Boolean>() -> {
                showBooleanList()
            }
            typeOf<Int>() -> {
                showIntList()
            }
            typeOf<Float>() -> {
                showFloatList()
            }
            typeOf<String>() -> {
                showStringList()
            }
            typeOf<Float2>() -> {
                showFloat2List()
            }
            typeOf<Float3>() -> {
                showFloat3List()
            }
            typeOf<Float4>() -> {
                showFloat4List()
            }
            typeOf<Quaternion>() -> {
                showQuaternionList()
            }
            typeOf<Mat2>() -> {
                showMat2List()
            }
            typeOf<Mat3>() -> {
                showMat3List()
            }
            typeOf<Mat4>() -> {
                showMat4List()
            }
        }
    }

    /**
     * The star projection makes any element type match. For example, `MutableList<Float3>` is a
     * subtype of `MutableList<*>`, while a read-only `List<Float3>` is not.
     */
    private fun isMutable(listType: KType): Boolean = listType.isSubtypeOf(typeOf<MutableList<*>>())

    /**
     * Takes the first type argument, which for List and MutableList is the element type. `first()`
     * throws if the KType has no arguments, so callers must only pass parameterized types.
     */
    private fun listTypeArgument(type: KType) = type.arguments.first().type
}

/**
 * Calls the getter with this Content as the receiver. The cast to T is unchecked because of
 * erasure, so a wrong element type is not caught here. It only fails later, where an element is
 * used as the expected type.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Content.getAsFrom(get: KProperty.Getter<Any>): T = get.call(this) as T
