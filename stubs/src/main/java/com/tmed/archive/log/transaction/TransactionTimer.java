/*
 * Stand-in for the maker's absent framework class com.tmed.archive.log.transaction.TransactionTimer:
 * a named stopwatch with child stopwatches. When a root timer stops, its tree with the elapsed
 * milliseconds is written to log4j (category com.tmed.archive.log.transaction, level DEBUG).
 */
package com.tmed.archive.log.transaction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TransactionTimer {

    private static final Logger LOG = Logger.getLogger("com.tmed.archive.log.transaction");

    private final String name;
    private final TransactionTimer parent;
    private final List<TransactionTimer> children = new ArrayList<>();
    private final long start = System.nanoTime();
    private long stop = -1;

    public TransactionTimer(String name) {
        this(name, null);
    }

    private TransactionTimer(String name, TransactionTimer parent) {
        this.name = name;
        this.parent = parent;
    }

    /** Starts a child timer of this one. */
    public synchronized TransactionTimer addChild(String childName) {
        TransactionTimer child = new TransactionTimer(childName, this);
        children.add(child);
        return child;
    }

    /** Stops this timer (the first call counts); a stopped root timer logs its tree. */
    public void stopTimer() {
        synchronized (this) {
            if (stop >= 0) {
                return;
            }
            stop = System.nanoTime();
        }
        if (parent == null && LOG.isDebugEnabled()) {
            LOG.debug(toString());
        }
    }

    /** Elapsed milliseconds, up to now while running. */
    private synchronized long getElapsedMillis() {
        return ((stop >= 0 ? stop : System.nanoTime()) - start) / 1_000_000L;
    }

    private synchronized void append(StringBuilder sb, String indent) {
        sb.append(indent).append(name).append(": ").append(getElapsedMillis()).append(" ms")
                .append(stop >= 0 ? "" : " (running)").append('\n');
        for (TransactionTimer c : children) {
            c.append(sb, indent + "  ");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "");
        return sb.toString();
    }
}
