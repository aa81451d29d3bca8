/*
 * Shows a date header, replacing today's and yesterday's formatted dates with fixed strings. Both
 * keys are formatted once in the constructor with the default date format, so bindDate only
 * matches dates formatted the same way.
 */
package org.velnerix.library.cards;

import android.view.View;

import org.velnerix.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import cyrenor.android.utils.CyrenorUtils;

public class DateLabelCard extends BaseHolder {
    private final String todayKey;
    private final String yesterdayKey;

    public DateLabelCard(View itemView) {
        super(itemView);

        final DateFormat fmt = DateFormat.getDateInstance();
        todayKey = fmt.format(System.currentTimeMillis());
        yesterdayKey = fmt.format(yesterday());
    }

    private Date yesterday() {
        final Calendar cal = Calendar.getInstance();
        // Calendar.add rolls the month and year as needed; for example, the first day of a month
        // becomes the last day of the previous month.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    public void bindDate(String date) {
        final String title;

        // Only an exact string match swaps in a fixed string; any other date is shown as passed.
        if (date.equals(todayKey)) {
            title = CyrenorUtils.getString(R.string.adh);
        } else if (date.equals(yesterdayKey)) {
            title = CyrenorUtils.getString(R.string.af9);
        } else {
            title = date;
        }

        textView.setText(title);
    }
}
