/*
 * Orders file-browser nodes so that folders come before other nodes, and each group is sorted by
 * name.
 */
package com.galtetor.wikimind.util;

import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;

import java.util.Comparator;

public class NodeComparator {

    public static class CommonComparator<T> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            if (o1 instanceof FolderNode && !(o2 instanceof FolderNode))
                return -1;
            else if (o2 instanceof FolderNode && !(o1 instanceof FolderNode))
                return 1;
            // Names compare with String.compareTo, so the order is case-sensitive ("B" sorts
            // before "a"); both items must be FileNode, or the cast throws.
            return ((FileNode) o1).getName().compareTo(((FileNode) o2).getName());
        }
    }
}
