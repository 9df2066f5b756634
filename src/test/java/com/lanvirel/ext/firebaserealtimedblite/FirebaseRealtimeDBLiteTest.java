/*
 * Drives each block of the component against a local FirebaseServer under Robolectric and checks
 * the events it raises. Each test gets a fresh server, screen and component pointed at the bucket
 * app with one attempt per request, and the helper on runs a block, then returns the arguments of
 * its named event. The tests cover values, updates, appends, clearing and deleting, listing,
 * moving, server time, backup and restore, multi-tag blocks, search, rules, listening, retries,
 * the purchase prompt and error messages.
 */
package com.lanvirel.ext.firebaserealtimedblite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.appinventor.components.runtime.util.YailList;

import com.sun.net.httpserver.HttpServer;

import firebase.FirebaseServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRealtimeDBLiteTest {

    /**
     * These are rebuilt in start before every test, so no state is carried from one test to the
     * next.
     */
    FirebaseServer server;
    Screen screen;
    FirebaseRealtimeDBLite firebase;

    @Before
    public void start() throws Exception {
        server = new FirebaseServer("secret");
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        firebase = new FirebaseRealtimeDBLite(screen);
        firebase.FirebaseURL(server.url());
        firebase.ProjectBucket("app");
        // With one attempt, a failing request reports its error at once; the retry test raises
        // this to 3.
        firebase.RetryAttempts(1);
    }

    @After
    public void stop() { server.stop(); }

    // Runs a block and hands back the arguments of the event it answers with.
    Object[] on(String eventName, Runnable block) throws InterruptedException {
        block.run();
        // await removes the event it returns, so a later call for the same name waits for a new
        // event.
        return screen.await(eventName);
    }

    /**
     * Builds the YailList form that blocks take and events return, from plain items.
     */
    static YailList list(Object... items) { return YailList.makeList(Arrays.asList(items)); }

    /**
     * Text, a list and JSON object text each survive a store and a read: the list comes back as a
     * YailList and the object as the same JSON text.
     */
    @Test
    public void storeAndGetTextCommaListAndObject() throws Exception {
        on("ValueStored", () -> firebase.StoreValue("a", "hello"));
        // ValueRetrieved carries the tag first, then the value.
        assertArrayEquals(new Object[] {"a", "hello"}, on("ValueRetrieved", () -> firebase.GetValue("a")));
        on("ValueStored", () -> firebase.StoreValue("b", list("x", "y")));
        assertEquals(list("x", "y"), on("ValueRetrieved", () -> firebase.GetValue("b"))[1]);
        on("ValueStored", () -> firebase.StoreValue("c", "{\"p\":1,\"q\":2}"));
        assertEquals("{\"p\":1,\"q\":2}", on("ValueRetrieved", () -> firebase.GetValue("c"))[1]);
    }

    /**
     * Only the named child changes: after age becomes 4, name is still Ann, and the number comes
     * back from GetMultipleTags as the text 4.
     */
    @Test
    public void updateSetsOneChild() throws Exception {
        on("ValueStored", () -> firebase.StoreValue("user", "{\"name\":\"Ann\",\"age\":3}"));
        assertEquals("user/age", on("ValueUpdated", () -> firebase.UpdateValue("user/age", 4))[0]);
        assertEquals(list("Ann", "4"), on("GotMultipleValues", () -> firebase.GetMultipleTags(list("user/name", "user/age")))[1]);
    }

    /**
     * The first append to an absent tag reads back as the single value x; later appends grow it
     * into the list x, y, z.
     */
    @Test
    public void appendAddsToNothingAndToAList() throws Exception {
        on("ValueAppended", () -> firebase.AppendValue("a", "x"));
        assertEquals("x", on("ValueRetrieved", () -> firebase.GetValue("a"))[1]);
        on("ValueAppended", () -> firebase.AppendValue("a", "y"));
        on("ValueAppended", () -> firebase.AppendValue("a", "z"));
        assertEquals(list("x", "y", "z"), on("ValueRetrieved", () -> firebase.GetValue("a"))[1]);
    }

    /**
     * A cleared tag reads as empty text but still exists; only DeleteTag makes TagExists report
     * false.
     */
    @Test
    public void clearEmptiesAndDeleteRemoves() throws Exception {
        on("ValueStored", () -> firebase.StoreValue("a", "x"));
        on("TagCleared", () -> firebase.ClearTag("a"));
        assertEquals("", on("ValueRetrieved", () -> firebase.GetValue("a"))[1]);
        assertEquals(true, on("TagExistResult", () -> firebase.TagExists("a"))[1]);
        on("TagDeleted", () -> firebase.DeleteTag("a"));
        assertEquals(false, on("TagExistResult", () -> firebase.TagExists("a"))[1]);
    }

    @Test
    public void tagListAndTagExists() throws Exception {
        // An empty database gives an empty tag list; a tag holding an object is listed once
        // because the listing is shallow.
        assertEquals(list(), on("TagListReceived", () -> firebase.GetTagList())[0]);
        on("ValueStored", () -> firebase.StoreValue("a", "{\"deep\":1}"));
        on("ValueStored", () -> firebase.StoreValue("b", 2));
        assertEquals(list("a", "b"), on("TagListReceived", () -> firebase.GetTagList())[0]);
        assertArrayEquals(new Object[] {"a", true}, on("TagExistResult", () -> firebase.TagExists("a")));
        assertEquals(false, on("TagExistResult", () -> firebase.TagExists("c"))[1]);
    }

    @Test
    public void moveData() throws Exception {
        on("ValueStored", () -> firebase.StoreValue("a", "x"));
        // TagMoved carries the old tag, then the new one; afterwards only b is listed, so the
        // source was deleted.
        assertArrayEquals(new Object[] {"a", "b"}, on("TagMoved", () -> firebase.MoveData("a", "b")));
        assertEquals("x", on("ValueRetrieved", () -> firebase.GetValue("b"))[1]);
        assertEquals(list("b"), on("TagListReceived", () -> firebase.GetTagList())[0]);
    }

    /**
     * The timestamp must lie between the clock readings taken before and after the call, the
     * generated name is expected to begin with a dash, and the empty tag list shows the temporary
     * node was removed.
     */
    @Test
    public void serverTimestampIsNowAndLeavesNothing() throws Exception {
        long before = System.currentTimeMillis();
        Object[] got = on("GotServerTimestamp", () -> firebase.GetServerTimestamp());
        assertTrue((Long) got[0] >= before && (Long) got[0] <= System.currentTimeMillis());
        assertTrue(((String) got[1]).startsWith("-"));
        assertEquals(list(), on("TagListReceived", () -> firebase.GetTagList())[0]);
    }

    @Test
    public void backupThenRestore() throws Exception {
        on("ValueStored", () -> firebase.StoreValue("a", "x"));
        Object[] backup = on("DatabaseBackedUp", () -> firebase.BackupDatabase("monday"));
        // The backup is the raw JSON of the whole bucket, here one tag a holding x; restoring that
        // text after deleting a brings a back.
        assertArrayEquals(new Object[] {"monday", "{\"a\":\"x\"}"}, backup);
        on("TagDeleted", () -> firebase.DeleteTag("a"));
        Object[] restored = on("DatabaseRestored", () -> firebase.RestoreDatabase("monday", (String) backup[1]));
        assertEquals("Backup 'monday' restored.", restored[0]);
        assertEquals("x", on("ValueRetrieved", () -> firebase.GetValue("a"))[1]);
    }

    @Test
    public void storeGetAndDeleteSeveralTags() throws Exception {
        // A leading slash is accepted and b/c is a nested path; the numbers come back as text, and
        // after both deletions the top-level list is expected to be empty.
        YailList tags = list("/a", "b/c");
        on("MultipleTagsStored", () -> firebase.StoreMultipleTags(tags, list("x", 2)));
        assertEquals(list("x", "2"), on("GotMultipleValues", () -> firebase.GetMultipleTags(tags))[1]);
        on("MultipleTagsDeleted", () -> firebase.DeleteMultipleTags(tags));
        assertEquals(list(), on("TagListReceived", () -> firebase.GetTagList())[0]);
    }

    @Test
    public void searchByValue() throws Exception {
        on("ValueStored", () -> firebase.StoreValue("notes", "{\"a\":\"green tea\",\"b\":\"coffee\",\"c\":\"iced tea\"}"));
        Object[] results = on("SearchResults", () -> firebase.SearchByValue("notes", "tea"));
        // Only the children whose text contains tea match, and their names and values come back in
        // the same order.
        assertArrayEquals(new Object[] {"notes", "tea", list("a", "c"), list("green tea", "iced tea")}, results);
    }

    @Test
    public void setThenGetRules() throws Exception {
        // The rules blocks take the same secret the server was built with, and the read-back text
        // must equal the stored rules exactly.
        String rules = "{\"rules\":{\".read\":false,\".write\":true}}";
        on("DatabaseRulesSet", () -> firebase.SetDatabaseRules("secret", rules));
        assertEquals(rules, on("GotDatabaseRules", () -> firebase.GetDatabaseRules("secret"))[0]);
    }

    @Test
    public void listeningReportsEachChangeUntilStopped() throws Exception {
        // Listening first reports the current value, empty text at path / for an absent room, then
        // one DataChanged per write, with the path relative to the listened tag.
        firebase.StartListening("room");
        assertArrayEquals(new Object[] {"room", "/", ""}, screen.await("DataChanged"));
        on("ValueStored", () -> firebase.StoreValue("room", "{\"topic\":\"tea\"}"));
        assertArrayEquals(new Object[] {"room", "/", "{\"topic\":\"tea\"}"}, screen.await("DataChanged"));
        on("ValueStored", () -> firebase.StoreValue("room/topic", "coffee"));
        assertArrayEquals(new Object[] {"room", "/topic", "coffee"}, screen.await("DataChanged"));
        // Stopping and starting on hall switches the stream: hall's first event arrives, and the
        // later write to room raises nothing.
        firebase.StopListening();
        firebase.StartListening("hall");
        assertArrayEquals(new Object[] {"hall", "/", ""}, screen.await("DataChanged"));
        on("ValueStored", () -> firebase.StoreValue("room", "later"));
        firebase.StopListening();
        on("ValueStored", () -> firebase.StoreValue("hall", "later"));
        // The sleep and the looper drain let any late event arrive before checking that none came
        // after StopListening.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.events.stream().noneMatch(event -> event[0].equals("DataChanged")));
    }

    @Test
    public void failedRequestIsTriedRetryAttemptsTimes() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A local HTTP server that answers every request with status 500 and body down, counting
        // how many requests reach it.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, 4);
            exchange.getResponseBody().write("down".getBytes());
            exchange.close();
        });
        failing.start();
        firebase.FirebaseURL("http://127.0.0.1:" + failing.getAddress().getPort());
        firebase.RetryAttempts(3);
        firebase.RetryDelayMs(100);
        long start = System.currentTimeMillis();
        // With 3 attempts and 100 ms between them, the block fails after 3 requests and at least 2
        // waits of 100 ms, 200 ms in all; the error names GetValue with the status and body.
        assertArrayEquals(new Object[] {"GetValue", "HTTP 500: down"}, on("FirebaseError", () -> firebase.GetValue("a")));
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(3, requests.get());
        // Nothing else was raised: on already removed the FirebaseError, so an empty list means
        // that was the only event.
        assertTrue(screen.events.isEmpty());
        failing.stop(0);
    }

    @Test
    public void purchasePromptShowsAndPurchaseOpensPaymentPage() {
        // The component shows its purchase prompt when it is created in start; the positive button
        // opens the payment page in a browser through an ACTION_VIEW intent.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Extension not purchased!", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://www.paypal.com/"));
    }

    @Test
    public void errorsNameTheBlock() throws Exception {
        // Every error names its block first; the cases are an empty tag, a component with no URL
        // set, a wrong rules secret, invalid JSON for restore and rules, and lists of different
        // lengths.
        assertArrayEquals(new Object[] {"StoreValue", "Tag empty."}, on("FirebaseError", () -> firebase.StoreValue("", "x")));
        FirebaseRealtimeDBLite unset = new FirebaseRealtimeDBLite(screen);
        // With no URL or bucket the message is the one send throws for a null URL, and
        // GetMultipleTags reports it the same way.
        assertArrayEquals(new Object[] {"GetValue", "URL or bucket not set."}, on("FirebaseError", () -> unset.GetValue("a")));
        assertArrayEquals(new Object[] {"GetMultipleTags", "URL or bucket not set."},
            on("FirebaseError", () -> unset.GetMultipleTags(list("a"))));
        Object[] denied = on("FirebaseError", () -> firebase.GetDatabaseRules("wrong"));
        assertEquals("GetDatabaseRules", denied[0]);
        assertTrue(((String) denied[1]).startsWith("HTTP 401"));
        assertTrue(((String) on("FirebaseError", () -> firebase.RestoreDatabase("b", "{oops"))[1]).startsWith("Invalid JSON"));
        assertTrue(((String) on("FirebaseError", () -> firebase.SetDatabaseRules("secret", "[1]"))[1]).startsWith("Invalid rules JSON"));
        assertEquals("tags and values lists must be the same length.",
            on("FirebaseError", () -> firebase.StoreMultipleTags(list("a", "b"), list("x")))[1]);
    }
}
