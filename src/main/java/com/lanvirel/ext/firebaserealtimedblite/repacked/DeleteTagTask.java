/*
 * Removes the node at url with one DELETE and raises TagDeleted with the tag, after which a
 * shallow GET for it, as TagExistsTask sends, reads null.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class DeleteTagTask extends FirebaseTask {

    public final String url, tag;

    public DeleteTagTask(FirebaseRealtimeDBLite firebase, String url, String tag) {
        super(firebase, "DeleteTag");
        this.url = url;
        this.tag = tag;
    }

    @Override
    public Object run() {
        return send(url, "DELETE", null);
    }

    @Override
    public void done(Object result) { firebase.TagDeleted(tag); }
}
