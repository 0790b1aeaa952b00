// Stand-in for the support library's LinearLayoutManager (not served by any registry here): scrolls
// and reads the rows of the RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Ignored until set on a view; the library keeps it pending.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /** The adapter position of the first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
