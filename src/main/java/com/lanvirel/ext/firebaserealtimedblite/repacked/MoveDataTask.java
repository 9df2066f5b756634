/*
 * Moves a value by copying and then deleting: the raw GET reply from fromUrl is PUT unchanged at
 * toUrl, and fromUrl is deleted only after that PUT returns; TagMoved then reports both tags.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class MoveDataTask extends FirebaseTask {

    public final String fromUrl, fromTag, toUrl, toTag;

    public MoveDataTask(FirebaseRealtimeDBLite firebase, String fromUrl, String fromTag, String toUrl, String toTag) {
        super(firebase, "MoveData");
        this.fromUrl = fromUrl;
        this.fromTag = fromTag;
        this.toUrl = toUrl;
        this.toTag = toTag;
    }

    @Override
    public Object run() {
        // The GET reply goes in as the PUT body unparsed, so an object or a leaf is copied as is;
        // if either request throws, the DELETE below never runs and the source stays.
        send(toUrl, "PUT", send(fromUrl, "GET", null));
        return send(fromUrl, "DELETE", null);
    }

    @Override
    public void done(Object result) { firebase.TagMoved(fromTag, toTag); }
}
