package cyrenor.android.utils.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import cyrenor.android.utils.CyrenorUtils;

public class ZenDialogs {
    public static final DialogInterface.OnClickListener noOpClickListener = (dialog1, which1) -> {
    };

    public static class ZenAlertDialogBuilder extends androidx.appcompat.app.a.a_2 {
        /**
         * Computed once when the class loads.
         */
        private static final int paddingPx = CyrenorUtils.dpToPx(24.0F);
        private View customView;

        public ZenAlertDialogBuilder(Context context, int themeStyle) {
            super(new ContextThemeWrapper(context, themeStyle));
        }

        @Override
        public androidx.appcompat.app.a a() {
            androidx.appcompat.app.a dialog = super.a();
            if (customView != null) {
                // Attached only at create time, after super.a(), with 24dp horizontal padding and
                // no vertical padding.
                dialog.g(customView, paddingPx, 0, paddingPx, 0);
            }
            return dialog;
        }

        /**
         * Keeps the view instead of passing it to super, so a() can add the padding. Returns this
         * for chaining.
         */
        @Override
        public androidx.appcompat.app.a.a_2 n(View view) {
            customView = view;
            return this;
        }

        public void addCancelButton() {
            g(android.R.string.cancel, noOpClickListener);
        }

        public void addOkButton(DialogInterface.OnClickListener onClickListener) {
            i(android.R.string.ok, onClickListener);
        }
    }
}
