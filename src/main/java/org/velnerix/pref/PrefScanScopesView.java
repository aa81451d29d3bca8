/*
 * Settings view for where documents are scanned. It has three toggles (automatic, other and custom
 * folders), the list of custom scan folders from Prefs, and a button to add a folder. A host
 * fragment, either framework or support, must be set with setFragment or setSupportFragment before
 * refresh or any click, because it supplies the inflater, the activity and the target for
 * startActivityForResult. Adding a folder starts the app's file picker before Android O and the
 * system document-tree picker from O on. The host passes the result back into
 * handleActivityResult, which adds the folder to the scan set and drops it from the excluded set.
 */
package org.velnerix.pref;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.velnerix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.velnerix.App;
import org.velnerix.FilepickerActivity;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.book.LangInfo;
import org.velnerix.nav.NavUtils;
import org.velnerix.saf.SafHelper;
import org.velnerix.service.RuriHelper;

import cyrenor.android.utils.L;
import cyrenor.android.utils.Toaster;
import cyrenor.android.utils.UiHandler;

public class PrefScanScopesView extends LinearLayout {

    private static boolean staticInitialized;
    private boolean initialized;
    private androidx.fragment.app.Fragment supportFragment;
    private Fragment fragment;
    private boolean fullscreen;
    private LayoutInflater inflater;
    private View autoWarning;
    private View otherWarning;


    private CheckBox autoScanBox;
    private CheckBox otherScanBox;
    private CheckBox customScanBox;
    private LinearLayout scopeList;
    private Button addButton;

    public PrefScanScopesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initEditMode(context);

    }

    private void showNotice(FragmentActivity activity) {
        if (activity == null) return;
        NavUtils.showHint(activity, R.string.abi);
    }

    private void updateWarnings() {
        // Before Lollipop both warnings stay hidden. From Lollipop on, each warning shows only
        // when its toggle is on and storage access is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            autoWarning.setVisibility(GONE);
            otherWarning.setVisibility(GONE);
        } else {
            if (Prefs.get().scanAuto && !NavUtils.hasStorageAccess())
                autoWarning.setVisibility(VISIBLE);
            else
                autoWarning.setVisibility(GONE);

            if (Prefs.get().scanOther && !NavUtils.hasStorageAccess())
                otherWarning.setVisibility(VISIBLE);
            else
                otherWarning.setVisibility(GONE);
        }
    }

    private void openFilePicker(Activity activity) {
        Intent intent = new Intent(activity, FilepickerActivity.class);
        intent.putExtra(FilepickerActivity.EXTRA_FULLSCREEN, fullscreen);
        // The framework fragment wins when both hosts are set; request code 63555 is matched again
        // in handleActivityResult.
        if (fragment != null) {
            fragment.startActivityForResult(intent, 63555);
        } else {
            supportFragment.startActivityForResult(intent, 63555);
        }
    }

    private void openDocumentTree(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (fragment != null) {
            fragment.startActivityForResult(intent, 63556);
        } else {
            supportFragment.startActivityForResult(intent, 63556);
        }
    }

    private void addScanScope(String dir) {
        // Works on copies and writes back only the sets that changed, so adding a folder that is
        // already scanned and not excluded saves nothing.
        Set<String> scanScopes = new HashSet<>(Prefs.get().scanDirs);
        Set<String> exclScanScopes = new HashSet<>(Prefs.get().excludedDirs);
        if (scanScopes.add(dir)) {
            Prefs.setScanDirs(scanScopes);
        }
        // Adding a folder lifts any exclusion, so it cannot stay both scanned and excluded.
        if (exclScanScopes.remove(dir)) {
            Prefs.setExcludedDirs(exclScanScopes);
        }
    }

    private void updateScopeWarning(String path, TextView view) {
        // Sets the warning at once from folder access alone. One second later it checks again and
        // hides the warning if either full storage access or folder access is now present.
        if (SafHelper.hasAccess(path)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        UiHandler.postDelayed(() -> {
            boolean hasAccess = NavUtils.hasStorageAccess();
            if (hasAccess || SafHelper.hasAccess(path))
                view.setVisibility(View.GONE);
            else
                view.setVisibility(View.VISIBLE);
        }, 1000);
    }

    private void initEditMode(Context context) {
        if (isInEditMode() || !staticInitialized) {
            staticInitialized = true;
        }

        if (initialized || isInEditMode()) {
            return;
        }
        initialized = true;
    }

    private FragmentActivity getActivity() {
        // Returns the host's activity, which is null while the host is detached; showNotice and
        // onAddClick check for that.
        if (fragment != null) {
            return (FragmentActivity) fragment.getActivity();
        } else {
            return supportFragment.getActivity();
        }
    }

    private void onAutoToggleClick(View view) {
        // Flips the stored flag rather than reading the box state, and shows a hint when turning
        // the toggle on without storage access.
        boolean yes = !Prefs.get().scanAuto;
        Prefs.setScanAuto(yes);
        if (yes && !NavUtils.hasStorageAccess()) {
            showNotice(getActivity());
        }
        updateWarnings();
    }

    private void onAutoWarningClick(View view) {
        showNotice(getActivity());
    }

    private void onOtherWarningClick(View view) {
        showNotice(getActivity());
    }

    private void onOtherToggleClick(View view) {
        boolean yes = !Prefs.get().scanOther;
        Prefs.setScanOther(yes);
        if (yes && !NavUtils.hasStorageAccess()) {
            showNotice(getActivity());
        }
        updateWarnings();
    }

    private void onAddClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Below O the app's own picker is used; handleActivityResult throws if a tree result
        // arrives on such a version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openFilePicker(activity);
        } else {
            openDocumentTree(activity);
        }
    }

    private void onScopeClick(String path, View v) {
        // A null or empty path is ignored.
        if (path == null || path.isEmpty()) return;
        final File dir = new File(path);
        // The existence check and the directory lookup run in the background.
        UiHandler.runInBackground(() -> openFolder(dir));
    }

    private void openFolder(File dir) {
        // A missing or non-directory path shows a toast instead of opening a list.
        if (!dir.exists() || !dir.isDirectory()) {
            Toaster.show(getActivity(), R.string.nx);
            return;
        }

        LangInfo langinfo = RuriHelper.getForDirectory(dir);
        SimpleDocsListActivity.open(getActivity(), langinfo);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request codes match those sent by openFilePicker and openDocumentTree; other codes
        // and cancelled results are ignored.
        if (requestCode == 63555) {
            if (resultCode == Activity.RESULT_OK) {
                String dir = intent.getStringExtra(FilepickerActivity.EXTRA_CHOSEN_FILE);
                addScanScope(dir);
            }
        }
        if (requestCode == 63556) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    throw new IllegalStateException();

                try {
                    // The tree Uri is resolved to a file path before it is stored; if resolving
                    // fails, the error is reported and nothing is added.
                    addScanScope(SafHelper.get().resolveTree(intent).getPath());
                } catch (FileNotFoundException e) {
                    if (App.DEBUG) {
                        L.logError("onOpenDocumentTree: %s", e.getMessage());
                        e.printStackTrace();
                    }
                    L.report(e);
                }
            }
        }
    }

    public void refresh() {

        // Rebuilds every row from the current scan set, so this must run after a host setter has
        // supplied the inflater.
        this.scopeList.removeAllViews();
        final Set<String> scanScopes = Prefs.get().scanDirs;
        // Per-folder warnings apply only when full storage access is missing.
        boolean useSAF = !NavUtils.hasStorageAccess();
        for (final String scopedir : scanScopes) {
            View scanScopeRoot = inflater.inflate(R.layout.ir, scopeList, false);
            scopeList.addView(scanScopeRoot);

            TextView path = scanScopeRoot.findViewById(R.id.aep);
            TextView warning = scanScopeRoot.findViewById(R.id.aen);
            ImageView removeButton = scanScopeRoot.findViewById(R.id.aeo);

            String removeButtonDescription = getContext().getString(R.string.aaj, scopedir);

            path.setText(scopedir);
            removeButton.setContentDescription(removeButtonDescription);

            scanScopeRoot.setOnClickListener(v -> onScopeClick(scopedir, v));
            // Removal saves a copy of the scan set without this folder; if the folder is already
            // gone, nothing is saved.
            removeButton.setOnClickListener(v -> {
                Set<String> scopes = new HashSet<>(Prefs.get().scanDirs);
                if (scopes.remove(scopedir)) {
                    Prefs.setScanDirs(scopes);
                }
            });

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                warning.setVisibility(View.GONE);
            } else {
                if (useSAF) {
                    updateScopeWarning(scopedir, warning);
                } else {
                    warning.setVisibility(View.GONE);
                }
            }
        }

        // The list and the add button show only while custom folders are enabled; rows are built
        // either way.
        if (Prefs.get().scanCustomDirs) {
            this.scopeList.setVisibility(VISIBLE);
            addButton.setVisibility(VISIBLE);
        } else {
            this.scopeList.setVisibility(GONE);
            addButton.setVisibility(GONE);
        }

        // The checkboxes follow Prefs and overwrite any state a click left on them.
        this.autoScanBox.setChecked(Prefs.get().scanAuto);
        this.otherScanBox.setChecked(Prefs.get().scanOther);
        this.customScanBox.setChecked(Prefs.get().scanCustomDirs);

        updateWarnings();

    }

    public void setFragment(Fragment fragment, LayoutInflater inflater, boolean fullscreen) {
        this.fragment = fragment;
        this.inflater = inflater;
        this.fullscreen = fullscreen;
    }

    public void setSupportFragment(androidx.fragment.app.Fragment supportFragment, LayoutInflater inflater, boolean fullscreen) {
        this.supportFragment = supportFragment;
        this.inflater = inflater;
        this.fullscreen = fullscreen;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View autoScanRoot = findViewById(R.id.a71);
        // Tapping the row flips the flag without the notice and warning update that the checkbox
        // handler performs.
        autoScanRoot.setOnClickListener(view -> {
            Prefs.setScanAuto(!Prefs.get().scanAuto);
        });
        this.autoScanBox = findViewById(R.id.a72);
        this.autoScanBox.setOnClickListener(view -> onAutoToggleClick(view));

        this.autoWarning = findViewById(R.id.a73);
        autoWarning.setOnClickListener(view -> onAutoWarningClick(view));
        this.otherWarning = findViewById(R.id.a78);
        otherWarning.setOnClickListener(view -> onOtherWarningClick(view));

        View otherScanRoot = findViewById(R.id.a76);
        otherScanRoot.setOnClickListener(view -> {
            Prefs.setScanOther(!Prefs.get().scanOther);
        });
        this.otherScanBox = findViewById(R.id.a77);
        this.otherScanBox.setOnClickListener(view -> onOtherToggleClick(view));

        View customScanRoot = findViewById(R.id.a74);
        customScanRoot.setOnClickListener(view -> {
            Prefs.setScanCustomDirs(!Prefs.get().scanCustomDirs);
        });
        this.customScanBox = findViewById(R.id.a75);
        // The box and its row both flip the same flag.
        this.customScanBox.setOnClickListener(view -> {
            Prefs.setScanCustomDirs(!Prefs.get().scanCustomDirs);
        });

        this.scopeList = findViewById(R.id.aeq);

        this.addButton = this.findViewById(R.id.a92);
        this.addButton.setOnClickListener(view -> onAddClick(view));
    }
}
