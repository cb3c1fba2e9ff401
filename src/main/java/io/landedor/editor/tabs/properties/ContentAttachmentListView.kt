package io.landedor.editor.tabs.properties

import imgui.ImGui
import imgui.flag.ImGuiInputTextFlags
import imgui.type.ImString
import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.EngineContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.filesystem.File
import io.landedor.editor.actions.ContentActions
import io.landedor.editor.actions.PropertyActions
import io.landedor.ui.drop
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ContentAttachmentListView(propertyActions: PropertyActions, private val contentActions: ContentActions, private val listView: ListView) {

	fun show(content: Content, name: String, type: KType, get: () -> MutableContentAttachmentList<Content>) {
		val attachmentList = get()
		val attachmentType = type.typeArgumentFrom()

		// Set when the list view adds an element, so the added last slot can be cleared afterwards.
		var newElementAddedHack = false

		// The list view shows the slots, so that an empty one is drawn, moved and removed without
		// being read. The add callback hands back a slot holding the owning content as a placeholder
		// and raises the flag.
		listView.showMutable(
			content,
			name,
			attachmentList.list,
			{
				newElementAddedHack = true
				EngineContentAttachment<Content>().apply { set(content) }
			},
			{ element, _ -> itemGui(content, name, element, attachmentType) },
			{ toAttach, it -> attachmentList.list[it] = toAttach }
		)

		// Clearing the last slot leaves the new entry empty rather than pointing at its owner.
		// This assumes the added element lands at the end.
		if (newElementAddedHack) {
			attachmentList.clearElement(attachmentList.size - 1)
		}
	}

	/**
	 * Draws the slot the list view hands in, which stays the row's own when an earlier row is
	 * removed in the same frame.
	 */
	private fun itemGui(
		content: Content,
		name: String,
		element: MutableContentAttachment<Content>,
		attachmentType: KType?
	): Pair<MutableContentAttachment<Content>, Boolean> {
		val tag = element.attachmentTag(attachmentType)
		// Leaves room for the spacing and button on the same line, so 23 less than the item width.
		ImGui.setNextItemWidth(ImGui.calcItemWidth() - TAG_SPACING - BUTTON_SIZE)
		// read-only input
		ImGui.inputText("##${content.id}.$name", ImString(tag), ImGuiInputTextFlags.ReadOnly)
		// The field only changes by a drop: the first file that converts to content, or the first
		// dropped content of the attachment type, as ContentAttachmentView takes them.
		var dropped: Content? = null
		drop {
			if (attachmentType != null) {
				accept(typeOf<File>()) { targets -> dropped = targets.firstNotNullOfOrNull(contentActions::contentFromFile) }
				accept(attachmentType) { targets: List<Content> -> dropped = targets.firstOrNull() }
			}
		}
		// A drop gives the slot a new attachment, as the list's set does.
		return (dropped?.let { EngineContentAttachment<Content>().apply { set(it) } } ?: element) to (dropped != null)
	}

	private fun KType.typeArgumentFrom() = this.arguments.firstOrNull()?.type

	private fun MutableContentAttachment<Content>.attachmentTag(attachmentType: KType?): String {
		val nameTag = this.getOrNull()?.name ?: "none"
		// For example, a type printed as "a.b.Mesh" gives "Mesh". A missing type argument gives
		// "null".
		val typeTag = attachmentType.toString().split(".").last()
		return "$nameTag ($typeTag)"
	}

	companion object {
		private const val TAG_SPACING = 4F
		private const val BUTTON_SIZE = 19F
	}
}
