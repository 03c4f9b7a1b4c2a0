/*
 * Tests a state flow that accepts null values, and a dropWhile operator. The state flow tests
 * cover compareAndSet with equal and null values, and conflation of states for a slow collector.
 * They also cover subscription counts that rise and fall with collectors, and fusion that either
 * returns the same flow or adds a buffer.
 */
package app.flow

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowTest {
    @Test
    fun dropWhileDropsLeadingValuesAfreshOnEachCollection() = runBlocking {
        val tested = mutableListOf<Int>()
        val flow = flowOf(1, 2, 3, 1, 4).dropWhile { tested += it; it < 3 }
        assertEquals(listOf(3, 1, 4), flow.toList())
        // The predicate stops being called after its first false, so the later 1 is kept without
        // being tested.
        assertEquals(listOf(1, 2, 3), tested)
        assertEquals(listOf(3, 1, 4), flow.toList())
    }

    @Test
    fun valueCompareAndSetAndEmits() = runBlocking {
        val state = StateFlowImpl(1)
        state.value = null
        assertNull(state.value)
        state.value = 2
        assertFalse(state.compareAndSet(5, 3))
        assertEquals(2, state.value)
        // A compareAndSet to an equal value still reports success.
        assertTrue(state.compareAndSet(2, 2))
        assertTrue(state.compareAndSet(2, 3))
        assertTrue(state.tryEmit(4))
        assertEquals(4, state.value)
        state.emit(5)
        assertEquals(5, state.value)
        assertFalse(state.compareAndSet(null, 6))
        assertTrue(state.compareAndSet(5, null))
        assertTrue(state.compareAndSet(null, 6))
        assertTrue(StateFlowImpl(null).compareAndSet(null, 1))
    }

    @Test(timeout = 10_000)
    fun collectorsGetFirstStateThenLatestConflatedAndFreeTheirSlots() = runBlocking {
        val state = StateFlowImpl(0)
        val first = Channel<Any?>()
        val second = Channel<Any?>(Channel.UNLIMITED)
        // UNDISPATCHED subscribes the first collector before launch returns. Its rendezvous
        // channel then holds it in send until the test receives.
        val firstJob = launch(start = CoroutineStart.UNDISPATCHED) { state.collect { first.send(it) } }
        // The second collector runs on another thread with an unlimited channel, so it may see any
        // of the intermediate states.
        val secondJob = launch(Dispatchers.Default) { state.collect { second.send(it) } }
        assertEquals(0, second.receive())
        assertEquals(2, state.subscriptionCount.value)

        // The first collector is held in send(0): the states set meanwhile are conflated.
        state.value = 1
        state.value = null
        state.value = 3
        assertEquals(0, first.receive())
        // Only the last state set while the collector was held reaches it, so 1 and null are
        // skipped.
        assertEquals(3, first.receive())
        withTimeout(5000) { while (second.receive() != 3) continue }

        firstJob.cancel()
        firstJob.join()
        // Cancelling and joining a collector frees its slot, which the count shows at once.
        assertEquals(1, state.subscriptionCount.value)
        state.value = 4
        assertEquals(4, second.receive())
        secondJob.cancel()
        secondJob.join()
        assertEquals(0, state.subscriptionCount.value)
    }

    @Test(timeout = 10_000)
    fun fuseBuffersAsAskedOrGivesTheFlowItself() = runBlocking {
        val state = StateFlowImpl(1)
        // A rendezvous request with no context gives back the very same flow.
        assertSame(state, state.fuse(EmptyCoroutineContext, Channel.RENDEZVOUS, BufferOverflow.DROP_OLDEST))

        val fused = state.fuse(Dispatchers.Default, 4, BufferOverflow.SUSPEND)
        val states = async { fused.take(2).toList() }
        // Waiting for the subscription ensures the value 2 is set only after the collector has
        // taken 1.
        state.subscriptionCount.first { it == 1 }
        state.value = 2
        assertEquals(listOf(1, 2), states.await())
    }
}
