package com.peltaza.bluetooth;

import com.peltaza.PeltaZa;
import com.peltaza.settings.RBCSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Server-side link. It listens on the serial port profile, serves one connection through the
 * shared loop, then closes the notifier.
 */
public class BluetoothServer extends BluetoothComm {
  
  private volatile StreamConnectionNotifier streamConnNotifier;
  
  public BluetoothServer(PeltaZa peltaZa, RBCSettings setts) {
    super(setts);
    app = peltaZa;
    queue = new ConcurrentLinkedQueue<int[]>();
  }
  
  
  public void startServer() throws Exception {
    // Any IOException ends this method without a message, and the caller sees a normal return. One
    // that is no interruption also marks the robot disconnected.
    try {
      UUID uuid = new UUID("1101", true); //Serial Port Profile
      String connectionString = "btspp://localhost:" + uuid + ";name=RBCServer";
      // acceptAndOpen below blocks until a device connects or stopServer closes the notifier, and
      // the status shows disconnected meanwhile.
      streamConnNotifier = (StreamConnectionNotifier) Connector.open(connectionString);
      app.robotDisconnected();
      StreamConnection connection = streamConnNotifier.acceptAndOpen();
      RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
      dev.getBluetoothAddress();
      dev.getFriendlyName(true);
      app.robotConnected();
      
      InputStream inStream = connection.openInputStream();
      BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream, "ISO-8859-1"));
    
      OutputStream outStream = connection.openOutputStream();
      DataOutputStream pWriter = new DataOutputStream(outStream);

      
      startListening(bReader, pWriter);
      connection.close();
    }
    
    catch(InterruptedIOException e) {
      
    }
    catch(IOException e) {
      app.robotDisconnected();
    }
    finally {
      stopServer();
    }
  }
  
  /**
   * Runs at the link's end, and in the thread that stops the link: an interrupt does not end a
   * wait in acceptAndOpen on every stack, but closing the notifier does, and the service is no
   * longer offered.
   */
  public void stopServer() throws IOException {
    if(streamConnNotifier != null) {
      streamConnNotifier.close();
    }
  }
  
}
