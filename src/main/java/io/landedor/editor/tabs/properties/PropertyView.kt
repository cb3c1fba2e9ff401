/*
 * Draws an editor row for one reflected property of a Content object, choosing the widget from the
 * property's declared return type. Scalar, vector, quaternion and matrix types go to
 * ValuePropertyEditor with a getter lambda and a setter lambda, both of which work through
 * reflection. Lists and content attachments go to their own views, which are built once in the
 * constructor. Whether the property has a setter decides both the read-only flag and whether edits
 * are written back.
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
import io.landedor.core.contents.attachments.ContentAttachment
import io.landedor.core.contents.attachments.ContentAttachmentList
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.editor.actions.ContentActions
import io.landedor.editor.actions.PropertyActions

import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.typeOf
import kotlin.reflect.jvm.isAccessible

internal class PropertyView(
        propertyActions: PropertyActions,
        contentActions: ContentActions,
        private val valuePropertyEditor: ValuePropertyEditor) {

    companion object {
        /**
         * Base flags for every input row; show adds the read-only bit on top of these for
         * properties without a setter.
         */
        const val INPUT_FLAGS: Int = 16
    }

    /**
     * A single ListView instance is shared by the list property view and the attachment list view.
     */
    private val listView: ListView = ListView(propertyActions)
    private val listPropertyView = ListPropertyView(listView)
    private val contentAttachmentView = ContentAttachmentView(propertyActions, contentActions)
    private val contentAttachmentListView = ContentAttachmentListView(propertyActions, contentActions, listView)

    @Suppress("UNCHECKED_CAST", "RemoveExplicitTypeArguments")
    fun show(content: Content, property: KProperty<*>) {
        // The safe cast yields null for a val property, and that null flows into the setter below,
        // so setValue drops any edit made to it.
        val mutableProperty = property as? KMutableProperty<*>
        // properties without a setter are shown read-only (16384)
        val flags: Int = INPUT_FLAGS or (if (mutableProperty != null) 0 else ImGuiInputTextFlags.ReadOnly)
        val getter = property.getter
        val setter: KMutableProperty.Setter<*>? = mutableProperty?.setter
        // Matching uses exact KType equality, so a nullable type such as Int? matches none of the
        // typeOf branches, and a property whose type matches no branch draws nothing.
        val type = property.returnType
        when {
            // Boolean rows take no flags, so a val still shows a toggle, but with a null setter
            // the new value is discarded by setValue.
            type == typeOf<Boolean>() -> valuePropertyEditor
                    .showBoolean(content, property.name, { getValue<Boolean>(content, getter) }, { setValue(content, setter, it) })
            // Int and Float read the value as Number and then convert it, so the row always
            // receives the primitive type it edits.
            type == typeOf<Int>() -> valuePropertyEditor
                    .showInt(content, property.name, flags, { getValue<Number>(content, getter).toInt() }, { setValue(content, setter, it) })
            type == typeOf<Float>() -> valuePropertyEditor
                    .showFloat(content, property.name, flags, { getValue<Number>(content, getter).toFloat() }, { setValue(content, setter, it) })
            type == typeOf<String>() -> valuePropertyEditor
                    .showString(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            type == typeOf<Float2>() -> valuePropertyEditor
                    .showFloat2(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            type == typeOf<Float3>() -> valuePropertyEditor
                    .showFloat3(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            type == typeOf<Float4>() -> valuePropertyEditor
                    .showFloat4(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            type == typeOf<Quaternion>() -> valuePropertyEditor
                    .showQuaternion(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            type == typeOf<Mat2>() -> valuePropertyEditor
                    .showMat2(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            type == typeOf<Mat3>() -> valuePropertyEditor
                    .showMat3(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            type == typeOf<Mat4>() -> valuePropertyEditor
                    .showMat4(content, property.name, flags, { getValue(content, getter) }, { setValue(content, setter, it) })
            // Classifier checks come after the exact-type branches and ignore type arguments, so
            // any List type lands here; the full KType and the raw getter are passed on instead of
            // a getter lambda.
            type.classifier == List::class -> listPropertyView
                    .show(content, property.name, type, getter as KProperty.Getter<Any>, INPUT_FLAGS)
            type.classifier == MutableContentAttachment::class -> contentAttachmentView
                    .show(content, property.name, type) { getter.call(content) as MutableContentAttachment<Content> }
            // The read-only attachment interfaces are handled by the same views as their mutable
            // counterparts.
            type.classifier == ContentAttachment::class -> contentAttachmentView
                    .show(content, property.name, type) { getter.call(content) as MutableContentAttachment<Content> }
            type.classifier == MutableContentAttachmentList::class -> contentAttachmentListView
                    .show(content, property.name, type) { getter.call(content) as MutableContentAttachmentList<Content> }
            type.classifier == ContentAttachmentList::class -> contentAttachmentListView
                    .show(content, property.name, type) { getter.call(content) as MutableContentAttachmentList<Content> }
        }
    }

    /**
     * The unchecked cast widens the setter so that call accepts the value; with a null setter the
     * safe call does nothing.
     */
    private fun <T> setValue(content: Content, setter: KMutableProperty.Setter<*>?, value: T) {
        @Suppress("UNCHECKED_CAST")
        (setter as KMutableProperty.Setter<Any?>?)?.call(content, value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> getValue(content: Content, getter: KProperty.Getter<*>): T {
        getter.isAccessible = true
        return getter.call(content) as T
    }
}
