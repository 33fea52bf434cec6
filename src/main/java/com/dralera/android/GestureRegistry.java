/*
 * Keeps one process-wide trie of gesture combinations, each a string of decimal digits, and maps
 * each combination to a GestureAction. getInstance builds the shared root lazily with
 * double-checked locking and seeds it with children for digits 0 and 1. reset drops the root, so
 * the next getInstance call builds a fresh tree. insert walks or extends the trie one digit per
 * level and stores the action on the last node, and findNode follows the same path without
 * changing anything.
 */
package com.dralera.android;

import android.util.SparseArray;

public class GestureRegistry {
	/**
	 * Volatile, so a thread that reads a non-null root also sees the children that were attached
	 * before it was published.
	 */
	private static volatile GestureRegistry.GestureNode instance;

	private GestureRegistry() {
	}

	public static GestureRegistry.GestureNode getInstance() {
        if (GestureRegistry.instance == null) {
            synchronized (GestureRegistry.class) {
                if (GestureRegistry.instance == null) {
					GestureRegistry.GestureNode root = new GestureRegistry.GestureNode();
					root.children = new SparseArray<>();
					root.children.put(0, new GestureRegistry.GestureNode());
					root.children.put(1, new GestureRegistry.GestureNode());
					GestureRegistry.instance = root;
                }
            }
        }
        return GestureRegistry.instance;
    }

	public static void reset() {
		// Entries inserted into the old root are no longer visible to later getInstance callers;
		// references already held keep working on the old tree.
		GestureRegistry.instance = null;
	}

    public static final class GestureNode {
		public SparseArray<GestureNode> children;
		/**
		 * Set on every node that insert creates; the root and the two children seeded by
		 * getInstance keep null here.
		 */
		public GestureNode parent;
		public GestureAction value;

        public final GestureNode getChild(int digit) {
            // Returns null both when this node has no child map and when it has no child for the
            // digit.
            return this.children != null && this.children.get(digit) != null ? this.children.get(digit) : null;
        }

        public final GestureNode findNode(String gestureCombination) {
            if (gestureCombination != null) {
                // Each character becomes its base-10 digit, so "102" is followed as child 1, then
                // 0, then 2.
                int[] digits = new int[gestureCombination.length()];

                for (int i = 0; i < gestureCombination.length(); ++i) {
                    digits[i] = Character.digit(gestureCombination.charAt(i), 10);
                }

                GestureNode current = this;
				for (int i = 0; i < digits.length; ++i) {
                    // A missing child at any level ends the search with null; a partial path never
                    // counts as a match.
                    if (current.children == null || current.children.get(digits[i]) == null) {
                        return null;
                    }
					if (current.children.get(digits[i]) != null) {
                    	current = current.children.get(digits[i]);
                    }
                }

                // An empty combination returns this node itself. A found node is returned even
                // when its value is null, so callers must check value.
                return current;
            }
            return null;
        }

        public final void insert(String gestureCombination, GestureAction action) {
            GestureNode current = this;
            int[] digits = new int[gestureCombination.length()];

            for (int i = 0; i < gestureCombination.length(); ++i) {
                digits[i] = Character.digit(gestureCombination.charAt(i), 10);
            }
            // Walks down the tree, creating missing nodes for each digit
            for (int i = 0; i < digits.length; ++i) {
                if (current.children == null) {
                    current.children = new SparseArray<>();
                    GestureNode child = new GestureNode();
					child.parent = current;
					current.children.put(digits[i], child);
                    current = child;
                } else if (current.children.get(digits[i]) != null) {
                    current = current.children.get(digits[i]);
                } else {
                    GestureNode child = new GestureNode();
					child.parent = current;
					current.children.put(digits[i], child);
                    current = child;
                }
            }
            // Replaces any action already stored for the same combination; an empty string stores
            // it on this node.
            current.value = action;
        }
    }

    public static final class GestureAction {
        public String actionArgs;
        public int actionType;
        public int privilegeMode;
        public byte[] icon;
    }
}
