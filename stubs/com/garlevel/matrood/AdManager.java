// Stand-in for the app's ad service, which is not rebuilt here: it shows no ad.
package com.garlevel.matrood;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    /** Would load a banner into the layout; with no ad service the layout stays empty. */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ad service after the screen restarts. */
    public static void resume() {
    }
}
