/*
 * Prints bytes as text rows of width bytes each, showing the row's start offset, the bytes in hex,
 * and the same bytes decoded as UTF-8 with CR and LF shown as ⏎.
 */
@file:OptIn(ExperimentalStdlibApi::class)

package io.landedor.graphics

import kotlin.text.HexFormat

fun ByteArray.dump(width: Int = 16) = asIterable()
    .chunked(width)
    .mapIndexed { index, bytes -> "${address(index, width)} | ${contentsAsHex(bytes)} | ${contentsAsUTF8(bytes)}" }
    .joinToString(separator = "\n")

private fun contentsAsUTF8(bytes: List<Byte>) =
    String(bytes.toByteArray(), Charsets.UTF_8).replace("\n", "⏎").replace("\r", "⏎")

/**
 * Row 2 at width 16 starts at offset 32, which prints as 0x00000020.
 */
private fun address(index: Int, width: Int) = "0x${(index * width).toHexString(HexFormat.UpperCase)}"

private fun contentsAsHex(bytes: List<Byte>): String = bytes.joinToString(" ") { it.toHexString() }
