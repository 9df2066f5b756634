/*
 * Writes jsonValue over url with one PUT, replacing what was there, then raises DatabaseRestored
 * with a message built from backupTag, for example Backup 'monday' restored. for the tag monday.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class RestoreDatabaseTask extends FirebaseTask {

    public final String url, jsonValue, backupTag;

    public RestoreDatabaseTask(FirebaseRealtimeDBLite firebase, String url, String jsonValue, String backupTag) {
        super(firebase, "RestoreDatabase");
        this.url = url;
        this.jsonValue = jsonValue;
        this.backupTag = backupTag;
    }

    @Override
    public Object run() { return send(url, "PUT", jsonValue); }

    @Override
    public void done(Object result) { firebase.DatabaseRestored("Backup '" + backupTag + "' restored."); }
}
