package io.landedor.graphics.renderer.support

import java.util.Locale

/**
 * Zero is the only success value. Every other code throws IllegalStateException, including the
 * positive status codes 1 to 5 listed in messageFrom. The message includes a stack trace.
 */
fun check(errorCode: Int) {
    if (errorCode != 0) {
        val message = fullErrorMessageFrom(errorCode)
        error(message)
    }
}

@JvmName("checkResult")
fun Int.check() = check(this)

/**
 * This throws java.lang.Error, so catch (e: Exception) does not catch it. The generic return type
 * lets it stand in a when branch of any type. Its message has no trace appended.
 */
fun <T> fail(errorCode: Int): T {
    val message = messageFrom(errorCode)
    throw Error(message)
}

private fun fullErrorMessageFrom(errorCode: Int): String =
    messageFrom(errorCode) + "\n\n" + getTrace() + "\n"

private fun messageFrom(errorCode: Int): String {
    val message = when (errorCode) {
        -1000257000 -> "A buffer creation failed because the requested address is not available."
        -1000161000 -> "A descriptor pool creation has failed due to fragmentation."
        -1000072003 -> "An external handle is not valid."
        -1000069000 -> "A pool memory allocation has failed."
        -13 -> "An unknown error has occurred; either the application has provided invalid input, or an implementation failure has occurred."
        -12 -> "A pool allocation has failed due to fragmentation of the pool's memory."
        -11 -> "A requested format is not supported on this device."
        -10 -> "Too many objects of the type have already been created."
        -9 -> "The requested version of Vulkan is not supported by the driver or is otherwise incompatible."
        -8 -> "A requested feature is not supported."
        -7 -> "A requested extension is not supported."
        -6 -> "A requested layer is not present or could not be loaded."
        -5 -> "Mapping of a memory object has failed."
        -4 -> "The logical or physical device has been lost."
        -3 -> "Initialization of an object could not be completed for implementation-specific reasons."
        -2 -> "A device memory allocation has failed."
        -1 -> "A host memory allocation has failed."
        // These positive codes are statuses, not failures, but check() still throws on them.
        1 -> "A fence or query has not yet completed."
        2 -> "A wait operation has not completed in the specified time."
        3 -> "An event is signaled."
        4 -> "An event is unsignaled."
        5 -> "A return array was too small for the result."
        else -> "Unknown Vulkan error"
    }

    // toString(16) keeps the sign, so -13 prints as "0x-D". Locale.ROOT makes uppercase
    // independent of the default locale.
    return "Vulkan error [0x${errorCode.toString(16).uppercase(Locale.ROOT)}]: $message"
}

/**
 * The trace comes from a new Exception, so its top frames are getTrace and fullErrorMessageFrom.
 */
private fun getTrace(): String =
    Exception().stackTrace
        .toList()
        .joinToString("\n") { "\tat $it" }
