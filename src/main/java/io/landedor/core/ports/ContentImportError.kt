package io.landedor.core.ports

import io.landedor.core.errors.LandedorError

/**
 * Message combines source, content and error descriptions; expected and actual go to LandedorError.
 */
class ContentImportError(source: String, contentDescription: String, errorDescription: String, expected: String, actual: String) :
        LandedorError("Failed to import $contentDescription.\n\tsource: $source\n\terror: $errorDescription", expected, actual)
