package ro.dalvetec.ui.tree;

/**
 * Stand-in for the editor engine's base tree model (the engine is not part of this code):
 * subclasses give the root and the children.
 */
public abstract class cb {
}
