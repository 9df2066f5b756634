/*
 * Deletes each tag in the list with its own DELETE request, one after another, with URLs from
 * firebase.buildUrl and replies ignored. MultipleTagsDeleted fires once with the whole list only
 * if no request threw; a failure stops the loop and leaves the earlier deletions in place.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;
import com.google.appinventor.components.runtime.util.YailList;

public class DeleteMultipleTagsTask extends FirebaseTask {

    public final YailList tags;

    public DeleteMultipleTagsTask(FirebaseRealtimeDBLite firebase, YailList tags) {
        super(firebase, "DeleteMultipleTags");
        this.tags = tags;
    }

    @Override
    public Object run() {
        for (int i = 0; i < tags.size(); i++) send(firebase.buildUrl(tags.getString(i)), "DELETE", null);
        return null;
    }

    @Override
    public void done(Object result) { firebase.MultipleTagsDeleted(tags); }
}
