/*
 * Offers only codes above the installed one and, when respecting skips, above the skipped one.
 */
package ru.obveno.crypto.update

object UpdatePolicy {
    fun isNewer(serverCode: Int, currentCode: Int, ignoredCode: Int, respectSkipped: Boolean): Boolean =
        serverCode > currentCode && (!respectSkipped || serverCode > ignoredCode)
}
