/*
 * Three tests start the program in different ways and check its windows, the view settings it
 * saves, and its shutdown. Each test relies on TestSupport: settings are written to settings.ini
 * before the program starts, and UI checks poll the showing Swing components until they match. The
 * last test runs main with an emulated robot connected. It then closes the main window while a
 * security manager records System.exit, and checks that the Bluetooth link thread and the UDP
 * server on 7001 both stop.
 */
package com.peltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltaza.bluetooth.RBCBlue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * Start, views and close.
 */
public class StartTest extends TestSupport {

  @Test
  public void startsWithDefaultSettingsBothWindowsAndTheServer() throws Exception {
    // With settings.ini gone, the program starts from its built-in values, which the asserts below
    // check.
    new File("settings.ini").delete();
    app = new PeltaZa(true);
    assertEquals(-1, app.getSettings().robotId);
    assertEquals("203.0.113.108", app.getSettings().station1Address);
    find(JFrame.class, frame -> "PeltaZa".equals(frame.getTitle()));
    dialog("Camera");
    // portTaken turns true once something holds UDP 7001, so this waits for the program's server
    // to bind it.
    await("UDP server on 7001", TestSupport::portTaken);
  }

  @Test
  public void viewChoicesAreSavedAndPanesClear() throws Exception {
    start(localSettings(), true);
    click("View Log Output");
    click("View Debug Input");
    click("View Camera Output");
    // After the three view toggles, no dialog may still be showing.
    assertFalse(Arrays.stream(Window.getWindows()).anyMatch(window -> window.isShowing() && window instanceof JDialog));
    String saved = read("settings.ini");
    assertTrue(saved.contains("viewLog=false") && saved.contains("viewDebugInput=false") && saved.contains("viewCamera=false"));
    assertTrue(saved.contains("viewDebug=true"));
    // Text is put into the debug pane so the clear below has something to remove.
    app.appendLineDebug("line".getBytes());
    JTextArea debug = find(JTextArea.class, JTextArea::isShowing);
    onEdt(() -> {
      // A button-3 press at (5,5) with popupTrigger true asks the pane for its popup menu, where
      // the next click finds "Clear Debug Output".
      debug.dispatchEvent(new MouseEvent(debug, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
      return null;
    });
    click("Clear Debug Output");
    assertEquals("", debug.getText());
  }

  @Test
  public void closingStopsTheLinkAndTheServerAndExits() throws Exception {
    // main is given no settings object, so the local settings are saved to the file it starts
    // from.
    localSettings().saveSettings("settings.ini");
    PeltaZa.main(new String[] { "-eb500", "-scan" });
    find(JMenu.class, menu -> "Scanner".equals(menu.getText()));
    // connect() polls until "RBCServer" is offered; expect() with no bytes only waits for the
    // connection.
    TestRobot.connect().expect();
    JFrame window = find(JFrame.class, frame -> "PeltaZa".equals(frame.getTitle()));
    await("link running", () -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof RBCBlue));
    int[] exit = { -1 };
    // Every permission is allowed, but exit records its status and throws, so the test JVM
    // survives the program's exit.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission permission) {
      }
      public void checkExit(int status) {
        exit[0] = status;
        throw new SecurityException("exit");
      }
    });
    try {
      onEdt(() -> {
        // The exception from the stopped exit leaves onEdt and is swallowed by the catch below.
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        return null;
      });
    }
    catch(Exception e) {
      // the exit that was stopped
    }
    finally {
      // Clearing the manager in finally restores normal exits even when the close fails.
      System.setSecurityManager(null);
    }
    // A status still at -1 would mean exit was never called.
    assertEquals(0, exit[0]);
    await("link stopped", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RBCBlue));
    await("server stopped", () -> !portTaken());
  }
}
