/*
 * Reads three values once in the constructor and keeps them final. A missing key falls back to its
 * default: direction code 0, page mode 1, lockX false.
 */
package org.velnerix.pref;

import org.json.JSONObject;

import e.a.a.a;

/**
 * One book's view settings, read from the settings JSON that Book stores. The direction and
 * page-mode keys are the same hidden keys Book writes them under.
 */
public class ViewPrefs {
    public final int directionCode;
    public final int pageMode;
    public final boolean lockX;

    public ViewPrefs(final JSONObject json) {
        this.directionCode = json.optInt(a.a(5273278518057446824L), 0);
        this.pageMode = json.optInt(a.a(5273278457927904680L), 1);
        this.lockX = json.optBoolean("lockX", false);
    }
}
