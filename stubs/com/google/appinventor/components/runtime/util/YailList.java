// Stand-in for App Inventor's runtime: a list of blocks' values.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.List;

public class YailList extends ArrayList<Object> {
    private YailList(List<?> items) { super(items); }

    public static YailList makeList(List<?> items) { return new YailList(items); }

    // As in App Inventor, a raw get(0) is the list's header; getString and getObject count its items from 0.
    @Override
    public Object get(int index) { return index == 0 ? "*list*" : super.get(index - 1); }

    public Object getObject(int index) { return get(index + 1); }

    public String getString(int index) { return String.valueOf(getObject(index)); }
}
