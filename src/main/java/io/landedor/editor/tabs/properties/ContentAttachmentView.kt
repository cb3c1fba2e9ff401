/*
 * Draws one content attachment property as a row with a read-only tag, a detach button and the
 * property name. The field only changes when something is dropped onto the tag or the button is
 * pressed, and both go through propertyActions. The target type comes from the property type's
 * first type argument, and it decides what kind of dragged item the tag accepts.
 */
package io.landedor.editor.tabs.properties

import imgui.ImGui
import imgui.flag.ImGuiInputTextFlags
import imgui.type.ImString
import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.scene.Component
import io.landedor.core.contents.scene.Node
import io.landedor.core.filesystem.File
import io.landedor.editor.actions.ContentActions
import io.landedor.editor.actions.PropertyActions
import io.landedor.ui.drop
import kotlin.reflect.KType
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.typeOf

class ContentAttachmentView(private val propertyActions: PropertyActions, private val contentActions: ContentActions) {

	fun show(content: Content, name: String, type: KType, get: () -> MutableContentAttachment<Content>) {
		val attachment = get()
		// A property type with a single argument T gives T here. With no arguments the type is
		// null, the tag shows "null", and no drop is accepted.
		val attachmentType = type.typeArgumentFrom()
		showAttachmentInput(content, name, attachment, attachmentType)
		ImGui.sameLine(0f, TAG_SPACING)
		showDetachButton(content, name, attachment)
		ImGui.sameLine(0f, NAME_SPACING)
		ImGui.text(name)
	}

	private fun showAttachmentInput(content: Content, name: String, attachment: MutableContentAttachment<Content>, attachmentType: KType?) {
		val tag = attachment.attachmentTag(attachmentType)
		// The input is narrowed so that it, the spacing and the square button fit in the item
		// width. With an item width of 200, the input gets 200 - 4 - 19 = 177.
		ImGui.setNextItemWidth(ImGui.calcItemWidth() - TAG_SPACING - BUTTON_SIZE)
		// read-only input
		ImGui.inputText("##${content.id}.$name", ImString(tag), ImGuiInputTextFlags.ReadOnly)
		drop {
			if (attachmentType != null) {
				// Component targets come from a dragged Node, using that node's component of the
				// type. Other types accept dropped Files, converted through contentActions, or
				// dropped content of the type itself.
				if (attachmentType.isSubtypeOf(typeOf<Component>())) {
					accept(typeOf<Node>()) { target -> attachComponent(content, name, attachment, target, attachmentType) }
				} else {
					accept(typeOf<File>()) { targets -> attach(content, name, attachment, targets.mapNotNull(contentActions::contentFromFile)) }
					accept(attachmentType) { target -> attach(content, name, attachment, target) }
				}
			}
		}
	}

	private fun showDetachButton(content: Content, name: String, attachment: MutableContentAttachment<Content>) {
		// The ## suffix keeps the visible label as "-" while the content id and property name keep
		// the widget id apart from other rows.
		if (ImGui.button("-##${content.id}.$name", BUTTON_SIZE, BUTTON_SIZE)) {
			propertyActions.clearAttachment(content, name, attachment)
		}
	}

	private fun attachComponent(content: Content, name: String, attachment: MutableContentAttachment<Content>, target: List<Node>, type: KType) {
		// Only the first dragged node is used, and nothing is set when it has no component of the
		// type.
		target.firstOrNull()?.componentOrNull(type)?.let { toAttach -> propertyActions.setAttachment(content, name, attachment, toAttach) }
	}

	/**
	 * When several files convert, only the first converted one is attached.
	 */
	private fun attach(content: Content, name: String, attachment: MutableContentAttachment<Content>, target: List<Content>) {
		target.firstOrNull()?.let { toAttach -> propertyActions.setAttachment(content, name, attachment, toAttach) }
	}

	private fun KType.typeArgumentFrom() = this.arguments.firstOrNull()?.type

	private fun MutableContentAttachment<Content>.attachmentTag(attachmentType: KType?): String {
		val nameTag = this.getOrNull()?.name ?: "none"
		// Only the text after the last dot is kept, so a qualified type name shows as its simple
		// name.
		val typeTag = attachmentType.toString().split(".").last()
		return "$nameTag ($typeTag)"
	}

	companion object {
		private const val NAME_SPACING = 5F
		private const val TAG_SPACING = 4F
		private const val BUTTON_SIZE = 19F
	}
}
