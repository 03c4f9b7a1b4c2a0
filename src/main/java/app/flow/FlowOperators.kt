package app.flow

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn

fun <T> Flow<T>.dropWhile(predicate: suspend (T) -> Boolean): Flow<T> = 
    object : Flow<T> {
        override suspend fun collect(collector: FlowCollector<T>) {
            // A fresh flag per collection, so each collector starts dropping again from its own
            // first value.
            val done = Ref.BooleanRef()
            this@dropWhile.collect(DropWhileCollector(done, collector, predicate))
        }
    }

// A state flow is already conflated: a rendezvous or conflated request that drops the oldest value
// changes nothing, any other request buffers it as asked.
fun <T> fuseStateFlow(
    flow: Flow<T>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
): Flow<T> {
    if ((capacity == Channel.RENDEZVOUS || capacity == Channel.CONFLATED) &&
        onBufferOverflow == BufferOverflow.DROP_OLDEST
    ) {
        return flow
    }
    return flow.buffer(capacity, onBufferOverflow).flowOn(context)
}
