/*
 * Replaces the rules at url with rulesJson in one PUT and raises DatabaseRulesSet on success;
 * errors are reported under the block name SetDatabaseRules.
 */
package com.lanvirel.ext.firebaserealtimedblite.repacked;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

public class SetRulesTask extends FirebaseTask {

    public final String url, rulesJson;

    public SetRulesTask(FirebaseRealtimeDBLite firebase, String url, String rulesJson) {
        super(firebase, "SetDatabaseRules");
        this.url = url;
        this.rulesJson = rulesJson;
    }

    @Override
    public Object run() { return send(url, "PUT", rulesJson); }

    @Override
    public void done(Object result) { firebase.DatabaseRulesSet(); }
}
