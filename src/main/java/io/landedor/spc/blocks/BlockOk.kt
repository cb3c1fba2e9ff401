/*
 * Successful block outcome; each subclass patches the code lines in place.
 */
package io.landedor.spc.blocks

sealed class BlockOk : BlockResult() {
    abstract fun patch(toPatch: Array<String>)
}
