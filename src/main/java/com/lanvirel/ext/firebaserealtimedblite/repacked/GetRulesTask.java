/*
 * Fetches the database rules at url with one GET and passes the reply text unchanged to
 * GotDatabaseRules; any error is reported under the block name GetDatabaseRules.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class GetRulesTask extends FirebaseTask {

    public final String url;

    public GetRulesTask(FirebaseRealtimeDBLite firebase, String url) {
        super(firebase, "GetDatabaseRules");
        this.url = url;
    }

    @Override
    public Object run() { return send(url, "GET", null); }

    @Override
    public void done(Object result) { firebase.GotDatabaseRules((String) result); }
}
