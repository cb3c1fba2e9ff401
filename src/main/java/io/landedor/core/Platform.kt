/*
 * Detects the operating system once from the lowercased os.name property. The helpers below return
 * their value only when running on the named OS and return null elsewhere. The plain-value
 * overloads receive a value that is already computed, while the lambda overloads invoke it only on
 * a match.
 */
package io.landedor.core

class Platform {
    enum class Os {
        Windows, Linux, MacOS, Unsupported
    }

    companion object {
        private val osName: String = System.getProperty("os.name").lowercase()
        /**
         * Matching is by substring, so "Mac OS X" and "Darwin" both map to MacOS, and any other
         * unmatched name maps to Unsupported.
         */
        val os: Os = when {
            osName.contains("windows") -> Os.Windows
            osName.contains("linux") -> Os.Linux
            osName.contains("mac os x") -> Os.MacOS
            osName.contains("darwin") -> Os.MacOS
            else -> Os.Unsupported
        }
    }
}

fun <T> windows(value: T): T? = selectByOs(Platform.Os.Windows, value)

fun <T> linux(value: T): T? = selectByOs(Platform.Os.Linux, value)

fun <T> macos(value: T): T? = selectByOs(Platform.Os.MacOS, value)

fun <T> windows(value: () -> T): T? = selectByOs(Platform.Os.Windows, value)

fun <T> linux(value: () -> T): T? = selectByOs(Platform.Os.Linux, value)

fun <T> macos(value: () -> T): T? = selectByOs(Platform.Os.MacOS, value)

private fun <T> selectByOs(os: Platform.Os, value: T): T? {
    return if (Platform.os == os) value else null
}

private fun <T> selectByOs(os: Platform.Os, value: () -> T): T? {
    return if (Platform.os == os) value() else null
}
