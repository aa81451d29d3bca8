package org.velnerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.File;

import org.velnerix.book.LangInfo;
import org.velnerix.library.LibrarySnackbarManager;
import org.velnerix.library.RuriFragment;
import org.velnerix.library.SelectionHost;
import org.velnerix.search.InfoDialog;
import org.velnerix.widget.BaseActivity;

/**
 * One library place (a folder, an author, a search result...) listed in its own screen by a
 * RuriFragment. Back leaves the screen once the fragment has nothing left to undo; it never goes up.
 */
public class SimpleDocsListActivity extends BaseActivity {
    private static final String EXTRA_FULLSCREEN = "readera-activity-fullscreen";

    private RuriFragment fragment;

    public static void start(Activity activity, LangInfo doc) {
        start(activity, doc, false);
    }

    public static void start(Activity activity, LangInfo doc, boolean fullscreen) {
        final Intent intent = new Intent(activity, SimpleDocsListActivity.class);
        intent.setData(doc.toUri());
        intent.putExtra(EXTRA_FULLSCREEN, fullscreen);
        activity.startActivity(intent);
    }

    /** The same as start, callable from a background thread. */
    public static void open(final Activity activity, final LangInfo doc) {
        activity.runOnUiThread(() -> start(activity, doc));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.simple_docs_list);

        final LangInfo doc = new LangInfo(getIntent().getData());
        setTitle(doc.getName() != null ? doc.getName() : InfoDialog.modeLabel(this, doc.getMode()));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fragment = (RuriFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment == null) {
            // Hidden items allowed, and the last place is not remembered for this screen.
            fragment = RuriFragment.newInstance(doc, true, false);
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
        fragment.setSnackbarManager(new LibrarySnackbarManager());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A folder picked in FilepickerActivity takes the selection's move. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SelectionHost.REQUEST_MOVE && resultCode == RESULT_OK && data != null) {
            fragment.getSelectionHost().moveTo(new File(data.getStringExtra(FilepickerActivity.EXTRA_CHOSEN_FILE)));
        }
    }

    @Override
    public void onBackPressed() {
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
