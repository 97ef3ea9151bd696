/*
 * Connects out to the address in blueURL, performs a handshake with the robot, and then hands the
 * streams to the shared listener. The handshake sends 0x0A, polls until the byte 8 comes back, and
 * then sends 0x0B. Any IOException other than an interruption shows the failure in the status bar
 * and marks the robot disconnected.
 */
package com.peltaza.bluetooth;

import com.peltaza.PeltaZa;
import com.peltaza.settings.RBCSettings;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothServerEasyBlue extends BluetoothComm {

  /**
   * Must be set through setURL before startServer opens it.
   */
  private String blueURL;
  
  public BluetoothServerEasyBlue(PeltaZa peltaZa, RBCSettings setts) {
    super(setts);
    app = peltaZa;
    queue = new ConcurrentLinkedQueue<int[]>();
  }
  
  public void setURL(String url) {
    blueURL = url;
  }
  
  public void startServer() throws Exception {
    try {          
      app.changeStatusBar("Connecting to robot " + app.getSettings().robotId + "...", Color.YELLOW.darker().darker());
      StreamConnection connection = (StreamConnection) Connector.open(blueURL);
      
      InputStream inStream = connection.openInputStream();
      BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream, "ISO-8859-1"));
      
      OutputStream outStream = connection.openOutputStream();
      DataOutputStream pWriter = new DataOutputStream(outStream);
      
      pWriter.write(0x0A);
      pWriter.flush();
      
      int ack = -1;
      // Polls with ready() so that no read blocks. Any byte other than 8 is discarded.
      while(ack != 8) {
        if(bReader.ready()) {
          ack = bReader.read();
        }
        try {
          Thread.sleep(0);
        }
        catch(InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      
      pWriter.write(0x0B);
      pWriter.flush();
      
      startListening(bReader, pWriter);
      
      
      try {
        // Runs only after startListening returns, that is, after the listening thread has been
        // interrupted.
        connection.close();  
      }
      catch(NullPointerException e) {
        System.out.println("[ERROR] Unable to start Bluetooth server.");
      }
    }
    catch(InterruptedIOException e) {
      
    }
    catch(IOException e) {
      app.changeStatusBar("Unable to connect to robot " + app.getSettings().robotId, Color.RED);
      app.robotDisconnected();
    }
  }
  
}
