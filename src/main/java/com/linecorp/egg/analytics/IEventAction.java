/*
 * Declares two event-sending calls; sendEvent's annotations limit its arguments to BaseTracker's
 * string constants, while sendCustomEvent accepts any strings.
 */
package com.linecorp.egg.analytics;

public interface IEventAction {
    void sendCustomEvent(String screen, String eventCategory, String action, String label, long value) ;
    void sendEvent(@BaseTracker.TrackingScreen String screen, @BaseTracker.TrackingEventCategory String eventCategory,
                   @BaseTracker.TrackingAction String action, @BaseTracker.TrackingLabel String label, long value);
}
