/*
 * Stand-in for the maker's absent framework class com.tmed.archive.log.ArchiveLogMessage: the log of
 * one transaction, passed through every layer. Each entry goes to log4j 1.2 (category
 * com.tmed.archive.log, java.util.logging levels mapped: FINEST/FINER to TRACE, FINE/CONFIG to DEBUG,
 * INFO, WARNING to WARN, SEVERE to ERROR), prefixed with the action, subject and device. It also holds
 * the transaction's current TransactionTimer.
 */
package com.tmed.archive.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.dto.base.DtoOutputListner;
import com.tmed.log.base.Action;

public class ArchiveLogMessage implements DtoOutputListner {

    private static final Logger LOG = Logger.getLogger("com.tmed.archive.log");

    private final String prefix;
    private TransactionTimer transactionTimer;

    public ArchiveLogMessage(Action action, String subject) {
        this(action, subject, null);
    }

    public ArchiveLogMessage(Action action, String subject, String deviceName) {
        this.prefix = "[" + (action == null ? "" : action.getName()) + "|" + subject
                + (deviceName == null ? "" : "|" + deviceName) + "] ";
    }

    private static org.apache.log4j.Level toLog4j(Level level) {
        int v = level.intValue();
        if (v >= Level.SEVERE.intValue()) {
            return org.apache.log4j.Level.ERROR;
        } else if (v >= Level.WARNING.intValue()) {
            return org.apache.log4j.Level.WARN;
        } else if (v >= Level.INFO.intValue()) {
            return org.apache.log4j.Level.INFO;
        } else if (v >= Level.FINE.intValue()) {
            return org.apache.log4j.Level.DEBUG;
        }
        return org.apache.log4j.Level.TRACE;
    }

    public boolean shouldLog(Level level) {
        return LOG.isEnabledFor(toLog4j(level));
    }

    public boolean shouldLogFine() {
        return shouldLog(Level.FINE);
    }

    public boolean shouldLogFinest() {
        return shouldLog(Level.FINEST);
    }

    private void log(Level level, String msg, Throwable t) {
        org.apache.log4j.Level l = toLog4j(level);
        if (LOG.isEnabledFor(l)) {
            LOG.log(l, prefix + msg, t);
        }
    }

    public void addFinest(String msg) {
        log(Level.FINEST, msg, null);
    }

    public void addFine(String msg) {
        log(Level.FINE, msg, null);
    }

    public void addInfo(String msg) {
        log(Level.INFO, msg, null);
    }

    public void addWarn(String msg) {
        log(Level.WARNING, msg, null);
    }

    public void addWarn(String msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    public void addError(String msg) {
        log(Level.SEVERE, msg, null);
    }

    public void addError(String msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    public void finest(String msg) {
        addFinest(msg);
    }

    @Override
    public void fine(String msg) {
        addFine(msg);
    }

    @Override
    public void info(String msg) {
        addInfo(msg);
    }

    @Override
    public void warn(String msg) {
        addWarn(msg);
    }

    public void error(String msg, Throwable t) {
        addError(msg, t);
    }

    /** The stack trace of t as text. */
    public StringBuffer getSb(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.getBuffer();
    }

    public TransactionTimer getTransactionTimer() {
        return transactionTimer;
    }

    public void setTransactionTimer(TransactionTimer timer) {
        this.transactionTimer = timer;
    }

    /** A new child of the current timer, or a new root timer (made current) when there is none. */
    public TransactionTimer addOrCreateTransactionTimer(String name) {
        if (transactionTimer != null) {
            return transactionTimer.addChild(name);
        }
        transactionTimer = new TransactionTimer(name);
        return transactionTimer;
    }
}
