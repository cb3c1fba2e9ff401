/*
 * Lists the keys the UI can bind, each pairing a display label with a GLFW key code and, for the
 * combined entries Shift, Control, Alt, Super and AnyEnter, a second code. Input treats a combined
 * key as active when either code is, and Action treats singleKeys, every entry without a second
 * code, as the keys that must stay released. toString returns the label, so joining keys gives
 * shortcut text such as Ctrl+S.
 */
package io.landedor.ui

import org.lwjgl.glfw.GLFW.*

enum class Key(private val text: String, val value: Int, val secondaryValue: Int? = null) {
    // The first argument is the label shown in menus, value is the GLFW code, and secondaryValue
    // stays null for a single physical key, which puts the entry into singleKeys. Enter and
    // AnyEnter share the label Enter, so their shortcut text looks the same.
    Space("Space", GLFW_KEY_SPACE),

    Apostrophe("'", GLFW_KEY_APOSTROPHE),

    Comma(",", GLFW_KEY_COMMA),

    Minus("-", GLFW_KEY_MINUS),

    Period(".", GLFW_KEY_PERIOD),

    Slash("/", GLFW_KEY_SLASH),

    Number0("0", GLFW_KEY_0),

    Number1("1", GLFW_KEY_1),

    Number2("2", GLFW_KEY_2),

    Number3("3", GLFW_KEY_3),

    Number4("4", GLFW_KEY_4),

    Number5("5", GLFW_KEY_5),

    Number6("6", GLFW_KEY_6),

    Number7("7", GLFW_KEY_7),

    Number8("8", GLFW_KEY_8),

    Number9("9", GLFW_KEY_9),

    Semicolon(";", GLFW_KEY_SEMICOLON),

    Equal("=", GLFW_KEY_EQUAL),

    A("A", GLFW_KEY_A),

    B("B", GLFW_KEY_B),

    C("C", GLFW_KEY_C),

    D("D", GLFW_KEY_D),

    E("E", GLFW_KEY_E),

    F("F", GLFW_KEY_F),

    G("G", GLFW_KEY_G),

    H("H", GLFW_KEY_H),

    I("I", GLFW_KEY_I),

    J("J", GLFW_KEY_J),

    K("K", GLFW_KEY_K),

    L("L", GLFW_KEY_L),

    M("M", GLFW_KEY_M),

    N("N", GLFW_KEY_N),

    O("O", GLFW_KEY_O),

    P("P", GLFW_KEY_P),

    Q("Q", GLFW_KEY_Q),

    R("R", GLFW_KEY_R),

    S("S", GLFW_KEY_S),

    T("T", GLFW_KEY_T),

    U("U", GLFW_KEY_U),

    V("V", GLFW_KEY_V),

    W("W", GLFW_KEY_W),

    X("X", GLFW_KEY_X),

    Y("Y", GLFW_KEY_Y),

    Z("Z", GLFW_KEY_Z),

    LeftBracket("[", GLFW_KEY_LEFT_BRACKET),

    Backslash("\\", GLFW_KEY_BACKSLASH),

    RightBracket("]", GLFW_KEY_RIGHT_BRACKET),

    GraveAccent("`", GLFW_KEY_GRAVE_ACCENT),

    // non-US #1
    World1("World1", GLFW_KEY_WORLD_1),

    // non-US #2
    World2("World2", GLFW_KEY_WORLD_2),

    /** Function keys */
    Escape("Esc", GLFW_KEY_ESCAPE),

    Enter("Enter", GLFW_KEY_ENTER),

    Tab("->|", GLFW_KEY_TAB),

    Backspace("|<-", GLFW_KEY_BACKSPACE),

    Insert("Insert", GLFW_KEY_INSERT),

    Delete("Delete", GLFW_KEY_DELETE),

    Right("→", GLFW_KEY_RIGHT),

    Left("←", GLFW_KEY_LEFT),

    Down("↓", GLFW_KEY_DOWN),

    Up("↑", GLFW_KEY_UP),

    PageUp("PageUp", GLFW_KEY_PAGE_UP),

    PageDown("PageDown", GLFW_KEY_PAGE_DOWN),

    Home("Home", GLFW_KEY_HOME),

    End("End", GLFW_KEY_END),

    CapsLock("CapsLock", GLFW_KEY_CAPS_LOCK),

    ScrollLock("ScrollLock", GLFW_KEY_SCROLL_LOCK),

    NumLock("NumLock", GLFW_KEY_NUM_LOCK),

    PrintScreen("PrintScreen", GLFW_KEY_PRINT_SCREEN),

    Pause("Pause", GLFW_KEY_PAUSE),

    F1("F1", GLFW_KEY_F1),

    F2("F2", GLFW_KEY_F2),

    F3("F3", GLFW_KEY_F3),

    F4("F4", GLFW_KEY_F4),

    F5("F5", GLFW_KEY_F5),

    F6("F6", GLFW_KEY_F6),

    F7("F7", GLFW_KEY_F7),

    F8("F8", GLFW_KEY_F8),

    F9("F9", GLFW_KEY_F9),

    F10("F10", GLFW_KEY_F10),

    F11("F11", GLFW_KEY_F11),

    F12("F12", GLFW_KEY_F12),

    F13("F13", GLFW_KEY_F13),

    F14("F14", GLFW_KEY_F14),

    F15("F15", GLFW_KEY_F15),

    F16("F16", GLFW_KEY_F16),

    F17("F17", GLFW_KEY_F17),

    F18("F18", GLFW_KEY_F18),

    F19("F19", GLFW_KEY_F19),

    F20("F20", GLFW_KEY_F20),

    F21("F21", GLFW_KEY_F21),

    F22("F22", GLFW_KEY_F22),

    F23("F23", GLFW_KEY_F23),

    F24("F24", GLFW_KEY_F24),

    F25("F25", GLFW_KEY_F25),

    NumPad0("Num 0", GLFW_KEY_KP_0),

    NumPad1("Num 1", GLFW_KEY_KP_1),

    NumPad2("Num 2", GLFW_KEY_KP_2),

    NumPad3("Num 3", GLFW_KEY_KP_3),

    NumPad4("Num 4", GLFW_KEY_KP_4),

    NumPad5("Num 5", GLFW_KEY_KP_5),

    NumPad6("Num 6", GLFW_KEY_KP_6),

    NumPad7("Num 7", GLFW_KEY_KP_7),

    NumPad8("Num 8", GLFW_KEY_KP_8),

    NumPad9("Num 9", GLFW_KEY_KP_9),

    NumPadDecimal("Num .", GLFW_KEY_KP_DECIMAL),

    NumPadDivide("Num /", GLFW_KEY_KP_DIVIDE),

    NumPadMultiply("Num *", GLFW_KEY_KP_MULTIPLY),

    NumPadSubtract("Num -", GLFW_KEY_KP_SUBTRACT),

    NumPadAdd("Num +", GLFW_KEY_KP_ADD),

    NumPadEnter("Num Intro", GLFW_KEY_KP_ENTER),

    NumPadEqual("Num =", GLFW_KEY_KP_EQUAL),

    LeftShift("Left Shift", GLFW_KEY_LEFT_SHIFT),

    LeftControl("Left Ctrl", GLFW_KEY_LEFT_CONTROL),

    LeftAlt("Left Alt", GLFW_KEY_LEFT_ALT),

   LeftSuper("Left ⌘", GLFW_KEY_LEFT_SUPER),

    RightShift("Right Shift", GLFW_KEY_RIGHT_SHIFT),

    RightControl("Right Ctrl", GLFW_KEY_RIGHT_CONTROL),

    RightAlt("Right Alt", GLFW_KEY_RIGHT_ALT),

    RightSuper("Right ⌘", GLFW_KEY_RIGHT_SUPER),

   Menu("Menu", GLFW_KEY_MENU),

    Shift("Shift", GLFW_KEY_LEFT_SHIFT, GLFW_KEY_RIGHT_SHIFT),

    Control("Ctrl", GLFW_KEY_LEFT_CONTROL, GLFW_KEY_RIGHT_CONTROL),

    Alt("Alt", GLFW_KEY_LEFT_ALT, GLFW_KEY_RIGHT_ALT),

    Super("Cmd", GLFW_KEY_LEFT_SUPER, GLFW_KEY_RIGHT_SUPER),

    AnyEnter("Enter", GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER)

    // The semicolon ends the entry list so members can follow.
    ;

    // Returns the label rather than the enum name, so Tab shows as ->| and LeftControl as Left
    // Ctrl in menus.
    override fun toString() = text

    companion object {
        /**
         * Built once from entries in declaration order, it leaves out the five combined entries,
         * but their codes still appear through the separate left, right and numpad keys. Action
         * filters this list by code, so a shortcut using Control removes both Left Ctrl and Right
         * Ctrl from the keys that must stay up.
         */
        val singleKeys = entries.filter { it.secondaryValue == null }
    }
}
