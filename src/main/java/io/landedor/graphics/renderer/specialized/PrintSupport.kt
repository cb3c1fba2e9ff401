/*
 * Prints fixed-width text tables to standard output: one of device support per engine extension,
 * one of queue families, and the chosen device name. Header and row printers write cells without
 * newlines, and the public table functions add the line breaks around them. Every cell goes
 * through formatCell, so columns line up as long as each row prints cells in the same order as its
 * header.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.renderer.queues.QueueFamilySupport
import io.landedor.graphics.renderer.vulkan.Gpu

fun printDeviceSupportTable(engineExtensions: List<VulkanGraphicsExtension>, supportTable: Map<Gpu, Map<VulkanGraphicsExtension, Boolean>>) {
    println()
    printDeviceSupportHeader(engineExtensions)
    println()
    supportTable.forEach { (gpu, supports) ->
        printDeviceSupportRow(gpu, supports)
        println()
    }
    println()
}

fun printChosenDevice(gpu: Gpu) {
    println("Device chosen: ${gpu.properties.deviceNameString()}\n")
}

fun printQueueSupportTable(queueTable: List<QueueFamilySupport>) {
    println()
    printQueueSupportHeader()
    println()
    queueTable.forEach { queueSupport ->
        printQueueSupportRow(queueSupport)
        println()
    }
    println()
}

private fun printDeviceSupportHeader(engineExtensions: List<VulkanGraphicsExtension>) {
    println("GPU Support:")
    print("Device".formatCell(30))
    print(" ")
    printExtensionNames(engineExtensions)
}

private fun printDeviceSupportRow(gpu: Gpu, supports: Map<VulkanGraphicsExtension, Boolean>) {
    val properties = gpu.properties
    val shortName = properties.deviceNameString().formatCell(30)
    print("$shortName ")
    // The values follow engineExtensions order because the table was built with associateWith over
    // that list, which keeps them under their headers.
    supports.values.forEach { print("${(if (it) "Yes" else "No").formatCell(30)} ") }
}

private fun printExtensionNames(engineExtensions: List<VulkanGraphicsExtension>) =
    engineExtensions.forEach { print("${it.javaClass.simpleName.formatCell(30)} ") }

fun printQueueSupportHeader() {
    println("Queue Support:")
    print("Family".formatCell(6))
    print(" ")
    print("Supports".formatCell(43))
    print(" ")
    // The count column is unpadded because it is last.
    print("Queue Count")
}

private fun printQueueSupportRow(queueSupport: QueueFamilySupport) {
    print("${queueSupport.index.toString().formatCell(6)} ")
    print("${queueSupport.showFlags().formatCell(43)} ")
    print(queueSupport.count)
}

/**
 * Always returns exactly size characters: a 35-character name at size 30 becomes its first 27
 * characters plus "...", and "Device" at 30 gets 24 trailing spaces.
 */
private fun String.formatCell(size: Int): String = if (length > size) {
    substring(0, size - 3) + "..."
} else {
    this + " ".repeat(size - length)
}
