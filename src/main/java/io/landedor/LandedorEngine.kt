/*
 * Implements Engine by passing stop straight through to the loop it wraps.
 */
package io.landedor

import io.landedor.core.Engine
import io.landedor.features.loop.Loop

class LandedorEngine(private val loop: Loop) : Engine {
    override fun stop() {
        loop.stop()
    }
}
