package io.renvaza.event;

/** An event that commands the application: the result logger hands it to onCommand. */
public class Command extends QEvent {
    public Command(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }
}
