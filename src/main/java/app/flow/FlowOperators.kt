package app.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun <T> Flow<T>.dropWhile(predicate: suspend (T) -> Boolean): Flow<T> = 
    object : Flow<T> {
        override suspend fun collect(collector: FlowCollector<T>) {
            // A fresh flag per collection, so each collector starts dropping again from its own
            // first value.
            val done = Ref.BooleanRef()
            this@dropWhile.collect(DropWhileCollector(done, collector, predicate))
        }
    }
