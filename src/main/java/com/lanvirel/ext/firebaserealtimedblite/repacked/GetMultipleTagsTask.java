/*
 * Reads several tags in order, one GET each with URLs from firebase.buildUrl, parses each reply
 * with parseValue and collects the results in a YailList whose item i belongs to tag i.
 * GotMultipleValues receives both lists. A failing request stops the loop, so no partial list
 * reaches the event.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.List;

public class GetMultipleTagsTask extends FirebaseTask {

    public final YailList tags;

    public GetMultipleTagsTask(FirebaseRealtimeDBLite firebase, YailList tags) {
        super(firebase, "GetMultipleTags");
        this.tags = tags;
    }

    @Override
    public Object run() {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            values.add(FirebaseRealtimeDBLite.parseValue(firebase, send(firebase.buildUrl(tags.getString(i)), "GET", null)));
        }
        return YailList.makeList(values);
    }

    @Override
    public void done(Object result) { firebase.GotMultipleValues(tags, (YailList) result); }
}
