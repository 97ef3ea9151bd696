/*
 * Builds the settings, camera image, window, Bluetooth link and server at startup, and connects
 * them so that every part calls back into this one object. Bytes from the link arrive in the
 * received and append methods, which update the window, write planner output to a file, or pass
 * the bytes on to the planner handler while it is alive. A handler is built by loadPlanner,
 * started by startButtonHit, and replaced by stopButtonHit with a fresh one built from the last
 * loaded file. The start button also resets firstTimeWriting, so the first file write after each
 * start truncates the output file.
 */
package com.peltaza;

import com.peltaza.bluetooth.RBCBlue;
import com.peltaza.camera.CameraImage;
import com.peltaza.planner.RBCPlannerHandler;
import com.peltaza.server.RBCServer;
import com.peltaza.settings.RBCSettings;
import com.peltaza.window.RBCWindow;

import java.awt.Color;
import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Time;
import java.util.ArrayList;

public class PeltaZa {
  
  private RBCWindow window;
  private RBCBlue bluetooth;
  private RBCServer server;
  
  /**
   * True means the next write to the output file truncates it. It becomes false after each
   * successful write and true again in startButtonHit.
   */
  private boolean firstTimeWriting = true;
  
  private boolean useEasyBlue;
  
  private RBCSettings settings;
  
  private RBCPlannerHandler handler;
  /**
   * Kept so that stopButtonHit can rebuild a handler from the same file.
   */
  private File lastPlannerFile = null;
  
  private CameraImage image;
  
  /**
   * Settings are loaded first because the window and the link both take them. In easy-blue mode
   * the link is not started here; the window's robot connection is enabled instead, and
   * connectBluetooth starts the link.
   */
  public PeltaZa(boolean easyBlue) {
    settings = RBCSettings.loadSettings("settings.ini");    
    image = new CameraImage();
    
    window = new RBCWindow(this, settings);
    window.setVisible(true);
    
    bluetooth = new RBCBlue(this, settings, easyBlue);
    useEasyBlue = easyBlue;
    
    if(useEasyBlue) {
      window.enableRobotConnection();
    }
    
    if(!useEasyBlue) {
      bluetooth.start();
    }
    
    server = new RBCServer(this);
    server.start();
  }
  
  public void closed() {
    this.downBluetooth();
    this.downServer();
    System.exit(0);
  }
  
  public RBCSettings getSettings() {
    return settings;
  }
  
  /**
   * Data arriving while no handler exists, or after it has stopped, is dropped.
   */
  public void receivedStationData(int id, byte data[]) {
    if(handler != null && handler.isAlive()) {
      handler.stationDataReceived(id, data);
    }
  }
  
  
  public void receivedTrackerData(byte[] data) {
    if(handler != null && handler.isAlive()) {
      handler.trackerDataReceived(data);
    }
  }
  
  /**
   * Each byte is written unsigned and followed by a comma, so the bytes {-1, 5} give "255,5,".
   * Flag 1 sends this text to the log window, 2 appends it to the output file, and 3 does both.
   * Any other flag does neither. The timestamp only goes into the file.
   */
  public void receivedPlannerData(byte data[], int flag) {
    String timeStamped = "";
    if(settings.timeStamped) {
      timeStamped = "[" + new Time(System.currentTimeMillis()) + "] ";
    }
    String output = "";
    for(int i = 0; i < data.length; i++) {
      output = output + (data[i] & 0xFF) + ",";
    }
    
    switch(flag) {
    case 1:
      window.appendLogOutput(output);
      break;
    case 2:
      // The append argument is the negation of firstTimeWriting, so the first write after a start
      // replaces the file and later writes add to it.
      try (BufferedWriter out = new BufferedWriter(new FileWriter(settings.fileOutputName, !firstTimeWriting))) {
        out.write("\r\n" + timeStamped + output);
        out.close();
        firstTimeWriting = false;
      } catch(IOException e) {
        this.log("ERROR: Could not write to file " + settings.fileOutputName);
      }
      break;
    case 3:
      window.appendLogOutput(output);
      try (BufferedWriter out = new BufferedWriter(new FileWriter(settings.fileOutputName, !firstTimeWriting))) {
        out.write("\r\n" + timeStamped + output);
        out.close();
        firstTimeWriting = false;
      } catch(IOException e) {
        this.log("ERROR: Could not write to file " + settings.fileOutputName);
      }
      break;
    }
    // The handler gets the raw bytes whatever the flag is.
    if(handler != null && handler.isAlive()) {
      handler.dataReceived(data);
    }    
  }
  
  public void receivedRobotData(byte data[]) {
    bluetooth.sendData(data);
  }
  
  public void downServer() {
    server.interrupt();
  }
  
  public boolean loadPlanner(File plannerFile) {
    try {
      // The class name is the file name up to its first dot, so "planA.class" gives "planA". If
      // construction throws, false is returned and the previous handler and lastPlannerFile are
      // kept.
      handler = new RBCPlannerHandler(this, plannerFile.getParentFile().toURL(), plannerFile.getName().split("\\.")[0], settings);
      lastPlannerFile = plannerFile;
      return true;
    }
    catch(Exception e) {
      return false;
    }
  }
  
  public void unloadPlanner() {
    handler.interrupt();
    handler = null;  
  }
  
  public void connectBluetooth() {
    bluetooth.start();
    
  }
  
  public void setURL(String url) {
    bluetooth.setURL(url);
  }
  
  public void resetBluetooth() {
    // The replacement link is built but not started.
    bluetooth.interrupt();
    bluetooth = new RBCBlue(this, settings, useEasyBlue);
  }
  
  public void downBluetooth() {
    bluetooth.interrupt();
  }
  
  public void sendData(byte data[]) {
    bluetooth.sendData(data);
  }
  
  public void sendDebugData(byte data[]) {
    bluetooth.sendDebugData(data);
  }
  
  public void robotConnected() {
    window.robotConnected();
  }
  
  public void robotDisconnected() {
    window.robotDisconnected();
  }
  
  public void enableInput() {
    window.enableInput();
  }
  
  public void disableInput() {
    window.disableInput();
  }
  
  public void clearDebug() {
    window.clearDebug();
  }
  
  public void clearImage() {
    image.fullReset();
    window.setOutputImage(image.getImage());
  }
  
  public void enableScan() {
    window.enableScan();
  }
  
  /**
   * In non-easy-blue mode the single byte 0xB is sent first. Returns false when no planner is
   * loaded; the byte is still sent in that case.
   */
  public boolean startButtonHit() {
    firstTimeWriting = true;
    if(!useEasyBlue) {
      byte[] data = new byte[1];
      data[0] = 0xB;
      bluetooth.sendSpecificData(data);
    }
    if(handler != null) {
      handler.start();
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Interrupts the running handler and builds a new, unstarted one from lastPlannerFile, so the
   * next start has a handler to run. Returns false if nothing is loaded or the rebuild fails.
   */
  public boolean stopButtonHit() {
    if(handler != null) {
      handler.interrupt();
      try {
        handler = new RBCPlannerHandler(this, lastPlannerFile.getParentFile().toURL(), lastPlannerFile.getName().split("\\.")[0], settings);
        return true;
      }
      catch(Exception e) {
        return false;
      }
    }
    return false;
  }
  
  public void enableStartButton() {
    window.enableStartButton();
  }
  
  public void appendDebug(byte[] output) {
    window.appendDebugOutput(new String(output));
  }
  
  public void appendLineDebug(byte[] output) {
    window.appendLineDebugOutput(new String(output));
  }
  
  public void outputImage(ArrayList<Integer> output) {
    image.setImage(output);
    window.setOutputImage(image.getImage());
  }
  
  public void outputImageTrace(ArrayList<Integer> data) {
    image.addBlob(data);
    Image img = image.getImage();
    if(image != null)
      window.setOutputImage(img);
  }
  
  public void imageColor(int r, int g, int b) {
    image.setColor(r, g, b);
  }
  
  public void log(String message) {
    System.out.println(message);
  }
  
  public void changeStatusBar(String message, Color color) {
    window.changeStatusBar(message, color);
  }
  
  /**
   * "-scan" enables scanning and "-eb500" selects the non-easy-blue link. Without flags the
   * easy-blue link is used and scanning stays off.
   */
  public static void main(String[] args) {
    boolean scanner = false;
    boolean easyBlue = true;
    for(int i = 0; i < args.length; i++) {
      if(args[i].compareTo("-scan") == 0) {
        scanner = true;
      }
      if(args[i].compareTo("-eb500") == 0) {
        easyBlue = false;
      }
    }
    PeltaZa app = new PeltaZa(easyBlue);
    if(scanner) {
      app.enableScan();
    }
  }
    
}
