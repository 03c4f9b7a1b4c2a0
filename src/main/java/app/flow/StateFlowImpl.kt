/*
 * Holds a single current value shared by many collectors. Writers go through updateState, which
 * swaps the state under the object lock and then resumes every allocated slot outside it. Each
 * collector owns a slot, emits whenever the state differs from what it last emitted, and suspends
 * on that slot until a writer resumes it. The slot is freed when collection ends.
 */
package app.flow

import app.flow.internal.FusibleFlow
import app.flow.internal.NULL_VALUE
import app.flow.internal.SharedFlowBase
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class StateFlowImpl(
    initialState: Any?
) : SharedFlowBase<SharedFlowSlot>(), MutableStateFlow<Any?>, FusibleFlow<Any?> {
    @Volatile
    private var _state: Any?
    private var sequence: Int

    init {
        // Null is stored as NULL_VALUE so that a raw null can mean no expectation in updateState
        // and nothing emitted yet in collect.
        _state = initialState ?: NULL_VALUE
        sequence = 0
    }

    override var value: Any?
        get() {
            val state = stateUpdater.get(this)
            return if (state === NULL_VALUE) null else state
        }
        set(value) {
            updateState(null, value ?: NULL_VALUE)
        }

    override fun createSlot() = SharedFlowSlot()

    override fun createSlotArray(size: Int): Array<SharedFlowSlot?> = arrayOfNulls(size)

    /**
     * Always one element: the current value, null included.
     */
    override val replayCache: List<Any?>
        get() = listOf(value)

    override suspend fun emit(value: Any?) {
        this.value = value
    }

    /**
     * Always succeeds, since a write never waits for collectors.
     */
    override fun tryEmit(value: Any?): Boolean {
        this.value = value
        return true
    }

    override fun resetReplayCache() {
        throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
    }

    // Null is stored, and so compared, as NULL_VALUE.
    override fun compareAndSet(expect: Any?, update: Any?): Boolean = updateState(expect ?: NULL_VALUE, update ?: NULL_VALUE)

    private fun updateState(expect: Any?, update: Any?): Boolean {
        var curSequence: Int
        var curSlots: Array<SharedFlowSlot?>?
        synchronized(this) {
            val oldState = stateUpdater.get(this)
            // The setter passes a null expect to skip this check; the comparison uses equals.
            if (expect != null && oldState != expect) return false
            // An equal value returns true without a store or wake-up.
            if (oldState == update) return true

            stateUpdater.set(this, update)
            curSequence = sequence
            // An odd sequence means another call is already resuming slots; adding 2 keeps it odd
            // and makes that call loop. E.g. the waker holds 3, later finds 5, and resumes the
            // slots again.
            if (curSequence and 1 != 0) {
                sequence = curSequence + 2
                return true
            }
            curSequence++
            sequence = curSequence
            curSlots = allocatedSlots()
        }
        while (true) {
            curSlots?.forEach { it?.resume() }
            synchronized(this) {
                // If nothing changed since this pass began, return to even and finish; otherwise
                // repeat with the newer sequence and slot list.
                if (sequence == curSequence) {
                    sequence = curSequence + 1
                    return true
                }
                curSequence = sequence
                curSlots = allocatedSlots()
            }
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>): Nothing {
        val slot = allocateSlot()
        try {
            val collectorJob = coroutineContext[Job]
            var oldState: Any? = null
            while (true) {
                val newState = stateUpdater.get(this)
                collectorJob?.ensureActive()
                // The first value is always emitted; after that, values equal to the last emitted
                // one are skipped.
                if (oldState == null || oldState != newState) {
                    collector.emit(if (newState === NULL_VALUE) null else newState)
                    oldState = newState
                }
                // A pending resume means the state may have changed, so check again without
                // suspending.
                if (!slot.takePending()) {
                    slot.awaitPending()
                }
            }
        } finally {
            freeSlot(slot)
        }
    }

    override fun fuse(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): Flow<Any?> {
        return fuseStateFlow(this, context, capacity, onBufferOverflow)
    }

    companion object {
        private val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(StateFlowImpl::class.java, Any::class.java, "_state")
    }
}
