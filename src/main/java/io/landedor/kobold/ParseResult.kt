package io.landedor.kobold

/**
 * What Parser.parse returns: Accepted or Rejected.
 */
sealed class ParseResult
