// Stand-in for androidx.recyclerview (not served here): the vertical layout, which RecyclerView itself stacks.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Ignores the context and places nothing; the real manager measures and lays out the rows
     * itself.
     */
    public LinearLayoutManager(Context context) {
    }
}
