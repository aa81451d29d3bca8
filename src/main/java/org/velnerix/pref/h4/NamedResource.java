/*
 * Holds a string resource id and its text, which the constructor resolves once through
 * CyrenorUtils. Equality and hash code use only the resolved text, so two ids whose strings are
 * identical compare equal.
 */
package org.velnerix.pref.h4;

import cyrenor.android.utils.CyrenorUtils;

public abstract class NamedResource<T> {
    public final int resId;
    public final String name;

    public NamedResource(int resId) {
        this.resId = resId;
        name = CyrenorUtils.getString(resId);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof NamedResource) {
            NamedResource that = (NamedResource) object;
            return this.name.equals(that.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
