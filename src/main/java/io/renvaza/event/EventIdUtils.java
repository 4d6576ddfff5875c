package io.renvaza.event;

public final class EventIdUtils {
    private EventIdUtils() {
    }

    /** "first-last" of count ids from first, for the logs. */
    public static String range(long first, long count) {
        return first + "-" + (first + count - 1);
    }

    public static String range(QChannelMessage<?> message) {
        return range(message.getEventId(), message.getItemCount());
    }
}
