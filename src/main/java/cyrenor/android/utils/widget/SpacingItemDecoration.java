/*
 * Gives every RecyclerView item the same spacing on all four sides.
 */
package cyrenor.android.utils.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
            // Both neighbours add their own spacing, so adjacent items end up 2 * spacing apart.
            // With spacing 8 the gap is 16.
            rect.set(spacing, spacing, spacing, spacing);
        }
    }
