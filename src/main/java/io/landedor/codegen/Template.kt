package io.landedor.codegen

// Replaces every "%parameter%" placeholder with the given value.
fun String.template(parameter: String, value: String): String =
    replace("%$parameter%", value)
