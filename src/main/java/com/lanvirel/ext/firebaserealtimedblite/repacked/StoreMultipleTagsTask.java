/*
 * Writes several tags in one request: the tag-value pairs become one JSON object, which patch
 * sends as a PATCH to url, updating only the named children and leaving the others as they were.
 * MultipleTagsStored then fires with the tag list.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;
import com.google.appinventor.components.runtime.util.YailList;

import org.json.JSONObject;

public class StoreMultipleTagsTask extends FirebaseTask {

    public final YailList tags, values;
    public final String url;

    public StoreMultipleTagsTask(FirebaseRealtimeDBLite firebase, YailList tags, YailList values, String url) {
        super(firebase, "StoreMultipleTags");
        this.tags = tags;
        this.values = values;
        this.url = url;
    }

    @Override
    public Object run() {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.getString(i);
            // The first pair opens the object with a brace and later pairs are joined by commas; a
            // leading slash is cut from each tag before quoting, so tags /a and b/c give the keys
            // "a" and "b/c", each followed by encodeValue of its value.
            body.append(i > 0 ? "," : "{").append(JSONObject.quote(tag.startsWith("/") ? tag.substring(1) : tag))
                .append(":").append(FirebaseRealtimeDBLite.encodeValue(firebase, values.getObject(i)));
        }
        return patch(url, body.append("}").toString());
    }

    @Override
    public void done(Object result) { firebase.MultipleTagsStored(tags); }
}
