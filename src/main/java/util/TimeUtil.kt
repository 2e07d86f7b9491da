/*
 * Gives wall-clock time in whole seconds, dropping the milliseconds, so 5999 ms gives 5.
 */
package util

/** Clock of the notification rules: FirebaseMSC stores and compares these values in seconds. */
object TimeUtil {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis() / 1000
}
