package cyrenor.android.utils.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.o {
        private final int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void g(Rect rect, View view, RecyclerView parent, RecyclerView.z state) {
            // Every side gets the full spacing, so adjacent items end up twice spacing apart.
            rect.set(spacing, spacing, spacing, spacing);
        }
    }
