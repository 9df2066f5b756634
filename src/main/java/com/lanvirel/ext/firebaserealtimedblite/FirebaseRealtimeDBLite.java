/*
 * Exposes a remote JSON database to App Inventor blocks over HTTP, with REST-style URLs built from
 * a base URL, a bucket name and a tag path ending in ".json". Each action method checks its
 * inputs, builds a URL with buildUrl and hands it to a task object whose execute() does the
 * request. The matching event method then raises the App Inventor event, and FirebaseError reports
 * any failure. StartListening keeps one background thread that reads a server-sent event stream
 * and forwards put and patch messages to DataChanged on the UI thread. The static helpers encode
 * and decode values and run blocking HTTP requests with retries, reading the retry settings from
 * the component passed to them. Construction also checks the app's signing certificate and may
 * show a recurring purchase dialog.
 */
package com.lanvirel.ext.firebaserealtimedblite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanvirel.ext.firebaserealtimedblite.repacked.ServerTimestampTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.MoveDataTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.GetRulesTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.BackupDatabaseTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.RestoreDatabaseTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.DeleteTagTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.DeleteMultipleTagsTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.SearchByValueTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.SetRulesTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.GetTagListTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.GetValueTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.AppendValueTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.StoreValueTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.ClearTagTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.UpdateValueTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.StoreMultipleTagsTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.GetMultipleTagsTask;
import com.lanvirel.ext.firebaserealtimedblite.repacked.TagExistsTask;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Non-visible component. Every event method reaches the blocks through EventDispatcher, using the
 * string argument as the event name.
 */
public class FirebaseRealtimeDBLite extends AndroidNonvisibleComponent {

    public static final int DEFAULT_STATE = 0;

    /**
     * Context taken from the container. It is used to post work to the UI thread, to query the
     * package manager and to build dialogs.
     */
    public final Activity activity;

    /**
     * Both this and projectBucket must be non-empty before buildUrl returns a URL. The setters
     * trim surrounding whitespace.
     */
    public String firebaseUrl   = "";
    public String projectBucket = "";
    /**
     * Read by sendHttpRequest on each call, so a change affects only requests that start later.
     */
    public int    retryAttempts = 3;
    public int    retryDelayMs  = 2000;

    /**
     * The listener thread compares itself to this field on every loop pass. Once the field is
     * replaced or cleared, an older stream thread stops at its next line even while listening is
     * still true.
     */
    public volatile Thread listenerThread = null;
    public final AtomicBoolean listening = new AtomicBoolean(false);

    public FirebaseRealtimeDBLite(ComponentContainer container) {
        super(container.$form());
        this.activity = container.$context();
        // Runs at construction, so the purchase dialog can appear as soon as the component is
        // created.
        checkSigner();
    }

    public String FirebaseURL() { return firebaseUrl; }
    public void FirebaseURL(String value) { this.firebaseUrl = value.trim(); }

    public String ProjectBucket() { return projectBucket; }
    public void ProjectBucket(String value) { this.projectBucket = value.trim(); }

    public int RetryAttempts() { return retryAttempts; }
    /**
     * Clamped so that sendHttpRequest makes at least one attempt. For example, RetryAttempts(0)
     * stores 1.
     */
    public void RetryAttempts(int value) { this.retryAttempts = Math.max(1, value); }

    public int RetryDelayMs() { return retryDelayMs; }
    /**
     * Clamped to a 100 ms floor. For example, RetryDelayMs(50) stores 100.
     */
    public void RetryDelayMs(int value) { this.retryDelayMs = Math.max(100, value); }

    public void ValueStored(String tag) { EventDispatcher.dispatchEvent(this, "ValueStored", tag); }

    public void StoreValue(String tag, Object value) {
        // The tag is checked before the URL, so an empty tag reports "Tag empty." even when the
        // configuration is also missing.
        if (tag == null || tag.isEmpty()) { FirebaseError("StoreValue", "Tag empty."); return; }
        String url = buildUrl(tag);
        if (url == null) { FirebaseError("StoreValue", "URL or bucket not set."); return; }
        new StoreValueTask(this, url, value, tag).execute();
    }

    public void ValueRetrieved(String tag, String value) {
        EventDispatcher.dispatchEvent(this, "ValueRetrieved", tag, value);
    }

    /**
     * Shares its event name with the String overload. Which payload arrives depends on the
     * argument type the caller passes.
     */
    public void ValueRetrieved(String tag, YailList values) {
        EventDispatcher.dispatchEvent(this, "ValueRetrieved", tag, values);
    }

    public void GetValue(String tag) {
        if (tag == null || tag.isEmpty()) { FirebaseError("GetValue", "Tag empty."); return; }
        String url = buildUrl(tag);
        if (url == null) { FirebaseError("GetValue", "URL or bucket not set."); return; }
        new GetValueTask(this, url, tag).execute();
    }

    public void ValueUpdated(String tag) { EventDispatcher.dispatchEvent(this, "ValueUpdated", tag); }

    public void UpdateValue(String tag, Object value) {
        if (tag == null || tag.isEmpty()) { FirebaseError("UpdateValue", "Tag empty."); return; }
        if (firebaseUrl.isEmpty() || projectBucket.isEmpty()) {
            FirebaseError("UpdateValue", "URL or bucket not set."); return;
        }
        // Splits the tag into a parent path and a last key, so the update is sent to the parent
        // node. Example: "users/42/name" gives baseNode "users/42" and key "name". A leading slash
        // is dropped first, so "/users/42/name" splits the same way.
        String node = tag.startsWith("/") ? tag.substring(1) : tag;
        String baseNode;
        String key;
        int slashIdx = node.lastIndexOf('/');
        if (slashIdx >= 0) {
            baseNode = node.substring(0, slashIdx);
            key = node.substring(slashIdx + 1);
        } else {
            baseNode = "";
            key = node;
        }
        String groupUrl = buildUrl(baseNode);
        if (groupUrl == null) { FirebaseError("UpdateValue", "URL or bucket not set."); return; }
        new UpdateValueTask(this, value, key, groupUrl, tag).execute();
    }

    public void TagDeleted(String tag) { EventDispatcher.dispatchEvent(this, "TagDeleted", tag); }

    public void DeleteTag(String tag) {
        if (tag == null || tag.isEmpty()) { FirebaseError("DeleteTag", "Tag empty."); return; }
        String url = buildUrl(tag);
        if (url == null) { FirebaseError("DeleteTag", "URL or bucket not set."); return; }
        new DeleteTagTask(this, url, tag).execute();
    }

    public void TagCleared(String tag) { EventDispatcher.dispatchEvent(this, "TagCleared", tag); }

    public void ClearTag(String tag) {
        if (tag == null || tag.isEmpty()) { FirebaseError("ClearTag", "Tag empty."); return; }
        String url = buildUrl(tag);
        if (url == null) { FirebaseError("ClearTag", "URL or bucket not set."); return; }
        new ClearTagTask(this, url, tag).execute();
    }

    public void TagListReceived(List tags) { EventDispatcher.dispatchEvent(this, "TagListReceived", tags); }

    public void GetTagList() {
        // An empty tag addresses the bucket root, giving base + bucket + "/.json".
        String url = buildUrl("");
        if (url == null) { FirebaseError("GetTagList", "URL or bucket not set."); return; }
        new GetTagListTask(this, url).execute();
    }

    public void TagMoved(String fromTag, String toTag) {
        EventDispatcher.dispatchEvent(this, "TagMoved", fromTag, toTag);
    }

    public void MoveData(String fromTag, String toTag) {
        if (fromTag == null || fromTag.isEmpty()) { FirebaseError("MoveData", "Source tag empty."); return; }
        if (toTag   == null || toTag.isEmpty())   { FirebaseError("MoveData", "Destination tag empty."); return; }
        // Both URLs are built and checked before any task starts, so nothing is sent if either one
        // is unavailable.
        String fromUrl = buildUrl(fromTag);
        String toUrl   = buildUrl(toTag);
        if (fromUrl == null || toUrl == null) {
            FirebaseError("MoveData", "URL or bucket not set."); return;
        }
        new MoveDataTask(this, fromUrl, fromTag, toUrl, toTag).execute();
    }

    public void GotServerTimestamp(long timestamp, String requestID) {
        EventDispatcher.dispatchEvent(this, "GotServerTimestamp", timestamp, requestID);
    }

    public void GetServerTimestamp() {
        // Uses the fixed child "__servertime__" directly under the bucket.
        String url = buildUrl("__servertime__");
        if (url == null) { FirebaseError("GetServerTimestamp", "URL or bucket not set."); return; }
        new ServerTimestampTask(this, url).execute();
    }

    public void TagExistResult(String tag, boolean exists) {
        EventDispatcher.dispatchEvent(this, "TagExistResult", tag, exists);
    }

    public void TagExists(String tag) {
        if (tag == null || tag.isEmpty()) { FirebaseError("TagExists", "Tag empty."); return; }
        String url = buildUrl(tag);
        if (url == null) { FirebaseError("TagExists", "URL or bucket not set."); return; }
        new TagExistsTask(this, url, tag).execute();
    }

    public void ValueAppended(String tag) {
        EventDispatcher.dispatchEvent(this, "ValueAppended", tag);
    }

    public void AppendValue(String tag, Object value) {
        if (tag == null || tag.isEmpty()) { FirebaseError("AppendValue", "Tag empty."); return; }
        String url = buildUrl(tag);
        if (url == null) { FirebaseError("AppendValue", "URL or bucket not set."); return; }
        new AppendValueTask(this, url, value, tag).execute();
    }

    public void DatabaseBackedUp(String backupTag, String backupNode) {
        EventDispatcher.dispatchEvent(this, "DatabaseBackedUp", backupTag, backupNode);
    }

    public void BackupDatabase(String backupTag) {
        if (backupTag == null || backupTag.isEmpty()) {
            FirebaseError("BackupDatabase", "Backup label empty."); return;
        }
        // The backup reads from the bucket root, not from a tag.
        String url = buildUrl("");
        if (url == null) { FirebaseError("BackupDatabase", "URL or bucket not set."); return; }
        new BackupDatabaseTask(this, url, backupTag).execute();
    }

    public void DatabaseRestored(String details) {
        EventDispatcher.dispatchEvent(this, "DatabaseRestored", details);
    }

    public void RestoreDatabase(String backupTag, String jsonValue) {
        if (backupTag == null || backupTag.isEmpty()) {
            FirebaseError("RestoreDatabase", "Backup label empty."); return;
        }
        if (jsonValue == null || jsonValue.trim().isEmpty()) {
            FirebaseError("RestoreDatabase", "JSON content is empty."); return;
        }
        String url = buildUrl("");
        if (url == null) { FirebaseError("RestoreDatabase", "URL or bucket not set."); return; }
        try {
            // The parse result is discarded; only success matters. "[1,2]" fails as an object,
            // passes as an array and goes on. "abc" fails both, and only the array parser's
            // message is reported.
            new JSONObject(jsonValue); // validate
        } catch (Exception e) {
            try {
                new JSONArray(jsonValue); // try array
            } catch (Exception e2) {
                FirebaseError("RestoreDatabase", "Invalid JSON content: " + e2.getMessage()); return;
            }
        }
        new RestoreDatabaseTask(this, url, jsonValue, backupTag).execute();
    }

    public void DataChanged(String tag, String path, String newValue) {
        EventDispatcher.dispatchEvent(this, "DataChanged", tag, path, newValue);
    }

    public void StartListening(String tag) {
        if (tag == null || tag.isEmpty()) { FirebaseError("StartListening", "Tag empty."); return; }
        String url = buildUrl(tag);
        if (url == null) { FirebaseError("StartListening", "URL or bucket not set."); return; }
        // Stopping first clears the old thread reference. The old thread then sees a different
        // listenerThread and ends, even though listening is set back to true on the next line.
        StopListening();
        listening.set(true);
        listenerThread = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "text/event-stream");
                conn.setConnectTimeout(15000);
                // A timeout of zero means no limit, because the stream can stay silent for long
                // periods between events.
                conn.setReadTimeout(0); // no read timeout for SSE
                conn.connect();
                int code = conn.getResponseCode();
                if (code != 200) {
                    // Events are always raised from the UI thread, never from this background
                    // thread. When this branch returns, the finally block still disconnects.
                    activity.runOnUiThread(
                        () -> FirebaseError("StartListening", "SSE connection failed with HTTP " + code));
                    return;
                }
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line, currentEvent = "";
                StringBuilder dataBuffer = new StringBuilder();
                // The flag and the thread identity are checked before blocking in readLine, so a
                // stopped or replaced listener exits once its current read returns.
                while (listening.get() && listenerThread == Thread.currentThread() && (line = reader.readLine()) != null) {
                    if (line.startsWith("event:")) {
                        // substring(6) removes the "event:" prefix. The name is kept until the
                        // blank line that ends the message.
                        currentEvent = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        // a later data line replaces the earlier one
                        dataBuffer.setLength(0);
                        // substring(5) removes the "data:" prefix.
                        dataBuffer.append(line.substring(5).trim());
                    } else if (line.isEmpty() && dataBuffer.length() > 0) {
                        // end of SSE message
                        if (currentEvent.equals("put") || currentEvent.equals("patch")) {
                            // The text is copied to a final local because the buffer is reset
                            // before the posted runnable runs.
                            final String json = dataBuffer.toString();
                            activity.runOnUiThread(() -> {
                                try {
                                    JSONObject obj  = new JSONObject(json);
                                    // Example: {"path":"/a","data":5} gives DataChanged(tag, "/a",
                                    // "5"). A JSON null for data becomes "", and objects or arrays
                                    // arrive as their JSON text.
                                    String path     = obj.optString("path", "/");
                                    String dataStr  = obj.isNull("data") ? "" : obj.get("data").toString();
                                    DataChanged(tag, path, dataStr);
                                } catch (Exception e) {
                                    // A payload that is not a JSON object is delivered raw with
                                    // path "/".
                                    DataChanged(tag, "/", json);
                                }
                            });
                        }
                        dataBuffer.setLength(0);
                        currentEvent = "";
                    }
                }
                reader.close();
            } catch (Exception e) {
                // Errors are reported only if this thread is still the active listener, so
                // StopListening or a restart does not raise FirebaseError for the connection it
                // abandoned.
                if (listening.get() && listenerThread == Thread.currentThread()) {
                    activity.runOnUiThread(
                        () -> FirebaseError("StartListening", e.getMessage()));
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
        // Daemon status keeps this blocked reader from holding the process open.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * Calling this with no listener only clears the flag. Clearing the field makes the running
     * thread fail its identity check at its next loop pass.
     */
    public void StopListening() {
        listening.set(false);
        if (listenerThread != null) {
            listenerThread.interrupt();
            listenerThread = null;
        }
    }

    public void MultipleTagsStored(YailList tags) {
        EventDispatcher.dispatchEvent(this, "MultipleTagsStored", tags);
    }

    public void GotMultipleValues(YailList tags, YailList values) {
        EventDispatcher.dispatchEvent(this, "GotMultipleValues", tags, values);
    }

    public void MultipleTagsDeleted(YailList tags) {
        EventDispatcher.dispatchEvent(this, "MultipleTagsDeleted", tags);
    }

    public void StoreMultipleTags(YailList tags, YailList values) {
        // Only the lengths are compared here. Two empty lists pass this check, unlike the
        // empty-list checks in GetMultipleTags and DeleteMultipleTags.
        if (tags.size() != values.size()) {
            FirebaseError("StoreMultipleTags", "tags and values lists must be the same length.");
            return;
        }
        String url = buildUrl("");
        if (url == null) { FirebaseError("StoreMultipleTags", "URL or bucket not set."); return; }
        new StoreMultipleTagsTask(this, tags, values, url).execute();
    }

    public void GetMultipleTags(YailList tags) {
        if (tags.size() == 0) { FirebaseError("GetMultipleTags", "Tag list is empty."); return; }
        // No URL is built or checked here; the task receives only the component and the tags.
        new GetMultipleTagsTask(this, tags).execute();
    }

    public void DeleteMultipleTags(YailList tags) {
        if (tags.size() == 0) { FirebaseError("DeleteMultipleTags", "Tag list is empty."); return; }
        new DeleteMultipleTagsTask(this, tags).execute();
    }

    public void SearchByValue(String parentTag, String key) {
        if (parentTag == null || parentTag.isEmpty()) {
            FirebaseError("SearchByValue", "Tag empty."); return;
        }
        String url = buildUrl(parentTag);
        if (url == null) { FirebaseError("SearchByValue", "URL or bucket not set."); return; }
        // The search key is passed on as given, with no empty check.
        new SearchByValueTask(this, url, key, parentTag).execute();
    }

    public void SearchResults(String key, String searchKey,
                              YailList matchingTags, YailList matchingValues) {
        EventDispatcher.dispatchEvent(this, "SearchResults",
            key, searchKey, matchingTags, matchingValues);
    }

    public void DatabaseRulesSet() { EventDispatcher.dispatchEvent(this, "DatabaseRulesSet"); }

    public void SetDatabaseRules(String auth, String rulesJson) {
        // Rules are addressed from the base URL alone, so projectBucket is not required.
        if (firebaseUrl.isEmpty()) { FirebaseError("SetDatabaseRules", "FirebaseURL not set."); return; }
        if (rulesJson == null || rulesJson.trim().isEmpty()) {
            FirebaseError("SetDatabaseRules", "Rules JSON empty."); return;
        }
        try {
            // The rules must parse as a JSON object; a JSON array is rejected.
            new JSONObject(rulesJson); // validate JSON
        } catch (Exception e) {
            FirebaseError("SetDatabaseRules", "Invalid rules JSON: " + e.getMessage()); return;
        }
        String base = firebaseUrl.endsWith("/") ? firebaseUrl : firebaseUrl + "/";
        // The auth value is appended as it is. For a base "B" the URL becomes
        // "B/.settings/rules.json?auth=" followed by auth.
        String url  = base + ".settings/rules.json?auth=" + auth;
        new SetRulesTask(this, url, rulesJson).execute();
    }

    public void GotDatabaseRules(String rulesJson) {
        EventDispatcher.dispatchEvent(this, "GotDatabaseRules", rulesJson);
    }

    public void GetDatabaseRules(String auth) {
        if (firebaseUrl.isEmpty()) { FirebaseError("GetDatabaseRules", "FirebaseURL not set."); return; }
        String base = firebaseUrl.endsWith("/") ? firebaseUrl : firebaseUrl + "/";
        String url  = base + ".settings/rules.json?auth=" + auth;
        new GetRulesTask(this, url).execute();
    }

    /**
     * Single error event for every action, including the ones raised from the listener thread
     * through runOnUiThread.
     */
    public void FirebaseError(String functionName, String message) {
        EventDispatcher.dispatchEvent(this, "FirebaseError", functionName, message);
    }

    /**
     * Returns null when either setting is empty, and every caller checks for that. Example: base
     * "B", bucket "app" and tag "/users/1" give "B/app/users/1.json". Callers pass a non-null tag.
     */
    public final String buildUrl(String tag) {
        if (firebaseUrl.isEmpty() || projectBucket.isEmpty()) return null;
        String base = firebaseUrl.endsWith("/") ? firebaseUrl : firebaseUrl + "/";
        String clean = tag.startsWith("/") ? tag.substring(1) : tag;
        return base + projectBucket + "/" + clean + ".json";
    }
    
    /**
     * Decodes a JSON response. A string containing a comma becomes a list of trimmed parts, and
     * split with -1 keeps trailing empties: the JSON text "a, b," gives ("a" "b" ""). Other values
     * return their toString text, JSON null returns "", and a parse failure returns rawValue
     * unchanged.
     */
    public static Object parseValue(FirebaseRealtimeDBLite firebase, String rawValue) {
        try {
            Object parsed = JsonUtil.getObjectFromJson(rawValue);
            String   valueStr = parsed instanceof String ? (String) parsed : (parsed == null ? "" : parsed.toString());
            if (parsed instanceof String && valueStr.contains(",")) {
                String[] parts = valueStr.split(",", -1);
                List<String> list = new ArrayList<>();
                for (String s : parts) list.add(s.trim());
                return YailList.makeList(list);
            }
            return valueStr;
        } catch (Exception e) {
            return rawValue;
        }
    }

    /**
     * The inverse of parseValue for lists: a list (a b) is joined to "a,b" and sent as a quoted
     * JSON string, which parseValue splits back into a list. Text that already looks like a JSON
     * object, array, quoted string, boolean or plain decimal number is sent raw. So "42" is stored
     * as a number and "-3.5" passes, while "hello" or "1e5" is quoted.
     */
    public static String encodeValue(FirebaseRealtimeDBLite firebase, Object value) {
        if (value instanceof YailList) {
            YailList list = (YailList) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(list.getString(i));
            }
            return JSONObject.quote(sb.toString());
        }
        String str = value.toString();
        if ((str.startsWith("{")  && str.endsWith("}"))  ||
        (str.startsWith("[")  && str.endsWith("]"))  ||
        (str.startsWith("\"") && str.endsWith("\"")) ||
        str.matches("^(true|false|-?\\d+(\\.\\d+)?)$")) {
            return str;
        }
        return JSONObject.quote(str);
    }

    /**
     * Blocks the calling thread. It makes up to retryAttempts tries and returns the body of the
     * first 2xx response. A non-2xx response is read from the error stream and thrown as "HTTP
     * code: body", so it is retried like a network error. With the defaults of 3 tries and 2000
     * ms, a call that keeps failing sleeps twice, for 4000 ms in total, plus the time each try
     * takes.
     */
    public static String sendHttpRequest(FirebaseRealtimeDBLite firebase, String urlStr,
                                         String method, String body) {
        int attempts = firebase.retryAttempts;
        Exception lastEx = null;
        for (int i = 1; i <= attempts; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(10000);
                // A null body sends no payload and no Content-Type header.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                    writer.write(body);
                    writer.close();
                }
                conn.connect();
                int code = conn.getResponseCode();
                BufferedReader reader;
                if (code >= 200 && code < 300) {
                    reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                } else {
                    reader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                }
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                if (code >= 200 && code < 300) return sb.toString();
                else throw new Exception("HTTP " + code + ": " + sb.toString());
            } catch (Exception e) {
                lastEx = e;
                if (i < attempts) {
                    // There is no sleep after the final attempt. An interrupted sleep is ignored
                    // and the loop goes on.
                    try { Thread.sleep(firebase.retryDelayMs); } catch (InterruptedException ie) { /* ignore */ }
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // lastEx is set here as long as at least one attempt ran, which the RetryAttempts setter
        // enforces. The last exception is rethrown unchecked, so callers see the original type and
        // message.
        throw sneakyThrow(lastEx);
    }

    // Shows the purchase dialog unless the signing certificate's issuer CN is accepted.
    public final void checkSigner() {
        try {
            // Only the first signature is examined. Any failure here, such as a missing signature
            // or an unparsable certificate, reaches the catch block and shows the dialog.
            PackageInfo info = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            X509Certificate cert = (X509Certificate) CertificateFactory
                .getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
            Principal issuer = cert.getIssuerDN();
            String   dn      = issuer.getName();
            String   cn      = "";
            // Takes the first "CN=" component of the issuer name. If there is none, cn stays
            // empty, neither test below matches and the dialog is shown.
            for (String part : dn.split(",")) {
                part = part.trim();
                if (part.startsWith("CN=")) { cn = part.substring(3); break; }
            }
            // The certificate is accepted when the CN contains either of two fixed substrings.
            boolean allowedByCN    = cn.contains("Android");
            boolean purchasedByCN  = cn.contains("owner@mail.example");
            if (!allowedByCN && !purchasedByCN) showPurchaseDialog();
        } catch (Exception e) {
            e.printStackTrace();
            showPurchaseDialog();
        }
    }

    // Re-shows itself a while after being dismissed.
    public final void showPurchaseDialog() {
        // Built on the UI thread because this method is also called from the constructor path,
        // which may not be on it. The positive button opens a payment page through an ACTION_VIEW
        // intent.
        activity.runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Warning")
                .setMessage("Extension not purchased!")
                .setCancelable(true)
                .setPositiveButton("Purchase", (d, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.paypal.com/ncp/payment/YOUR_PAYMENT_ID"));
                    activity.startActivity(intent);
                    d.dismiss();
                })
                .create();
            dialog.show();
            // Each dismissal schedules this method again on the main looper after 2,000,000 ms,
            // about 33 minutes. The dialog therefore keeps returning for as long as the process
            // lives.
            dialog.setOnDismissListener(dlg ->
                new Handler(Looper.getMainLooper()).postDelayed(
                    this::showPurchaseDialog, 2000000));
        });
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
