/*
 * Gets the server's clock in three requests: a POST of a timestamp placeholder creates a child
 * with a generated name, a GET reads the number written there, and a DELETE removes it.
 * GotServerTimestamp then fires with that number and the name.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

import org.json.JSONObject;

public class ServerTimestampTask extends FirebaseTask {

    public final String url;
    public String name;

    public ServerTimestampTask(FirebaseRealtimeDBLite firebase, String url) {
        super(firebase, "GetServerTimestamp");
        this.url = url;
    }

    // Firebase writes its own time in place of {".sv":"timestamp"}; the written node is read back, then removed.
    @Override
    public Object run() throws Exception {
        // name is a field because done needs it after run returns; the POST reply is an object
        // whose name member holds the new child's key.
        name = new JSONObject(send(url, "POST", "{\".sv\":\"timestamp\"}")).getString("name");
        String nodeUrl = firebase.buildUrl("__servertime__/" + name);
        // The GET reply is the bare number the server wrote, parsed directly as a long.
        long timestamp = Long.parseLong(send(nodeUrl, "GET", null));
        send(nodeUrl, "DELETE", null);
        return timestamp;
    }

    @Override
    public void done(Object result) { firebase.GotServerTimestamp((Long) result, name); }
}
