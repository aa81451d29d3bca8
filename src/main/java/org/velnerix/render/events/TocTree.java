/*
 * Builds a table-of-contents tree from a flat list of entries given in depth-first order. Each
 * entry's level, compared with the previous entry's, decides whether it becomes a child, a
 * sibling, or the sibling of an ancestor. Top-level nodes go to roots, and every node goes to
 * nodes in input order. entries keeps the source list, or an empty list for null. Entry levels may
 * be rewritten on the TocEntry objects themselves while the tree is built.
 */
package org.velnerix.render.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.velnerix.App;
import org.velnerix.codec.position.TocEntry;
import org.velnerix.read.Document;

import cyrenor.android.utils.L;

public class TocTree {

    public final List<TocEntry> entries;
    public final List<TreeNode> roots;
    public final List<TreeNode> nodes; /* sorted in order of appearance */
    public final Document document;
    public final int totalPages;

    public TocTree(Document document, List<TocEntry> paperTocEntries, int totalPages) {
        this.document = document;

        this.roots = new ArrayList<>();
        this.nodes = new ArrayList<>();

        if (paperTocEntries == null) {
            // Null becomes an empty list so entries can be iterated without a null check; fillTree
            // still receives the original and returns early.
            this.entries = Collections.emptyList();
        } else {
            this.entries = paperTocEntries;
        }

        fillTree(paperTocEntries, roots, nodes);
        this.totalPages = totalPages;
    }

    /**
     * entries must be in tree depth-first order
     */
    private void fillTree(List<TocEntry> src, List<TreeNode> roots, List<TreeNode> nodes) {
        if (src == null || src.isEmpty()) {
            return;
        }

        L logger = new L("createTocTree");

        TocEntry entry = src.get(0);
        // The first entry always becomes a root, whatever its level.
        TreeNode<TocEntry> lastNode = new TreeNode<>(entry);

        roots.add(lastNode);
        nodes.add(lastNode);

        if (App.DEBUG) {
            logger.info("root added child: " + entry.title + " " + entry.level);
        }

        for (int i = 1; i < src.size(); i++) {
            TocEntry curEntry = src.get(i);
            TreeNode<TocEntry> curNode = new TreeNode<>(curEntry);

            /* Check diff against last level. If link between lastTocEntry and currTocEntry broke, set the level to parent + 1. */
            if (curEntry.level > entry.level) {
                // Clamps the level to at most one deeper than the previous entry, so no depth is
                // skipped; levels 1 then 4 become 1 then 2.
                curEntry.level = entry.level + 1;
            }

            // After the clamp, this branch means exactly one level deeper, so the entry becomes a
            // child of the previous node.
            if (curEntry.level > entry.level) {
                lastNode.addChild(curNode);
                if (App.DEBUG) {
                    logger.info("lastnode [" + entry.title + "] added child: [" + curEntry.title + "] " + curEntry.level);
                }
                entry = curEntry;
                lastNode = curNode;
            } else if (curEntry.level == entry.level) {
                // A sibling shares the previous node's parent; a null parent means the previous
                // node was a root.
                TreeNode parentNode = lastNode.getParent();
                if (parentNode == null) {
                    roots.add(curNode);
                } else {
                    parentNode.addChild(curNode);
                }

                if (App.DEBUG) {
                    logger.info("lastnode [" + entry.title + "] parent added child: [" + curEntry.title + "] " + curEntry.level);
                }
                entry = curEntry;
                lastNode = curNode;
            } else if (curEntry.level < entry.level) {
                // Climbs entry.level - curEntry.level + 1 times to reach the parent for the new
                // level. With a previous level of 3 and a current level of 2, two steps go from
                // the level-3 node to level 1, and the entry is added under that node. For a
                // current level of 1, three steps run out at null.
                for (int j = 0; j <= entry.level - curEntry.level; j++) {
                    if (App.DEBUG) {
                        logger.info("FillTreeFromArray: get parent");
                    }
                    lastNode = lastNode.getParent();
                    if (lastNode == null) {
                        break;
                    }
                }
                // Running past the top makes the entry a root.
                if (lastNode == null) {
                    roots.add(curNode);
                }  else {
                    lastNode.addChild(curNode);
                }
                if (App.DEBUG) {
                    logger.info("lastnode [%s" + entry.title + "] parent parent added child: [" + curEntry.title + "] " + curEntry.level);
                }
                entry = curEntry;
                lastNode = curNode;
            }

            // Every node is appended in input order, whichever branch placed it.
            nodes.add(curNode);
        }
    }


}
