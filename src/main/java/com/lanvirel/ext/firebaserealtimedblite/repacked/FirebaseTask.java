package com.lanvirel.ext.firebaserealtimedblite.repacked;

import android.os.AsyncTask;

import com.lanvirel.ext.firebaserealtimedblite.FirebaseRealtimeDBLite;

// What every task shares: its requests in the background, then its block's event,
// or FirebaseError with the block's name on any failure.
public abstract class FirebaseTask extends AsyncTask<Void, Void, Object> {

    public final FirebaseRealtimeDBLite firebase;
    public final String block;
    /**
     * Written on the background thread and read in onPostExecute on the main thread.
     */
    public Exception error = null;

    public FirebaseTask(FirebaseRealtimeDBLite firebase, String block) {
        this.firebase = firebase;
        this.block = block;
    }

    public abstract Object run() throws Exception;

    public abstract void done(Object result);

    public String send(String url, String method, String body) {
        // Thrown inside run, so it ends as FirebaseError with this message.
        if (url == null) throw new IllegalStateException("URL or bucket not set.");
        return FirebaseRealtimeDBLite.sendHttpRequest(firebase, url, method, body);
    }

    // HttpURLConnection refuses PATCH; Firebase takes a POST that names it instead.
    public String patch(String url, String body) {
        return send(url + "?x-http-method-override=PATCH", "POST", body);
    }

    @Override
    protected Object doInBackground(Void... none) {
        // Every exception, including a missing url, is kept rather than thrown, so the outcome is
        // only reported on the main thread.
        try { return run(); } catch (Exception e) { error = e; return null; }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only the message is passed on. An exception without one gives null.
        if (error != null) firebase.FirebaseError(block, error.getMessage());
        else done(result);
    }
}
