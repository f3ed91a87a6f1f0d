/*
 * Manages the DITA Open Toolkit directory setting for the admin pages, storing it as
 * "dita.ot.directory" with editor variables left unexpanded. init registers the built-in directory
 * as the default, then checks that the configured directory exists and otherwise falls back to the
 * built-in one when it is present. getAvailableDitas lists the built-in toolkit only when its
 * expanded path exists, and getOptionsForm renders it as a radio next to a custom-location radio
 * and text field. setOption rejects any value whose expanded path does not exist on disk.
 */
package ro.dalvetec.servlet.admin;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

public class DitaSettingsPage extends GlobalSettingsPage {
  private static final Logger log = LoggerFactory.getLogger(DitaSettingsPage.class);
  private static final String LABEL_START = "<label>";
  private static final String LABEL_END = "</label>";
  private static final String DITA_OT_DIR = "${frameworksDir}/dita/DITA-OT";

  @Override
  public void init() throws ServletException {
    super.init();

    setDefaultOptions(ImmutableMap.of("dita.ot.directory", DITA_OT_DIR));

    final String desiredDitaOtDir = getOption("dita.ot.directory", null);
    final WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider
        .getPluginWorkspace();
    final PluginResourceBundle rb = pluginWorkspace.getResourceBundle();

    // The chosen directory counts as available if its expanded path exists, or if it matches a
    // listed directory by its unexpanded text.
    boolean desiredDitaIsAvailable = isChosenDitaAvailable(pluginWorkspace);

    final ArrayList<DitaStatus> availableDitas = getAvailableDitas(pluginWorkspace, rb);
    for (DitaStatus ditaStatus : availableDitas) {
      if (desiredDitaOtDir.equals(ditaStatus.dir)) {
        desiredDitaIsAvailable = true;
        break;
      }
    }

    if (!desiredDitaIsAvailable) {
      log.warn("DITA-OT directory not available: " + desiredDitaOtDir);
      // The list holds at most the built-in directory, so the fallback is always that one; with an
      // empty list the missing setting is only logged.
      if (!availableDitas.isEmpty()) {
        final String dir = availableDitas.get(availableDitas.size() - 1).getDir();
        log.warn("Falling back to: " + dir);
        // This goes through the overridden setOption, which checks the path again after expansion.
        setOption("dita.ot.directory", dir);
      }
    }
  }

  private class DitaStatus {
    private String dir;
    private String name;
    private boolean checked;

    public DitaStatus(String dir, String name, boolean checked) {
      this.dir = dir;
      this.name = name;
      this.checked = checked;
    }

    public String getDir() {
      return dir;
    }

    public String getName() {
      return name;
    }

    public boolean isChecked() {
      return checked;
    }
  }

  /**
   * The result has zero or one entry: the built-in toolkit, present only when its expanded path
   * exists on disk.
   */
  private ArrayList<DitaStatus> getAvailableDitas(WebappPluginWorkspace pluginWorkspace,
      PluginResourceBundle rb) {
    final String checkedDitaOtDir = getOption("dita.ot.directory", null);

    final String ditaOtDir = pluginWorkspace.getUtilAccess()
        .expandEditorVariables(DITA_OT_DIR, null);
    final ArrayList<DitaStatus> availableDitas = new ArrayList<>();

    if (new File(ditaOtDir).exists()) {
      boolean checked = false;
      // The comparison ignores case and uses the unexpanded text, so a stored value written as an
      // expanded absolute path does not mark the built-in entry as checked.
      if (DITA_OT_DIR.equalsIgnoreCase(checkedDitaOtDir)) {
        checked = true;
      }
      availableDitas.add(new DitaStatus(DITA_OT_DIR, rb.getMessage("Built_in_dita_ot_4x"), checked));
    }
    return availableDitas;
  }

  private boolean isChosenDitaAvailable(WebappPluginWorkspace pluginWorkspace) {
    String checkedDitaOtDir = getOption("dita.ot.directory", null);
    checkedDitaOtDir = pluginWorkspace.getUtilAccess()
        .expandEditorVariables(checkedDitaOtDir, null);
    return new File(checkedDitaOtDir).exists();
  }

  @Override
  protected void setOption(String key, String value) {
    final WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider
        .getPluginWorkspace();
    final String expandedValue = pluginWorkspace.getUtilAccess().expandEditorVariables(value,
        null);

    // Validation uses the expanded path, but the raw value is stored, so variables such as
    // ${frameworksDir} are kept.
    if (!new File(expandedValue).exists()) {
      throw new RuntimeException("File does not exist");
    }

    super.setOption(key, value);
  }

  @Override
  public String getOptionsForm() {

    final WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider
        .getPluginWorkspace();
    final PluginResourceBundle rb = pluginWorkspace.getResourceBundle();

    final ArrayList<DitaStatus> availableDitas = getAvailableDitas(pluginWorkspace, rb);

    // The custom radio is checked unless a built-in entry is checked; with no built-in toolkit
    // listed it is always checked.
    boolean customSelected = true;
    StringBuilder formContent = new StringBuilder();
    for (DitaStatus status : availableDitas) {
      if (status.isChecked()) {
        customSelected = false;
      }
      formContent.append(LABEL_START).append("<input ").append(status.isChecked() ? "checked" : "")
          .append(" type='radio' name='dita.setting' " + "value='")
          .append(BasicXmlUtil.escapeAttributeValue(status.getDir())).append("'/>")
          .append(BasicXmlUtil.escape(status.getName())).append(LABEL_END);
    }

    String customDitaLocation = null;
    // The text field shows the stored directory only when the custom radio is selected; otherwise
    // it is empty.
    if (customSelected) {
      customDitaLocation = getOption("dita.ot.directory", null);
    }
    if (customDitaLocation == null) {
      customDitaLocation = "";
    }

    // The custom radio sends "custom.location" under "dita.setting", while the typed path is sent
    // separately as "dita.custom.location".
    return "<form><h1>DITA Open Toolkit</h1><div class='dita-settings'>" + formContent.toString()
        + LABEL_START + "<input " + (customSelected ? "checked" : "") + " name='dita.setting' "
        + "value='custom.location' type='radio'/>"
        + BasicXmlUtil.escape(rb.getMessage("Custom_location")) + ":" + LABEL_END
        + "<input class='oxy-input' value='"
        + BasicXmlUtil.escapeAttributeValue(customDitaLocation) + "' "
        + "name='dita.custom.location' placeholder='${frameworksDir}/dita/CUSTOM-DITA' type='text'/>"
        + "</div></form>";
  }

  @Override
  public String getOptionsJson() {
    return "{}";
  }

  @Override
  public String getPath() {
    return "dita";
  }
}
