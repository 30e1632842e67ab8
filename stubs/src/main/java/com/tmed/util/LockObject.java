/*
 * Stand-in for the maker's absent framework class com.tmed.util.LockObject: a wait with a time limit (the
 * name only labels it in the caller's logs). lockAndWait() returns when releaseLock() is called (also when
 * that happened before the wait) or when the wait time is over; isAutoReleased() then tells whether it
 * timed out.
 */
package com.tmed.util;

public class LockObject {

    private final int waitTime;
    private boolean released;
    private boolean autoReleased;

    public LockObject(String name, int waitTimeMillis) {
        this.waitTime = waitTimeMillis;
    }

    public synchronized void lockAndWait() throws InterruptedException {
        long end = System.currentTimeMillis() + waitTime;
        autoReleased = false;
        while (!released) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                autoReleased = true;
                break;
            }
            wait(left);
        }
        released = false;
    }

    public synchronized void releaseLock() {
        released = true;
        notifyAll();
    }

    public synchronized boolean isAutoReleased() {
        return autoReleased;
    }

    public int getWaitTime() {
        return waitTime;
    }
}
