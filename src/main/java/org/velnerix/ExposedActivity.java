package org.velnerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.velnerix.nav.StorageAccess;
import org.velnerix.search.SupportDialog;
import org.velnerix.service.LibraryPaths;
import org.velnerix.widget.BaseActivity;

import java.io.File;

/**
 * A plain text page. start shows the shared storage the library reads (its volumes and the
 * Download folder) and whether the app may read it; startInfo shows the app's version and the
 * device.
 */
public class ExposedActivity extends BaseActivity {
    private static final String EXTRA_INFO = "exposed_info";

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ExposedActivity.class));
    }

    public static void startInfo(Activity activity) {
        activity.startActivity(new Intent(activity, ExposedActivity.class).putExtra(EXTRA_INFO, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exposed);
        final TextView text = findViewById(R.id.exposed_text);

        if (getIntent().getBooleanExtra(EXTRA_INFO, false)) {
            setTitle(R.string.exposed_info_title);
            text.setText(SupportDialog.buildReport());
            return;
        }

        setTitle(R.string.exposed_title);
        final StringBuilder sb = new StringBuilder();
        for (File dir : LibraryPaths.getStorageDirs()) {
            sb.append(dir.getPath()).append('\n');
        }
        sb.append(LibraryPaths.getDefaultDir().getPath()).append("\n\n");
        sb.append(getString(StorageAccess.hasAccess() ? R.string.exposed_access : R.string.exposed_no_access));
        text.setText(sb);
    }
}
