package com.tellevan.strategylibrary.messaging;

/** collects error texts of a load step, to be shown together later */
public class ThrowedExceptions {
    private final StringBuilder text = new StringBuilder();

    public synchronized void append(String msg) {
        text.append(msg).append('\n');
    }

    public synchronized void clear() {
        text.setLength(0);
    }

    public synchronized boolean isSet() {
        return text.length() > 0;
    }

    public synchronized String get() {
        return text.toString();
    }

    /** the collected texts, or "-" when there are none */
    public synchronized String print() {
        return isSet() ? text.toString() : "-";
    }
}
