/*
 * Builds ContentImportError values for vox files, each tagged with Vox.CONTENT_DESCRIPTION and
 * pairing what was expected with what was found.
 */
package io.landedor.graphics.voxels.ports.vox

import io.landedor.core.ports.ContentImportError

fun invalidVoxFile(fileName: String, expected: String, actual: String): ContentImportError {
    return ContentImportError(fileName, Vox.CONTENT_DESCRIPTION,
            "not a valid vox file.", expected, actual
    )
}

fun nonSupportedVersion(fileName: String, version: Int): ContentImportError {
    // Example: version 100 reports "version is 100" as the actual value.
    return ContentImportError(fileName, Vox.CONTENT_DESCRIPTION,
            "version is not supported.", "version is >= ${Vox.MIN_VERSION}", "version is ${version}"
    )
}
