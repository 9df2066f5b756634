/*
 * Reads everything under url with one GET and hands the raw reply text, unparsed, to
 * DatabaseBackedUp with backupTag, so it can later be written back exactly as it came.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class BackupDatabaseTask extends FirebaseTask {

    public final String url, backupTag;

    public BackupDatabaseTask(FirebaseRealtimeDBLite firebase, String url, String backupTag) {
        super(firebase, "BackupDatabase");
        this.url = url;
        this.backupTag = backupTag;
    }

    @Override
    public Object run() { return send(url, "GET", null); }

    @Override
    public void done(Object result) { firebase.DatabaseBackedUp(backupTag, (String) result); }
}
