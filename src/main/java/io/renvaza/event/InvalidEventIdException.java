package io.renvaza.event;

/** The peer refused a message whose event id it did not expect; it expects getExpectedId(). */
public class InvalidEventIdException extends Exception {
    private final long mExpectedId;

    public InvalidEventIdException(long expectedId) {
        super("Expected event id " + expectedId);
        mExpectedId = expectedId;
    }

    public long getExpectedId() {
        return mExpectedId;
    }
}
