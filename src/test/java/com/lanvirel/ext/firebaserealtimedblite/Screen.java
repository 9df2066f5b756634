package com.lanvirel.ext.firebaserealtimedblite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The app's screen: its event handler prints each event with its arguments and keeps it.
public class Screen extends Form {

    // Each event as {name, its arguments}.
    public final List<Object[]> events = new ArrayList<>();

    @Override
    public void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        System.out.println(eventName + " " + Arrays.toString(args));
        // Kept so await can find it. await removes each event it hands back.
        events.add(new Object[] {eventName, args});
    }

    // Runs the main looper until the next event named eventName came, and hands back its arguments.
    public Object[] await(String eventName) throws InterruptedException {
        // Ten seconds, then fails with the number of events still waiting.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs posted main-thread work such as onPostExecute, which is where events are
            // dispatched.
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (!event[0].equals(eventName)) continue;
                // Returns right after removing, so the loop never continues over a changed list.
                // Only the first match is taken, so same-named events come in order.
                events.remove(event);
                return (Object[]) event[1];
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + eventName + " in " + events.size() + " events");
    }
}
