// Stand-in for App Inventor's runtime: hands a component's event to its form.
package com.google.appinventor.components.runtime;

public class EventDispatcher {
    public static void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        component.form.dispatchEvent(component, eventName, args);
    }
}
