/*
 * Draws an editor tab that lists every instance held by the global Content service in a
 * four-column table of name, class simple name, id and hash code. The table is rebuilt on each
 * call to show.
 */
package io.landedor.editor.tabs.instances

import imgui.ImGui
import imgui.flag.ImGuiTableColumnFlags
import imgui.flag.ImGuiTableFlags
import io.landedor.core.contents.Content
import io.landedor.core.services.globalService
import io.landedor.editor.tabs.EditorTab

class InstancesTab : EditorTab {

	override val name = "Instances"

	private val content = globalService<Content>()

	override fun show() {
		// beginTable returns false when the table is not visible. Returning early then also skips
		// endTable, which must only follow a successful beginTable.
		if (!ImGui.beginTable("Instances", 4, ImGuiTableFlags.Resizable or ImGuiTableFlags.Borders)) return
		ImGui.tableSetupColumn("Name", ImGuiTableColumnFlags.WidthFixed, 0f)
		ImGui.tableSetupColumn("Type", ImGuiTableColumnFlags.WidthFixed, 0f)
		ImGui.tableSetupColumn("Id", ImGuiTableColumnFlags.WidthStretch)
		ImGui.tableSetupColumn("HashCode", ImGuiTableColumnFlags.WidthStretch)
		ImGui.tableHeadersRow()

		// There is one row per instance, and each cell is chosen by column index before its text
		// is drawn.
		for (item in content.all) {
			ImGui.tableNextRow()
			ImGui.tableSetColumnIndex(0); ImGui.text(item.name)
			ImGui.tableSetColumnIndex(1); ImGui.text(item::class.simpleName)
			ImGui.tableSetColumnIndex(2); ImGui.text(item.id)
			ImGui.tableSetColumnIndex(3); ImGui.text(item.hashCode().toString())
		}

		ImGui.endTable()
	}

}
