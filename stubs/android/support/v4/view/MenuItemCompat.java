// Stand-in for the support library's MenuItemCompat (not served by any registry here): hands on to
// the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
