// Stand-in for the Facebook SDK's app events logger (analytics service, not available here): keeps
// the logged events, process-wide as in the SDK, and logs them; flush sends (logs and drops) them.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** One event: its name, the value to sum (or null) and the parameters (or null). */
    public static final class Event {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        Event(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    /** Events logged and not yet flushed. */
    public static final List<Event> pending = new ArrayList<>();

    public static void activateApp(Application application) {
        keep(new Event("fb_mobile_activate_app", null, null));
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name) {
        keep(new Event(name, null, null));
    }

    public void logEvent(String name, Bundle parameters) {
        keep(new Event(name, null, parameters));
    }

    public void logEvent(String name, double valueToSum) {
        keep(new Event(name, valueToSum, null));
    }

    public void logEvent(String name, double valueToSum, Bundle parameters) {
        keep(new Event(name, valueToSum, parameters));
    }

    public void flush() {
        synchronized (pending) {
            Log.d("AppEvents", "flush: sending " + pending.size() + " events");
            pending.clear();
        }
    }

    private static void keep(Event event) {
        synchronized (pending) {
            pending.add(event);
        }
        Log.d("AppEvents", event.name + " " + event.valueToSum + " " + event.parameters);
    }
}
