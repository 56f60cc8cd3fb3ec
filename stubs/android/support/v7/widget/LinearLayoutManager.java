// Stand-in for the Android Support Library's LinearLayoutManager: scrolls its RecyclerView to a row
// and reports the first row wholly on screen.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager {

    private RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /** After layout, scrolls the list so row {@code position} is at the top. */
    public void scrollToPosition(int position) {
        // Always brings the row to the top, where the library scrolls only as far as needed to
        // show it; with no RecyclerView attached, the call is dropped.
        if (recyclerView != null) {
            recyclerView.scrollToRowAfterLayout(position);
        }
    }

    /** Index of the first row wholly inside the visible area, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getHeight() <= 0) {
            return RecyclerView.NO_POSITION;
        }
        int visibleTop = recyclerView.getScrollY() + recyclerView.getPaddingTop();
        int visibleBottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
        LinearLayout rows = recyclerView.getRows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            int top = rows.getTop() + row.getTop();
            int bottom = rows.getTop() + row.getBottom();
            if (top >= visibleTop && bottom <= visibleBottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
