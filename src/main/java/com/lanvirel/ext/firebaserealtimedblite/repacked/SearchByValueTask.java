/*
 * Finds the direct children under url whose value, as text, contains key, and reports their names
 * and values in matching order through SearchResults, with parentTag and key. run fills the two
 * lists on the background thread and done reads them afterwards, so results pass through fields
 * rather than the return value.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SearchByValueTask extends FirebaseTask {

    public final String url, key, parentTag;
    public final List<String> matchingTags = new ArrayList<>(), matchingValues = new ArrayList<>();

    public SearchByValueTask(FirebaseRealtimeDBLite firebase, String url, String key, String parentTag) {
        super(firebase, "SearchByValue");
        this.url = url;
        this.key = key;
        this.parentTag = parentTag;
    }

    @Override
    public Object run() throws Exception {
        String reply = send(url, "GET", null);
        // A reply that is not a JSON object, such as null for a missing node or a single leaf
        // value, counts as having no children, so both lists stay empty.
        JSONObject children = reply.startsWith("{") ? new JSONObject(reply) : new JSONObject();
        for (Iterator<String> tags = children.keys(); tags.hasNext(); ) {
            String tag = tags.next(), value = children.get(tag).toString();
            // This is a case-sensitive substring test on each child's text, so key tea matches
            // green tea and iced tea but not coffee; a nested object is matched against its JSON
            // text.
            if (value.contains(key)) { matchingTags.add(tag); matchingValues.add(value); }
        }
        return null;
    }

    @Override
    public void done(Object result) {
        firebase.SearchResults(parentTag, key, YailList.makeList(matchingTags), YailList.makeList(matchingValues));
    }
}
