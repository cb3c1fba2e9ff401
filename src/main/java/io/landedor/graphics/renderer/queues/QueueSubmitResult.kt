/*
 * Lists the three outcomes a queue submission can report to callers.
 */
package io.landedor.graphics.renderer.queues

enum class QueueSubmitResult {
    Ok,
    OutOfDate,
    Suboptimal
}
