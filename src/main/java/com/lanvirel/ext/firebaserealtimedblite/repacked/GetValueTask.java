/*
 * Reads one tag with a GET, turns the reply into a block value with parseValue and raises
 * ValueRetrieved with the tag and that value.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;
import com.google.appinventor.components.runtime.util.YailList;

public class GetValueTask extends FirebaseTask {

    public final String url, tag;

    public GetValueTask(FirebaseRealtimeDBLite firebase, String url, String tag) {
        super(firebase, "GetValue");
        this.url = url;
        this.tag = tag;
    }

    @Override
    public Object run() {
        return FirebaseRealtimeDBLite.parseValue(firebase, send(url, "GET", null));
    }

    @Override
    public void done(Object result) {
        // ValueRetrieved gets a YailList when the parsed value is a list and a String otherwise,
        // so parseValue must return one of those two types.
        if (result instanceof YailList) firebase.ValueRetrieved(tag, (YailList) result);
        else firebase.ValueRetrieved(tag, (String) result);
    }
}
