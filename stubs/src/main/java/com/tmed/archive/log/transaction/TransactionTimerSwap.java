/*
 * Stand-in for the maker's absent framework class com.tmed.archive.log.transaction.TransactionTimerSwap:
 * installs a timer as the log's current timer and, on stopAndReset(), stops it and puts the previous
 * current timer back.
 */
package com.tmed.archive.log.transaction;

import com.tmed.archive.log.ArchiveLogMessage;

public class TransactionTimerSwap {

    private final ArchiveLogMessage log;
    private final TransactionTimer previous;
    private final TransactionTimer transTimer;

    /** Starts a new timer (child of the log's current one) and makes it current. */
    public TransactionTimerSwap(String name, ArchiveLogMessage log) {
        this(log.addOrCreateTransactionTimer(name), log);
    }

    /** Makes the given timer the log's current one. */
    public TransactionTimerSwap(TransactionTimer timer, ArchiveLogMessage log) {
        this.log = log;
        this.previous = log.getTransactionTimer();
        this.transTimer = timer;
        log.setTransactionTimer(timer);
    }

    public TransactionTimer getTransTimer() {
        return transTimer;
    }

    public void stopAndReset() {
        transTimer.stopTimer();
        log.setTransactionTimer(previous);
    }
}
