package app.flow.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow

// A flow that can take a buffer and a context request itself.
interface FusibleFlow<T> : Flow<T> {
    fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T>
}
