package ro.dalvetec.ecss.dita;

import java.net.URL;

/**
 * Stand-in for the editor engine's information on where a DITA reference points (the engine is not
 * part of this code).
 */
public class HrefInfo {

  private final URL referenceURL;

  /**
   * Constructor.
   *
   * @param referenceURL The absolute URL that the reference points at, <code>null</code> when
   *          unknown.
   * @param href The reference as written.
   * @param resolved Whether the reference was resolved (kept by the engine, not read here).
   * @param exists Whether the target exists (kept by the engine, not read here).
   */
  public HrefInfo(URL referenceURL, String href, boolean resolved, boolean exists) {
    this.referenceURL = referenceURL;
  }

  /**
   * @return The absolute URL that the reference points at, <code>null</code> when unknown.
   */
  public URL getReferenceURL() {
    return referenceURL;
  }
}
