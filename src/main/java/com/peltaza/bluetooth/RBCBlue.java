package com.peltaza.bluetooth;

import com.peltaza.PeltaZa;
import com.peltaza.settings.RBCSettings;

import java.io.IOException;

/**
 * The thread that holds the Bluetooth link: the EasyBlue client link or the server link. The
 * link's loop runs in this thread, so interrupt() ends it.
 */
public class RBCBlue extends Thread {

  private PeltaZa app;
  private BluetoothComm link;
  
  public RBCBlue(PeltaZa peltaZa, RBCSettings settings, boolean easyBlue) {
    app = peltaZa;
    if(easyBlue) {
      link = new BluetoothServerEasyBlue(peltaZa, settings);
    }
    else {
      link = new BluetoothServer(peltaZa, settings);
    }
  }
  
  public void run() {
    try {
      link.startServer();
    }
    catch(Exception e) {
      app.log("[ERROR] Bluetooth link failed: " + e);
    }
  }
  
  /**
   * Also stops the link, so that one still waiting for a robot ends too.
   */
  public void interrupt() {
    super.interrupt();
    try {
      link.stopServer();
    }
    catch(IOException e) {
      app.log("[ERROR] Bluetooth link failed: " + e);
    }
  }
  
  /**
   * Only the EasyBlue link opens a URL.
   */
  public void setURL(String url) {
    ((BluetoothServerEasyBlue) link).setURL(url);
  }
  
  public void sendData(byte data[]) {
    link.sendData(data, true);
  }
  
  public void sendSpecificData(byte data[]) {
    link.sendData(data, false);
  }
  
  public void sendDebugData(byte data[]) {
    link.sendDebugData(data);
  }
}
