// Stand-in for App Inventor's runtime: only what FirebaseRealtimeDBLite calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
    Activity $context();
    Form $form();
}
