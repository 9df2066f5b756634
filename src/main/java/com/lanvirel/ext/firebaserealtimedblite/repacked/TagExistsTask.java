/*
 * Checks whether anything is stored at url with a shallow GET, which replies with the text null
 * for an absent node; any other reply, even the empty string ClearTag leaves, counts as present.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class TagExistsTask extends FirebaseTask {

    public final String url, tag;

    public TagExistsTask(FirebaseRealtimeDBLite firebase, String url, String tag) {
        super(firebase, "TagExists");
        this.url = url;
        this.tag = tag;
    }

    @Override
    public Object run() { return !send(url + "?shallow=true", "GET", null).equals("null"); }

    @Override
    public void done(Object result) { firebase.TagExistResult(tag, (Boolean) result); }
}
