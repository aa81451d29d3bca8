package org.velnerix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.velnerix.widget.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file or a folder on the device's storage. A tap on a folder opens it, a tap on a file
 * picks it, the button picks the folder shown. The path comes back with RESULT_OK in the extra
 * "readera-chosen-file"; callers start it for result 63555.
 */
public class FilepickerActivity extends BaseActivity {
    public static final String EXTRA_FULLSCREEN = "readera-activity-fullscreen";
    public static final String EXTRA_CHOSEN_FILE = "readera-chosen-file";
    private static final String STATE_DIR = "filepicker_dir";

    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private File dir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.filepicker);
        setTitle(R.string.filepicker_title);

        pathView = findViewById(R.id.filepicker_path);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.filepicker_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClick(entries.get(position)));
        findViewById(R.id.filepicker_choose).setOnClickListener(v -> choose(dir));

        final String saved = savedInstanceState != null ? savedInstanceState.getString(STATE_DIR) : null;
        showDir(saved != null ? new File(saved) : Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIR, dir.getPath());
    }

    /** Lists the folder: its parent as "..", then its folders, then its files, hidden ones left out. */
    private void showDir(File d) {
        dir = d;
        pathView.setText(d.getPath());
        entries.clear();
        adapter.clear();

        final File parent = d.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }

        final File[] files = d.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if (f.getName().startsWith(".")) {
                    continue;
                }
                entries.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }

    private void onEntryClick(File f) {
        if (f.isDirectory()) {
            showDir(f);
        } else {
            choose(f);
        }
    }

    private void choose(File f) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CHOSEN_FILE, f.getAbsolutePath()));
        finish();
    }
}
