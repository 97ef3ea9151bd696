/*
 * Each test starts the app against a TestRobot, which either offers a service for the EasyBlue
 * link to open or connects to the eb500 link's server. The test then exchanges raw bytes and waits
 * for what the window shows, what the robot receives or what lands in output.txt. Byte sequences
 * are sent exactly as a robot would send them, so these tests depend on the app's packet format
 * and on the order of the handshake.
 */
package com.peltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltaza.server.RBCServer;
import com.peltaza.settings.RBCSettings;
import com.sun.management.UnixOperatingSystemMXBean;

import java.awt.event.KeyEvent;
import java.lang.management.ManagementFactory;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Bluetooth jobs, with a robot on its own emulated device.
 */
public class LinkTest extends TestSupport {

  /**
   * Set by each test that needs a robot; connectEasyBlue fills it.
   */
  private TestRobot robot;

  /** EasyBlue: Start Robot opens the robot's address and channel and runs the handshake. */
  private void connectEasyBlue() throws Exception {
    robot = TestRobot.offer();
    RBCSettings settings = localSettings();
    // The robot's channel and its address for robot 1 are what Start Robot opens.
    settings.comPort = robot.channel;
    settings.robotAddresses.put(1, robot.address);
    start(settings, true);
    click("Start Robot");
    // The handshake is strictly ordered: the robot must read 0x0A, reply 8 and then read 0x0B
    // before the status shows the connection.
    robot.expect(0x0A);
    robot.send(8);
    robot.expect(0x0B);
    status("Connected to robot 1");
  }

  private static JTextArea debugOutput() {
    // Of the two text areas, the debug output is the lower one, told apart by its top lying more
    // than 300 pixels down the root pane.
    return find(JTextArea.class, area -> SwingUtilities.convertPoint(area, 0, 0, area.getRootPane()).y > 300);
  }

  @Test
  public void easyBlueConnectsAndShowsDebugLines() throws Exception {
    connectEasyBlue();
    robot.send(2, 2, 5, 'H', 'e', 'l', 'l', 'o');
    // The line must be the payload after a stamp in hours, minutes and seconds, such as
    // "[12:03:59] Hello".
    await("debug line", () -> debugOutput().getText().matches("\\[\\d\\d:\\d\\d:\\d\\d\\] Hello\n"));
  }

  @Test
  public void easyBlueWithoutAddressIsRefused() throws Exception {
    // No address is put for robot 1 here, so Start Robot has nothing to open and shows the error
    // dialog.
    start(localSettings(), true);
    click("Start Robot");
    click(dialog("Error Connecting to Robot"), "OK");
  }

  @Test
  public void eb500OffersTheServiceAndStartSendsB() throws Exception {
    // false selects the eb500 link, where the app waits and the robot connects to it.
    start(localSettings(), false);
    robot = TestRobot.connect();
    status("Connected to robot 1");
    click("Start Robot");
    robot.expect(0x0B);
    click("Reset Bluetooth Connections");
    status("Robot Disconnected ");
    click("Reset Bluetooth Connections");
    // A second reset must still leave exactly one RBCServer, so that the robot can connect once
    // more.
    await("one RBCServer", () -> TestRobot.servers() == 1);
    TestRobot.connect();
    status("Connected to robot 1");
  }

  @Test
  public void debugOutputAndInput() throws Exception {
    connectEasyBlue();
    JTextArea debug = debugOutput();
    // Two pieces sent in separate packets, 'a' then 'b', must end up as one stamped line "ab".
    robot.send(2, 9, 2, 1, 1, 'a', 2, 2, 1, 'b');
    await("one stamped line", () -> debug.getText().matches("\\[[\\d:]+\\] ab\n"));
    click("Timestamp Debug Output");
    robot.send(2, 9, 2, 2, 1, 'c');
    // With stamping switched off, the area must then hold just the unstamped "c\n".
    await("unstamped line", () -> debug.getText().equals("c\n"));
    robot.send(2, 7);
    // robot.send(2, 7) enables the input field, which is then the only enabled text field in the
    // window.
    JTextField input = find(JTextField.class, JTextField::isEnabled);
    onEdt(() -> {
      input.setText("hi");
      // Enter is dispatched on the event thread like a real key press, so the field's own key
      // handling sends "hi" to the robot.
      input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
      return null;
    });
    robot.expect(3, 2, 'h', 'i');
    // The robot's next packet must disable the field again.
    robot.send(2, 8);
    await("input disabled", () -> !input.isEnabled());
  }

  @Test
  public void plannerDataWithHighBytesIsWrittenToTheFile() throws Exception {
    connectEasyBlue();
    // 200 and 255 are bytes above 127, and the file line must show them unsigned rather than
    // negative.
    robot.send(2, 5, 2, 3, 5, 200, 255);
    await("file line", () -> read("output.txt").matches("\r\n\\[[\\d:]+\\] 5,200,255,"));
  }

  @Test
  public void cameraFrameBlobAndClearAreShown() throws Exception {
    connectEasyBlue();
    robot.send(6, 1, 2, 200, 16, 16, 16, 200, 16, 2, 16, 16, 250, 3);
    await("frame", () -> cameraImage().getRGB(0, 0) == 0xFFC81010);
    assertEquals(0xFF10C810, cameraImage().getRGB(0, 1));
    assertEquals(0xFF1010FA, cameraImage().getRGB(1, 0));
    robot.send(2, 0x0D, 3, 0, 255, 0, 2, 0x0A, 4, 10, 20, 30, 40);
    await("blob", () -> cameraImage().getRGB(10, 30) == 0xFF00FF00);
    assertEquals(0xFF00FF00, cameraImage().getRGB(30, 40));
    assertEquals(0xFF000000, cameraImage().getRGB(20, 30));
    robot.send(2, 0x0C);
    await("cleared", () -> cameraImage().getRGB(0, 0) == 0xFF000000);
  }

  @Test
  public void relayGoesToTheStationAndBackToTheRobot() throws Exception {
    connectEasyBlue();
    robot.send(2, 0x0B, 4, 1, 9, 200, 9);
    // The payload 9, 200, 9 sent for relay must come back to the robot unchanged.
    robot.expect(2, 3, 9, 200, 9);
    // Each send to a station closes its socket.
    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    // This is counted before the loop. The loop makes 200 sends and must add fewer than 50
    // descriptors, so one leaked socket per send would fail the check.
    long open = os.getOpenFileDescriptorCount();
    for(int i = 0; i < 100; i++) {
      RBCServer.sendRobotData(1, new byte[] { 0 }, app.getSettings());
      RBCServer.sendServerData(1, new byte[] { 0 }, app.getSettings());
    }
    assertTrue(os.getOpenFileDescriptorCount() < open + 50);
  }

  @Test
  public void scannerListsAndAddsTheRobot() throws Exception {
    robot = TestRobot.offer();
    // The scanner menu is used only after enableScan on what start returns.
    start(localSettings(), true).enableScan();
    click("Open Scanner");
    click("Scan");
    String entry = robot.address + " (Robot)";
    @SuppressWarnings("unchecked")
    JList<String> list = find(JList.class, found -> found.getModel().getSize() > 0);
    onEdt(() -> {
      // Selection is changed on the event thread, and the entry must match the list text exactly,
      // the address plus " (Robot)".
      list.setSelectedValue(entry, false);
      return null;
    });
    assertEquals(entry, list.getSelectedValue());
    click("Add Selection To List Of Robots");
    JDialog dialog = dialog("Input");
    // The number typed into the input dialog becomes the robot id that the scanned address is
    // stored under.
    search(dialog, JTextField.class, field -> true).setText("4");
    click("OK");
    await("address added", () -> robot.address.equals(app.getSettings().robotAddresses.get(4)));
  }

  /**
   * Junk before a start byte is skipped, short payloads are ignored, an empty one is handled at
   * once, the flag picks the output, and every log and debug line is stamped.
   */
  @Test
  public void receiveLoopRules() throws Exception {
    connectEasyBlue();
    // The first byte, 99, comes before any start byte and must be skipped.
    robot.send(99, 2, 0x0A, 3, 1, 2, 3, 2, 0x0D, 2, 0, 0);
    robot.send(2, 5, 1, 1, 7, 2, 5, 4, 1, 8, 2, 5, 3, 1, 9, 2, 2, 0, 2, 2, 2, 'o', 'k');
    await("ok line", () -> debugOutput().getText().matches("\\[[\\d:]+\\] \n\\[[\\d:]+\\] ok\n"));
    // The log is the other text area. Only 7 and 9 reach it and only 9 reaches the file, so the
    // packet carrying 8 goes to neither.
    JTextArea log = find(JTextArea.class, area -> area != debugOutput());
    assertTrue(log.getText().matches("\\[[\\d:]+\\] 7,\n\\[[\\d:]+\\] 9,\n"));
    assertTrue(read("output.txt").matches("\r\n\\[[\\d:]+\\] 9,"));
  }
}
