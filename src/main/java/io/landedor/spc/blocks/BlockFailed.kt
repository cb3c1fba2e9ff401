/*
 * Failed block outcome that holds a readable message.
 */
package io.landedor.spc.blocks

class BlockFailed(val reason: String) : BlockResult()
