/*
 * Describes a named, typed parameter returned with compiled shaders.
 */
package io.landedor.spc

interface Parameter {
    val type: String
    val name: String
}
