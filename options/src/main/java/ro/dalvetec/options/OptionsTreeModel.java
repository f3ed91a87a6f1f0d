/*
 * Answers tree queries by casting the parent to u and calling its child methods; a parent of any
 * other type gets no children, null children and index -1. getRoot returns the root field, which
 * is created once per model.
 */
package ro.dalvetec.options;

import ro.dalvetec.exml.options.od;
import ro.dalvetec.ui.tree.cb;

/**
 * Tree model for the options table.
 */
public class OptionsTreeModel extends cb {

    protected o root = new od("root");

    public Object getChild(Object parent, int index) {
        Object child = null;
        if (parent instanceof u) {
            child = ((u) parent).getChildAt(index);
        }
        return child;
    }

    public int getChildCount(Object parent) {
        int ret = 0;
        if (parent instanceof u) {
            ret = ((u) parent).getChildCount();
        }
        return ret;
    }

    public int getIndexOfChild(Object parent, Object child) {
        // -1 is kept when the parent is not a u.
        int ret = -1;
        
        if (parent instanceof u) {
            ret = ((u)parent).indexOf(child);
        }
        
        return ret;
    }

    public Object getRoot() {
        return root;
    }
}
