package io.landedor.graphics.renderer.queues

/**
 * supports is true only if every bit of required is set in flags. A required value of 0 always
 * matches.
 */
class QueueFamilySupport(
    val flags : Int,
    val count : Int,
    val present : Boolean,
    val index : Int
){
    /** Returns true if the Queue supports the flags of [required] */
    fun supports(required: Int) : Boolean =
        required == (required and flags)

    /** Returns a string showing the flags this queue supports */
    fun showFlags() : String =
        showFlags(flags)
}

/**
 * Index is the bit position: Graphics=1, Compute=2, Transfer=4, Sparse Binding=8.
 */
private val queueFlagNames =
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
    queueFlagNames
        .filterIndexed { idx,_,-> (flags and (1 shl idx)) > 0 }
        .joinToString(", ")
