// Stand-in for the Android Support Library's RecyclerView: a ScrollView holding one vertical
// LinearLayout with one row per adapter item, rebuilt whenever the data changes.
package android.support.v7.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView here, where the library's RecyclerView is a ViewGroup that lays out and recycles
 * only the visible rows; here every item gets its own view.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private Adapter<?> adapter;
    private int pendingScrollRow = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Rows are rebuilt in full, so a fixed size changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.setRecyclerView(this);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    LinearLayout getRows() {
        return rows;
    }

    /** Scrolls row {@code index} to the top once the rows are laid out. */
    void scrollToRowAfterLayout(int index) {
        pendingScrollRow = index;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollRow != NO_POSITION) {
            View row = rows.getChildAt(pendingScrollRow);
            pendingScrollRow = NO_POSITION;
            if (row != null) {
                scrollTo(0, rows.getTop() + row.getTop() - getPaddingTop());
            }
        }
    }

    private void rebuildRows() {
        rows.removeAllViews();
        if (adapter != null) {
            adapter.addRows(rows);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Rebuilds the rows of the attached RecyclerView on the main thread. */
        public final void notifyDataSetChanged() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (recyclerView != null) {
                    recyclerView.rebuildRows();
                }
            } else {
                // Posts to the main thread when called from another thread, a hand-off the library
                // does not make.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        private void addRows(LinearLayout parent) {
            int count = getItemCount();
            for (int i = 0; i < count; i++) {
                // viewType is always 0 here, where the library passes getItemViewType(position).
                VH holder = onCreateViewHolder(parent, 0);
                onBindViewHolder(holder, i);
                parent.addView(holder.itemView);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
