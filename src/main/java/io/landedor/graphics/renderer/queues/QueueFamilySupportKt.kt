@file:JvmName("QueueFamilySupportKt")

package io.landedor.graphics.renderer.queues

/**
 * Index is the bit position: Graphics=1, Compute=2, Transfer=4, Sparse Binding=8.
 */
private val queues =
    arrayOf(
        "Graphics",
        "Compute",
        "Transfer",
        "Sparse Binding"
    )

/**
 * Higher bits are ignored. For example, flags 5 gives "Graphics, Transfer".
 */
fun showFlags(flags: Int) : String =
    queues
        .filterIndexed { idx,_,-> (flags and (1 shl idx)) > 0 }
        .joinToString(", ")
