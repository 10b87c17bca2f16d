package com.tm.corelib;

/**
 * Receives the notification events that passed their rules (TimedEventEngine).
 */
public interface ROEventListener {
    void onValidatedEvent(ROEvent event);
}
