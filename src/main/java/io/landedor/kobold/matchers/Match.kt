package io.landedor.kobold.matchers

import io.landedor.kobold.Symbol

/**
 * The symbols matched and the position just past them.
 */
class Match(val symbols: List<Symbol>, val end: Int)
