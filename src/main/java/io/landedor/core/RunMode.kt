package io.landedor.core

/**
 * Provides the information about currently running context i.e.
 * [Mode.Debug] and [Mode.Release].
 */
class RunMode {
    enum class Mode {
        Release, Debug
    }

    companion object {
        /**
         * Evaluated once. Only the exact, case-sensitive value "DEBUG" selects Debug, and an unset
         * variable gives Release.
         */
        val mode = if (System.getenv("RUN_MODE") == "DEBUG") Mode.Debug else Mode.Release
    }
}
