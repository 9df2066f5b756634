/*
 * Stores one value at url with a PUT of its encodeValue JSON, replacing whatever the node held,
 * children included, then raises ValueStored with the tag.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class StoreValueTask extends FirebaseTask {

    public final String url, tag;
    public final Object value;

    public StoreValueTask(FirebaseRealtimeDBLite firebase, String url, Object value, String tag) {
        super(firebase, "StoreValue");
        this.url = url;
        this.value = value;
        this.tag = tag;
    }

    @Override
    public Object run() {
        return send(url, "PUT", FirebaseRealtimeDBLite.encodeValue(firebase, value));
    }

    @Override
    public void done(Object result) { firebase.ValueStored(tag); }
}
