package io.landedor.editor.tabs.properties

/**
 * Sizes and offsets for the cross button and its label.
 */
const val crossButtonSize = 15f
const val crossButtonAlignment = 37f

const val crossLabelXAlignment = 4f
