package com.renlarix.sdk.vpaid

/**
 * Buffers an out-of-order stream of sequenced events and hands them to [deliver]
 * strictly in sequence order. Incoming sequence numbers that arrive early are
 * held until the sequence catches up; [dropEvent] discards an event that should
 * not be delivered but still needs to advance the sequence.
 *
 * Sequence numbers are assumed to start at 1 and increase by one per event.
 * Numbers more than [MAX_SEQ_AHEAD] over the current expected sequence are
 * ignored (treated as out-of-window), so a far-future stamp cannot be stored and
 * then promoted long after its time.
 *
 * When an arriving sequence number lies past the window while events are
 * pending, the missing numbers below the lowest pending one are skipped so
 * delivery can continue.
 */
internal class VpaidEventSequencer<T>(private val deliver: (T) -> Unit) {

    companion object {
        /** Largest accepted distance ahead of the expected sequence number. */
        const val MAX_SEQ_AHEAD = 64
    }

    /** The next sequence number the consumer is waiting to deliver. */
    var expectedSeq = 1
        private set

    private val heldEvents = mutableMapOf<Int, T>()
    private val droppedSeqs = mutableSetOf<Int>()

    /** Buffers [event] at [seq], first skipping missing numbers if [seq] is past the window. */
    fun acceptEvent(seq: Int, event: T) {
        skipMissingEventIfPastWindow(seq)
        if (!isNew(seq)) return
        heldEvents[seq] = event
        deliverInOrder()
    }

    /** Marks [seq] as dropped without delivering an event, first skipping missing numbers if past the window. */
    fun dropEvent(seq: Int) {
        skipMissingEventIfPastWindow(seq)
        if (!isNew(seq)) return
        droppedSeqs += seq
        deliverInOrder()
    }

    /**
     * Jumps to the lowest held or dropped sequence number, skipping the missing
     * ones before it, so delivery of later events can continue.
     */
    fun skipMissingEvent() {
        // Nothing is buffered, so there is nothing to jump to and expectedSeq stays put.
        val lowestStoredSeq = (heldEvents.keys + droppedSeqs).minOrNull() ?: return
        expectedSeq = lowestStoredSeq
        deliverInOrder()
    }

    /** True while any held or dropped sequence number is buffered. */
    fun hasPendingEvents(): Boolean = heldEvents.isNotEmpty() || droppedSeqs.isNotEmpty()

    /** While [seq] lies past the window and events are pending, skip missing numbers. */
    private fun skipMissingEventIfPastWindow(seq: Int) {
        // Each skip jumps to the lowest pending number and delivers from there. The loop stops
        // once seq fits the window or nothing is pending. Example: expected 1, held 5, seq 100. It
        // skips to 5, delivers, and expected becomes 6. Nothing is pending now, and 100 > 6 + 64,
        // so isNew rejects 100.
        while (seq > expectedSeq + MAX_SEQ_AHEAD && hasPendingEvents()) {
            skipMissingEvent()
        }
    }

    /** True when [seq] is in-window and not already held or dropped. */
    private fun isNew(seq: Int): Boolean {
        // Numbers already delivered, dropped or skipped are stale and ignored.
        if (expectedSeq > seq) return false
        // Too far ahead of the consumer's expectation: ignore and keep waiting rather than store.
        if (expectedSeq + MAX_SEQ_AHEAD < seq) return false
        return !heldEvents.containsKey(seq) && !droppedSeqs.contains(seq)
    }

    /** Delivers every buffered event contiguous with [expectedSeq], advancing it. */
    private fun deliverInOrder() {
        while (true) {
            // A dropped number advances the sequence without calling deliver.
            if (droppedSeqs.remove(expectedSeq)) {
                expectedSeq++
                continue
            }

            val nextEvent = heldEvents.remove(expectedSeq) ?: break
            // Advanced before deliver, so an acceptEvent made from inside deliver sees the updated
            // expectedSeq.
            expectedSeq++
            deliver(nextEvent)
        }
    }
}
