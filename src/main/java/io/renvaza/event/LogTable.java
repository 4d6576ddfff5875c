/*
 * Names a log table and leaves its capacity to each subclass.
 */
package io.renvaza.event;

public abstract class LogTable {
    private final String mName;

    public LogTable(String name) {
        mName = name;
    }

    public final String getName() {
        return mName;
    }

    public abstract int capacity();
}
