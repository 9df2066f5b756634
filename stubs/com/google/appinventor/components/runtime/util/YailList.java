// Stand-in for App Inventor's runtime: a list of blocks' values.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.List;

public class YailList extends ArrayList<Object> {
    private YailList(List<?> items) { super(items); }

    public static YailList makeList(List<?> items) { return new YailList(items); }

    public String getString(int index) { return String.valueOf(get(index)); }
}
