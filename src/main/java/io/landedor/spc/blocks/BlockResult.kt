/*
 * Sealed root of block outcomes, so a when over it can be exhaustive.
 */
package io.landedor.spc.blocks

sealed class BlockResult
