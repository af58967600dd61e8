// Stand-in for androidx.recyclerview (not served here): a vertical list that creates and binds one item view per position.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private Adapter<?> adapter;
    private LayoutManager layout;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerView = this;
        fill();
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        fill();
    }

    // Like the real one, nothing is shown without a layout manager.
    private void fill() {
        removeAllViews();
        if (adapter != null && layout != null) bindAll(adapter);
    }

    private <VH extends ViewHolder> void bindAll(Adapter<VH> a) {
        for (int i = 0; i < a.getItemCount(); i++) {
            // Always view type 0 and a new holder for every position, all bound at once; the real
            // view asks getItemViewType, binds only visible rows and recycles holders.
            VH holder = a.onCreateViewHolder(this, 0);
            holder.position = i;
            a.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = 0, height = getPaddingTop() + getPaddingBottom();
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthSpec, unbounded);
            width = Math.max(width, child.getMeasuredWidth());
            height += child.getMeasuredHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            // Rebuilds every row at once; the real call only marks the data changed and waits for
            // the next layout pass.
            if (recyclerView != null) recyclerView.fill();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
    }
}
