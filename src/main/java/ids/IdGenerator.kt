/*
 * Atomic counter: the first call gives 1, and concurrent calls never get the same number.
 */
package ids

import java.util.concurrent.atomic.AtomicInteger

/** Unique numbers for this process, e.g. the ids of side-loaded subtitles ("localsub1", "localsub2"...). */
object IdGenerator {
    private val counter = AtomicInteger()

    fun next(): Int = counter.incrementAndGet()
}
