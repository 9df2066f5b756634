/*
 * Runs a small app against a local FirebaseServer: it points the component at the server and the
 * bucket app, stores a tag, reads it back and lists the tags. Each await drives the main looper
 * until the named event arrives, so the three blocks finish in this order.
 */
package com.lanvirel.ext.firebaserealtimedblite;

import firebase.FirebaseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: an app that stores a value, reads it back and lists the tags, printing each event.
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        FirebaseServer server = new FirebaseServer("secret");
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        FirebaseRealtimeDBLite firebase = new FirebaseRealtimeDBLite(screen);
        firebase.FirebaseURL(server.url());
        firebase.ProjectBucket("app");
        // The comma stays inside one text value; it is not split into a list.
        firebase.StoreValue("greeting", "hello,world");
        // Each block returns at once and answers later with an event, so the next block waits for
        // this one's event.
        screen.await("ValueStored");
        firebase.GetValue("greeting");
        screen.await("ValueRetrieved");
        firebase.GetTagList();
        screen.await("TagListReceived");
        // The server stops only after the last event has arrived, so no request is still in
        // flight.
        server.stop();
    }
}
