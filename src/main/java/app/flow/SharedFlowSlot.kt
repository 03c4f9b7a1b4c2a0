package app.flow

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A collector's slot. Its state is null (nothing new), PENDING (a resume came while the collector
 * was not waiting) or the continuation of the waiting collector.
 */
class SharedFlowSlot {
    private val state = AtomicReference<Any?>(null)

    fun resume() {
        while (true) {
            val current = state.get()
            if (current === PENDING) return
            if (current == null) {
                if (state.compareAndSet(null, PENDING)) return
            } else if (state.compareAndSet(current, null)) {
                @Suppress("UNCHECKED_CAST")
                (current as CancellableContinuation<Unit>).resume(Unit)
                return
            }
        }
    }

    fun takePending(): Boolean = state.compareAndSet(PENDING, null)

    suspend fun awaitPending() = suspendCancellableCoroutine<Unit> { cont ->
        if (state.compareAndSet(null, cont)) {
            cont.invokeOnCancellation { state.compareAndSet(cont, null) }
        } else {
            // Only a resume can have come in between: take it and go on at once.
            state.set(null)
            cont.resume(Unit)
        }
    }

    private companion object {
        val PENDING = Any()
    }
}
