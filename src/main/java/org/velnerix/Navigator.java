package org.velnerix;

/** Steps through what is read aloud; each move returns null at the ends. */
abstract class Navigator {

    public abstract Step current();

    public abstract Step next();

    public abstract Step previous();

    public abstract void update(Object data);
}
