/*
 * Error whose message puts the reason first, then tab-indented expected and actual lines.
 */
package io.landedor.core.errors

open class LandedorError(
    reason: String,
    expected: String,
    actual: String,
) : Error(
    "$reason\n" +
            "\texpected: $expected\n" +
            "\tactual: $actual"
)
