package ro.dalvetec.ecss.component;

import java.io.Serializable;

/**
 * Stand-in for the editor engine's clipboard content of the visual editor (the engine is not part of
 * this code). The code only stores and hands it back.
 */
public class AuthorClipboardObject implements Serializable {

  private static final long serialVersionUID = 1L;
}
