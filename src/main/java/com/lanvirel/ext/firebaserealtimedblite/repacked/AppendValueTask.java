/*
 * Appends one value to the list stored at a tag in two requests: a GET of the current value, then
 * a PUT of the whole list with the value added at its end. ValueAppended fires with the tag once
 * the PUT returns, and any failure goes to FirebaseError instead.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.List;

public class AppendValueTask extends FirebaseTask {

    public final String url, tag;
    public final Object value;

    public AppendValueTask(FirebaseRealtimeDBLite firebase, String url, Object value, String tag) {
        super(firebase, "AppendValue");
        this.url = url;
        this.value = value;
        this.tag = tag;
    }

    @Override
    public Object run() {
        Object old = FirebaseRealtimeDBLite.parseValue(firebase, send(url, "GET", null));
        List<Object> items = new ArrayList<>();
        if (old instanceof YailList) {
            YailList list = (YailList) old;
            // getObject counts from 0, past the YailList header, so only the stored items are
            // copied.
            for (int i = 0; i < list.size(); i++) items.add(list.getObject(i));
        } else if (!old.toString().isEmpty()) items.add(old);
        items.add(value);
        return send(url, "PUT", FirebaseRealtimeDBLite.encodeValue(firebase, YailList.makeList(items)));
    }

    @Override
    public void done(Object result) { firebase.ValueAppended(tag); }
}
