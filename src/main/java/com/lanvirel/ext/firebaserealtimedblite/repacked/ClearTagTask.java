/*
 * Empties a tag without removing it: a PUT of the JSON empty string leaves the node present, so
 * TagExists still reports true, and TagCleared then fires with the tag.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class ClearTagTask extends FirebaseTask {

    public final String url, tag;

    public ClearTagTask(FirebaseRealtimeDBLite firebase, String url, String tag) {
        super(firebase, "ClearTag");
        this.url = url;
        this.tag = tag;
    }

    @Override
    public Object run() {
        return send(url, "PUT", "\"\"");
    }

    @Override
    public void done(Object result) { firebase.TagCleared(tag); }
}
