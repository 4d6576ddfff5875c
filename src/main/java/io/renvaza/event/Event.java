package io.renvaza.event;

/** What a result filter is shown of an event. */
public interface Event {
    Integer getType();

    long getTime();
}
