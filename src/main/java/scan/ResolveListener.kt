/*
 * Callback for resolving a stream URI, where null means no playable path was found.
 */
package scan

/** Receives the playable path a stream URI resolved to, or null. */
interface ResolveListener {
    fun onResolved(path: String?)
}
