/*
 * Gives every item of a RecyclerView the same fixed inset on each side, tripled below.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                                 RecyclerView parent, RecyclerView.State state) {
        // إضافة مسافة بين العناصر
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.top = spacing;
        // With spacing 8, an item gets 8 on the left, right and top and 24 below, so vertically
        // adjacent items are 32 apart.
        outRect.bottom = spacing * 3;
    }
}
