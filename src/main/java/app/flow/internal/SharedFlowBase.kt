package app.flow.internal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// The marker under which a null state is stored.
val NULL_VALUE = Any()

/**
 * Slot bookkeeping for a flow's collectors: each collector holds one slot while it collects.
 * Every change is made under the lock of this object, the one subclasses synchronize on.
 */
abstract class SharedFlowBase<S : Any> {
    private var slots: Array<S?>? = null
    private val collectors = MutableStateFlow(0)

    // The number of collectors right now.
    val subscriptionCount: StateFlow<Int>
        get() = collectors

    protected abstract fun createSlot(): S

    protected abstract fun createSlotArray(size: Int): Array<S?>

    protected fun allocateSlot(): S = synchronized(this) {
        var array = slots ?: createSlotArray(2)
        var index = array.indexOfFirst { it == null }
        if (index < 0) {
            index = array.size
            array = array.copyOf(array.size * 2)
        }
        val slot = createSlot()
        array[index] = slot
        slots = array
        collectors.value += 1
        slot
    }

    protected fun freeSlot(slot: S) = synchronized(this) {
        val array = slots!!
        array[array.indexOf(slot)] = null
        collectors.value -= 1
    }

    // The slots in use; a free place is null.
    protected fun allocatedSlots(): Array<S?>? = slots
}
