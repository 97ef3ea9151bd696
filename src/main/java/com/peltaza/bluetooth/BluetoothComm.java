/*
 * Holds the link logic shared by the Bluetooth transports. A subclass opens a connection and
 * passes its streams to startListening, which loops until interrupted. Each pass writes at most
 * one queued packet and reads at most one byte into a small state machine. Other threads add
 * packets to the concurrent queue through sendData and sendDebugData. Complete frames go to
 * handleData, which maps command codes onto calls to the app, and image bursts go to handleImage.
 */
package com.peltaza.bluetooth;

import com.peltaza.PeltaZa;
import com.peltaza.server.RBCServer;
import com.peltaza.settings.RBCSettings;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothComm {

  protected PeltaZa app;
  protected volatile ConcurrentLinkedQueue<int[]> queue;
  protected ArrayList<Integer> imageData;
  
  protected RBCSettings settings;
  
  /**
   * Set by the byte that follows command 5. It persists across frames and is passed to
   * receivedPlannerData.
   */
  protected int currentFlag = 0;
  
    
  protected BluetoothComm(RBCSettings setts) {
    settings = setts;
  }
  
  public void startServer() throws Exception {
    
  }
  
  public void stopServer() throws IOException {
    
  }
  
  /**
   * Mode 0 waits for 2, which starts a frame, or 6, which starts an image burst. Mode 1 reads the
   * command: 7, 8, 9 and 12 carry no payload, while 5 first reads a flag byte in mode 6. Mode 2
   * reads the size, and mode 3 collects that many bytes. For example, the bytes 2,1,3,'a','b','c'
   * call handleData(1, "abc"). The loop ends only through its InterruptedException catches, after
   * which the streams are closed.
   */
  protected void startListening(BufferedReader bReader, DataOutputStream pWriter) throws Exception {
    int counter = 0;
    int mode = 0;
    int command = -1;
    int size = -1;
    String dataRead = "";
    boolean proceed = false;
    
    try {
      Thread.sleep(0);
      app.changeStatusBar("Connected to robot " + app.getSettings().robotId, Color.GREEN.darker().darker());
      app.enableStartButton();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    
    while(true) {    
      
      
      try {
        Thread.sleep(0);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
      
      // Only one packet is sent per pass, so sending and reading take turns.
      if(queue.size() > 0) {
        int sendToRobot[] = queue.poll();
        for(int i = 0; i < sendToRobot.length; i++) {
          pWriter.write(sendToRobot[i]);
        }
        pWriter.flush();
      }
      
      // ready() keeps the read from blocking, so queued packets still go out while the robot is
      // silent.
      if(bReader.ready()) {
        int input = bReader.read() & 0xFF;
        if(mode == 0) {
          if(input == 2) {
            mode = 1;
          }
          else if(input == 6) {
            mode = 5;
            imageData = new ArrayList<Integer>();
          }
        }
        else if(mode == 1) {
          command = input;
          if(command == 7 || command == 8 || command == 9 || command == 12) {
            mode = 0;
            counter = 0;
            proceed = true;
          }
          else if(command == 5) {
            mode = 6;
          }
          else {
            mode = 2;
          }
        }
        else if(mode == 6) {
          currentFlag = input;
          mode = 2;
        }
        else if(mode == 2) {
          // The size is one byte, so payloads hold at most 255 bytes. An empty payload is handled
          // at once.
          size = input;
          if(size == 0) {
            mode = 0;
            proceed = true;
          }
          else {
            mode = 3;
          }
        }
          
        else if(mode == 3) {
          // Each byte is carried as a char in the range 0 to 255. Encoding with ISO-8859-1 turns
          // each such char back into the same single byte.
          dataRead = dataRead + (char) input;
          counter++;
          if(counter >= size) {
            proceed = true;
            counter = 0;
            mode = 0;
          }
        }
        else if(mode == 5) {
          // Any byte equal to 3 ends the burst, and that byte is kept as the last element of
          // imageData.
          imageData.add(input);
          if(input == 3) {
            handleImage();
            mode = 0;
            continue;
          }
        }
        try {
          Thread.sleep(0);
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
        if(proceed) {
            handleData(command, dataRead.getBytes("ISO-8859-1"));
            dataRead = "";
            size = -1;
            command = -1;
          
          proceed = false;
        }
      }    
    }
    
    pWriter.close();
    bReader.close();
  }
  
  /**
   * With addCommand the packet is 0x2, then the length, then the data, so {7, 8} becomes [2, 2, 7,
   * 8]. Data bytes stay signed in the int array, but the writer emits only the low 8 bits of each
   * value.
   */
  public void sendData(byte data[], boolean addCommand) {
    int length = data.length;
    int inc = 0;
    int packet[];
    if(addCommand) {
      packet = new int[length + 2];
      packet[0] = 0x2;
      packet[1] = length;
      inc = 2;
    }
    else {
      packet = new int[length];
    }
    for(int i = 0; i < length; i++) {
      packet[i + inc] = data[i];
    }
    queue.add(packet);
  }
  
  /**
   * Uses the same layout as sendData with a header, but the header byte is 0x3.
   */
  public void sendDebugData(byte[] data) {
    int length = data.length;
    int inc = 0;
    int packet[];
    packet = new int[length + 2];
    packet[0] = 0x3;
    packet[1] = length;
    inc = 2;
    for(int i = 0; i < length; i++) {
      packet[i + inc] = data[i];
    }
    queue.add(packet);
  }
  
  /**
   * Unknown commands do nothing, and commands 0x0A, 0x0D and 0x0B with too short a payload are
   * ignored.
   */
  private void handleData(int command, byte[] data) {  
    if(command == 0x01) {
      app.appendDebug(data);
    }
    else if(command == 0x02) {      
      app.appendLineDebug(data);
    }
    else if(command == 0x05) {
      app.receivedPlannerData(data, currentFlag);
    }
    else if(command == 0x07) {
      app.enableInput();
    }
    else if(command == 0x08) {
      app.disableInput();
    }
    else if(command == 0x09) {
      app.clearDebug();
    }
    else if(command == 0x0A) {
      if(data.length < 4) {
        return;
      }
      ArrayList<Integer> corners = new ArrayList<Integer>();
      corners.add(data[0] & 0xFF);
      corners.add(data[1] & 0xFF);
      corners.add(data[2] & 0xFF);
      corners.add(data[3] & 0xFF);
      app.outputImageTrace(corners);
    }
    else if(command == 0x0D) {
      if(data.length < 3) {
        return;
      }
      app.imageColor(data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF);
    }
    else if(command == 0x0C) {
      app.clearImage();
    }
    else if(command == 0x0B) {
      if(data.length < 1) {
        return;
      }
      // The first payload byte picks the target and the rest is re-framed as 2, target, remaining
      // length, then the remaining bytes. For example, {4, 10, 20} becomes {2, 4, 2, 10, 20} and
      // is sent for target 4.
      byte robotData[] = new byte[data.length + 2];
      robotData[0] = 2;
      robotData[1] = data[0];
      robotData[2] = (byte) (data.length - 1);
      for(int i = 1; i < data.length; i++) {
        robotData[i + 2] = data[i];
      }
      
      RBCServer.sendRobotData(data[0] & 0xFF, robotData, settings);
    }
  }
  
  private void handleImage() {
    app.outputImage(imageData);
  }
  
}
