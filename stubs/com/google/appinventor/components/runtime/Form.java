// Stand-in for App Inventor's runtime: a screen; an app overrides dispatchEvent to handle events.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer {
    public Activity $context() { return this; }
    public Form $form() { return this; }

    public void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) { }
}
