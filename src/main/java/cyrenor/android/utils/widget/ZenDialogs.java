package cyrenor.android.utils.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import cyrenor.android.utils.CyrenorUtils;

public class ZenDialogs {
    public static final DialogInterface.OnClickListener noOpClickListener = (dialog, which) -> {
    };

    public static class ZenAlertDialogBuilder extends androidx.appcompat.app.AlertDialog.Builder {
        /**
         * Computed once when the class loads.
         */
        private static final int paddingPx = CyrenorUtils.dpToPx(24.0F);
        private View customView;

        public ZenAlertDialogBuilder(Context context, int themeStyle) {
            super(new ContextThemeWrapper(context, themeStyle));
        }

        @Override
        public androidx.appcompat.app.AlertDialog create() {
            androidx.appcompat.app.AlertDialog dialog = super.create();
            if (customView != null) {
                // Attached only at create time, after super.create(), with 24dp horizontal padding and
                // no vertical padding.
                dialog.setView(customView, paddingPx, 0, paddingPx, 0);
            }
            return dialog;
        }

        /**
         * Keeps the view instead of passing it to super, so create() can add the padding. Returns this
         * for chaining.
         */
        @Override
        public androidx.appcompat.app.AlertDialog.Builder setView(View view) {
            customView = view;
            return this;
        }

        public void addCancelButton() {
            setNegativeButton(android.R.string.cancel, noOpClickListener);
        }

        public void addOkButton(DialogInterface.OnClickListener onClickListener) {
            setPositiveButton(android.R.string.ok, onClickListener);
        }
    }
}
