package io.landedor.core.systems

/**
 * A system run by the Loop: started once, processed every frame, stopped when unregistered.
 * Implementers need a constructor without arguments, since plugins instantiate them.
 */
interface LandedorSystem {
    fun start() {}
    fun process()
    fun stop() {}
}
