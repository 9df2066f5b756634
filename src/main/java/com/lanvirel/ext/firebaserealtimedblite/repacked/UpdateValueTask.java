package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

import org.json.JSONObject;

public class UpdateValueTask extends FirebaseTask {

    public final Object value;
    public final String idx, groupUrl, tag;

    public UpdateValueTask(FirebaseRealtimeDBLite firebase, Object value, String idx, String groupUrl, String tag) {
        super(firebase, "UpdateValue");
        this.value = value;
        this.idx = idx;
        this.groupUrl = groupUrl;
        this.tag = tag;
    }

    @Override
    public Object run() {
        return patch(groupUrl, "{" + JSONObject.quote(idx) + ":" + FirebaseRealtimeDBLite.encodeValue(firebase, value) + "}");
    }

    @Override
    public void done(Object result) { firebase.ValueUpdated(tag); }
}
