/*
 * Sets a single child key of the node at groupUrl with a PATCH of the one-member object made of
 * the quoted key and the encoded value, so the node's other children stay unchanged, then raises
 * ValueUpdated with tag.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

import org.json.JSONObject;

public class UpdateValueTask extends FirebaseTask {

    public final Object value;
    public final String key, groupUrl, tag;

    public UpdateValueTask(FirebaseRealtimeDBLite firebase, Object value, String key, String groupUrl, String tag) {
        super(firebase, "UpdateValue");
        this.value = value;
        this.key = key;
        this.groupUrl = groupUrl;
        this.tag = tag;
    }

    @Override
    public Object run() {
        return patch(groupUrl, "{" + JSONObject.quote(key) + ":" + FirebaseRealtimeDBLite.encodeValue(firebase, value) + "}");
    }

    @Override
    public void done(Object result) { firebase.ValueUpdated(tag); }
}
