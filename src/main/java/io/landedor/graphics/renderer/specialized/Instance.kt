/*
 * Builds a Vulkan instance and picks a physical device for it. createInstance pushes one
 * MemoryStack frame, fills the application and instance create structs in it (adding validation
 * layers only in debug builds), and hands the frame to the Instance through a StackArena before
 * the frame is popped. createGpu then builds a table of device to per-extension support, prints
 * it, and returns the first device that supports every engine extension.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.core.debug
import io.landedor.core.macos
import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.StackArena
import io.landedor.graphics.renderer.vulkan.Gpu
import io.landedor.graphics.renderer.vulkan.Instance
import org.lwjgl.PointerBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.system.Pointer
import org.lwjgl.vulkan.KHRPortabilityEnumeration
import org.lwjgl.vulkan.VK
import org.lwjgl.vulkan.VkApplicationInfo
import org.lwjgl.vulkan.VkInstanceCreateInfo

/**
 * Holds the portability-enumeration create bit when macos yields a value, and 0 otherwise.
 */
private val flags = macos(KHRPortabilityEnumeration.VK_INSTANCE_CREATE_ENUMERATE_PORTABILITY_BIT_KHR) ?: 0

fun Arena.createInstance(
    engineName: String,
    applicationName: String,
    engineExtensions: List<VulkanGraphicsExtension>
): Instance {
    // The result must not point into the stack frame that is released afterwards.
    debug {
        // The instance outlives the stack frame, so it must not be a Pointer type whose address
        // could lie in that frame.
        check(!Pointer::class.java.isAssignableFrom(Instance::class.java)) { "An arena cannot return a pointer." }
    }
    return stack.push().use { stack ->
        val requiredValidationLayers = debug { fetchValidationLayers(stack) }
        val application = stack.createApplication(engineName, applicationName)
        val extensions = fetchInstanceExtensions(stack)
        val instanceCreateInfo = stack.createInstanceInfo(application, requiredValidationLayers, extensions)
        // The create info, its strings and the layer and extension buffers all live in this frame,
        // so Instance must be built before use() pops it.
        Instance(StackArena(stack), instanceCreateInfo, engineExtensions)
    }
}

fun Instance.createGpu(): Gpu {
    val supportTable = supportTable()
    printDeviceSupportTable(engineExtensions, supportTable)
    // associateWith keeps enumeration order, so the first device that fully qualifies wins; no
    // devices or no qualifying device throws.
    val gpu = supportTable.keys
        .firstOrNull { supportTable[it]!!.isSupported() }
        ?: throw Error("No supported device found")
    printChosenDevice(gpu)
    return gpu
}

/**
 * all() is true for an empty map, so with no engine extensions any device qualifies.
 */
private fun Map<VulkanGraphicsExtension, Boolean>.isSupported() = values.all { it }

/**
 * ASCII writes null-terminated copies onto this stack, and apiVersion asks for the highest version
 * the loader reports.
 */
private fun MemoryStack.createApplication(engineName: String, applicationName: String) =
    VkApplicationInfo.calloc(this)
        .`sType$Default`()
        .pEngineName(ASCII(engineName))
        .engineVersion(0)
        .pApplicationName(ASCII(applicationName))
        .applicationVersion(0)
        .apiVersion(VK.getInstanceVersionSupported())
        .pNext(NULL)

private fun MemoryStack.createInstanceInfo(
    application: VkApplicationInfo,
    requiredValidationLayers: PointerBuffer?,
    extensions: PointerBuffer
) =
    VkInstanceCreateInfo.calloc(this)
        .`sType$Default`()
        .flags(flags)
        .pApplicationInfo(application)
        .ppEnabledLayerNames(requiredValidationLayers)
        .ppEnabledExtensionNames(extensions)

/**
 * Asks each extension about each device, giving a map of device to (extension to supported).
 */
private fun Instance.supportTable() = enumeratePhysicalDevices()
    .associateWith { gpu ->
        engineExtensions.associateWith { extension ->
            extension.deviceSupported(gpu)
        }
    }
