/*
 * Lists the keys directly under url with a shallow GET, which returns only the immediate children
 * rather than their contents, and hands them to TagListReceived as a YailList.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GetTagListTask extends FirebaseTask {

    public final String url;

    public GetTagListTask(FirebaseRealtimeDBLite firebase, String url) {
        super(firebase, "GetTagList");
        this.url = url;
    }

    @Override
    public Object run() throws Exception {
        String reply = send(url + "?shallow=true", "GET", null);
        List<String> tags = new ArrayList<>();
        // An absent node replies with the text null and gives an empty list; any other reply must
        // be a JSON object, or the JSONException thrown here reaches FirebaseError.
        if (!reply.equals("null")) {
            for (Iterator<String> keys = new JSONObject(reply).keys(); keys.hasNext(); ) tags.add(keys.next());
        }
        return YailList.makeList(tags);
    }

    @Override
    public void done(Object result) { firebase.TagListReceived((YailList) result); }
}
