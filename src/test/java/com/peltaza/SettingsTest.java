/*
 * Fills in the settings and robot-address dialogs through their components and checks what reaches
 * settings.ini. It then checks saveSettings and loadSettings on their own. Dialog fields are
 * picked by their position in the component search.
 */
package com.peltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltaza.settings.RBCSettings;

import java.io.FileWriter;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The settings and robot address dialogs, and the settings file.
 */
public class SettingsTest extends TestSupport {

  private static JTextField field(JDialog dialog, int index) {
    // The counter lives in an array so the lambda can change it. It counts each text field the
    // search visits and picks the one at that index. For the settings dialog the order is robot
    // id, COM port, current station, the three addresses and the output file.
    int[] seen = { 0 };
    return find(dialog, JTextField.class, field -> seen[0]++ == index);
  }

  /** Types into the input dialog that the click opened, and answers OK. */
  private static void answer(String text) throws Exception {
    JDialog input = dialog("Input");
    onEdt(() -> {
      field(input, 0).setText(text);
      return null;
    });
    click(input, "OK");
  }

  @Test
  public void changeSettingsSavesIntegersAndRefusesOthers() throws Exception {
    start(localSettings(), true);
    click("Change Settings");
    JDialog settings = dialog("Settings");
    // "x" lands in the COM port field.
    String[] values = { "2", "x", "3", "127.0.0.2", "127.0.0.3", "127.0.0.4", "trace.txt" };
    onEdt(() -> {
      for(int i = 0; i < values.length; i++) {
        field(settings, i).setText(values[i]);
      }
      return null;
    });
    click(settings, "OK");
    click(dialog("Error Changing Settings"), "OK");
    // parseField rejects "x" before anything is copied, so robotId stays 1 although the first
    // field says "2".
    assertEquals(1, app.getSettings().robotId);
    field(settings, 1).setText("5");
    // The click flips the box to checked, which the saved true for outputTraceFile confirms.
    click(find(settings, JCheckBox.class, box -> "Trace to file".equals(box.getText())), "Trace to file");
    click(settings, "OK");
    RBCSettings saved = RBCSettings.loadSettings("settings.ini");
    assertEquals("2 5 3 127.0.0.2 127.0.0.3 127.0.0.4 trace.txt true false", saved.robotId + " " + saved.comPort + " "
        + saved.currentStation + " " + saved.station1Address + " " + saved.station2Address + " " + saved.station3Address
        + " " + saved.fileOutputName + " " + saved.outputTraceFile + " " + saved.outputTraceTracker);
    // OK updated the app's own settings object as well as the file.
    assertEquals(2, app.getSettings().robotId);
  }

  @Test
  public void robotAddressesAreAddedEditedRemovedAndSaved() throws Exception {
    RBCSettings settings = localSettings();
    settings.robotAddresses.put(1, "0B1000000000");
    start(settings, true);
    click("Configure Robot Addresses");
    JDialog addresses = dialog("Robot Addresses");
    click(addresses, "Add");
    answer("x");
    // "x" is refused as a robot number.
    click(dialog("Error Adding Robot"), "OK");
    click(addresses, "Add");
    answer("3");
    JTable table = find(addresses, JTable.class, found -> found.getRowCount() == 2);
    onEdt(() -> {
      table.setValueAt("AB12", 1, 1);
      // The second value is not kept; the address saved for robot 3 stays AB12.
      table.setValueAt("00:1A", 1, 1);
      table.setRowSelectionInterval(0, 0);
      return null;
    });
    click(addresses, "Remove");
    // Row 0 is robot 1, so only robot 3 remains.
    click(dialog("Remove Robot Address"), "Yes");
    click(addresses, "OK");
    assertEquals("{3=AB12}", RBCSettings.loadSettings("settings.ini").robotAddresses.toString());
  }

  /** Save and load keep every field, backslashes and the address list; any unreadable number gives all defaults. */
  @Test
  public void settingsFileRules() throws Exception {
    RBCSettings settings = localSettings();
    settings.fileOutputName = "C:\\logs\\out.txt";
    settings.robotAddresses.put(4, "CD34");
    settings.robotAddresses.put(1, "AB12");
    settings.timeStamped = false;
    settings.viewLog = false;
    settings.comPort = 7;
    settings.saveSettings("rules.ini");
    RBCSettings loaded = RBCSettings.loadSettings("rules.ini");
    assertEquals("C:\\logs\\out.txt", loaded.fileOutputName);
    // The addresses were put with keys 4 then 1, and they load back in key order.
    assertEquals("{1=AB12, 4=CD34}", loaded.robotAddresses.toString());
    assertEquals(1, loaded.robotId);
    assertEquals(7, loaded.comPort);
    // Fields not set here keep the values localSettings gave them, such as robot id 1 and this
    // address.
    assertEquals("127.0.0.1", loaded.station3Address);
    assertFalse(loaded.timeStamped || loaded.viewLog);
    assertTrue(loaded.viewDebug);
    new RBCSettings().saveSettings("rules.ini");
    // A default RBCSettings has no addresses, and saving it replaces the earlier list in the file.
    assertTrue(RBCSettings.loadSettings("rules.ini").robotAddresses.isEmpty());
    try(FileWriter writer = new FileWriter("rules.ini")) {
      writer.write("robotID=5\ncurrentStation=two\n");
    }
    // robotID=5 is readable but "two" is not, so everything falls back to defaults and robotId is
    // -1 rather than 5.
    assertEquals(-1, RBCSettings.loadSettings("rules.ini").robotId);
  }
}
