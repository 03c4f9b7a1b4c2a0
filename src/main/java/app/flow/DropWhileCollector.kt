/*
 * Forwards values downstream once the predicate first returns false; the shared done flag then
 * skips the predicate for every later value.
 */
package app.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class DropWhileCollector<T>(
    private val done: Ref.BooleanRef,
    private val downstream: FlowCollector<T>,
    private val predicate: suspend (T) -> Boolean
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (!done.element) {
            if (predicate(value)) return
            done.element = true
        }
        downstream.emit(value)
    }
}
