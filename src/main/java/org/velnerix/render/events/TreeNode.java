/*
 * A generic tree node: addChild links both ways, setting the child's parent and appending it to
 * the ordered children list, so getParent can walk back up from any node.
 */
package org.velnerix.render.events;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree holding value, with its children in order and its parent (null for a root). */
public class TreeNode<T> {
    public final T value;
    public final List<TreeNode<T>> children = new ArrayList<>();
    private TreeNode<T> parent;

    public TreeNode(T value) {
        this.value = value;
    }

    public void addChild(TreeNode<T> child) {
        child.parent = this;
        children.add(child);
    }

    public TreeNode<T> getParent() {
        return parent;
    }
}
