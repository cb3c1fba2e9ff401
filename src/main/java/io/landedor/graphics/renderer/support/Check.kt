/*
 * Turns Vulkan result codes into exceptions. check throws IllegalStateException for any nonzero
 * code, with a described message followed by the current stack trace. fail throws java.lang.Error
 * with the message alone, and its type parameter lets a call stand in any expression, such as a
 * when branch. Both build their text through messageFrom, which maps known codes to a sentence and
 * any other code to a generic one.
 */
package io.landedor.graphics.renderer.support

import java.util.Locale
import org.lwjgl.vulkan.VK13.*

fun check(errorCode: Int) {
    // Any nonzero code fails, including positive status codes such as VK_INCOMPLETE or
    // VK_SUBOPTIMAL_KHR, so callers that must accept those cannot route them through here.
    if (errorCode != 0) {
        val message = fullErrorMessageFrom(errorCode)
        error(message)
    }
}

/**
 * The extension and the top-level check both compile to a static method taking one int, so a
 * distinct JVM name avoids the signature clash.
 */
@JvmName("checkResult")
fun Int.check() = check(this)

fun <T> fail(errorCode: Int): T {
    val message = messageFrom(errorCode)
    // An Error rather than an Exception, so handlers that catch Exception do not intercept it.
    throw Error(message)
}

private fun fullErrorMessageFrom(errorCode: Int): String =
    messageFrom(errorCode) + "\n\n" + getTrace() + "\n"

private fun messageFrom(errorCode: Int): String {
    val message = when (errorCode) {
        VK_ERROR_INVALID_OPAQUE_CAPTURE_ADDRESS -> "A buffer creation failed because the requested address is not available."
        VK_ERROR_FRAGMENTATION -> "A descriptor pool creation has failed due to fragmentation."
        VK_ERROR_INVALID_EXTERNAL_HANDLE -> "An external handle is not valid."
        VK_ERROR_OUT_OF_POOL_MEMORY -> "A pool memory allocation has failed."
        VK_ERROR_UNKNOWN -> "An unknown error has occurred; either the application has provided invalid input, or an implementation failure has occurred."
        VK_ERROR_FRAGMENTED_POOL -> "A pool allocation has failed due to fragmentation of the pool's memory."
        VK_ERROR_FORMAT_NOT_SUPPORTED -> "A requested format is not supported on this device."
        VK_ERROR_TOO_MANY_OBJECTS -> "Too many objects of the type have already been created."
        VK_ERROR_INCOMPATIBLE_DRIVER -> "The requested version of Vulkan is not supported by the driver or is otherwise incompatible."
        VK_ERROR_FEATURE_NOT_PRESENT -> "A requested feature is not supported."
        VK_ERROR_EXTENSION_NOT_PRESENT -> "A requested extension is not supported."
        VK_ERROR_LAYER_NOT_PRESENT -> "A requested layer is not present or could not be loaded."
        VK_ERROR_MEMORY_MAP_FAILED -> "Mapping of a memory object has failed."
        VK_ERROR_DEVICE_LOST -> "The logical or physical device has been lost."
        VK_ERROR_INITIALIZATION_FAILED -> "Initialization of an object could not be completed for implementation-specific reasons."
        VK_ERROR_OUT_OF_DEVICE_MEMORY -> "A device memory allocation has failed."
        VK_ERROR_OUT_OF_HOST_MEMORY -> "A host memory allocation has failed."
        VK_NOT_READY -> "A fence or query has not yet completed."
        VK_TIMEOUT -> "A wait operation has not completed in the specified time."
        VK_EVENT_SET -> "An event is signaled."
        VK_EVENT_RESET -> "An event is unsignaled."
        VK_INCOMPLETE -> "A return array was too small for the result."
        else -> "Unknown Vulkan error"
    }

    // The hex text keeps the sign from toString(16), so 26 renders as 0x1A and -4 as 0x-4.
    return "Vulkan error [0x${errorCode.toString(16).uppercase(Locale.ROOT)}]: $message"
}

/**
 * The trace starts with the frames of getTrace, fullErrorMessageFrom and check themselves, each on
 * its own tab-indented line.
 */
private fun getTrace(): String =
    Exception().stackTrace
        .toList()
        .joinToString("\n") { "\tat $it" }
