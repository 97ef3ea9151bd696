/*
 * Robot.java: the robot's plain stand-in (the real one is a device and is not rebuilt), a
 * single-file program on the BlueCove emulator. Run it with the runtime dependencies on the class
 * path and the emulator's -D options:
 *
 *   java -cp "target/lib/*" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost stubs/Robot.java [-eb500]
 *
 * By default it offers a serial port profile service, prints its address and channel and waits
 * for the program (EasyBlue). With -eb500 it finds the program's "RBCServer" service and connects.
 * Connected, it writes every byte value typed on standard input (decimal numbers separated by
 * spaces or commas) and prints every byte it receives as a decimal number. It answers nothing by
 * itself.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class Robot {

  private static final UUID SERIAL_PORT = new UUID(0x1101);

  public static void main(String[] args) throws Exception {
    LocalDevice local = LocalDevice.getLocalDevice();
    StreamConnection connection;
    if(args.length > 0 && args[0].equals("-eb500")) {
      String url = findService(local.getDiscoveryAgent(), "RBCServer");
      if(url == null) {
        System.out.println("No RBCServer service found.");
        return;
      }
      connection = (StreamConnection) Connector.open(url);
    }
    else {
      local.setDiscoverable(DiscoveryAgent.GIAC);
      StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERIAL_PORT + ";name=Robot");
      String url = local.getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
      System.out.println("Robot address " + local.getBluetoothAddress() + ", channel " + url.replaceAll(".*:(\\d+).*", "$1"));
      connection = notifier.acceptAndOpen();
    }
    System.out.println("Connected.");
    InputStream in = connection.openInputStream();
    Thread printer = new Thread(() -> {
      try {
        for(int b = in.read(); b != -1; b = in.read()) {
          System.out.println(b);
        }
      }
      catch(Exception e) {
      }
      System.out.println("Disconnected.");
      System.exit(0);
    });
    printer.start();
    OutputStream out = connection.openOutputStream();
    BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
    for(String line = typed.readLine(); line != null; line = typed.readLine()) {
      for(String value : line.trim().split("[\\s,]+")) {
        if(!value.isEmpty()) {
          out.write(Integer.parseInt(value));
        }
      }
      out.flush();
    }
    connection.close();
  }

  /**
   * An inquiry, then a serial port service search on each device found, for the named service.
   */
  private static String findService(DiscoveryAgent agent, String name) throws Exception {
    List<RemoteDevice> devices = new ArrayList<>();
    List<ServiceRecord> records = new ArrayList<>();
    DiscoveryListener listener = new DiscoveryListener() {
      public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        devices.add(device);
      }
      public void servicesDiscovered(int transID, ServiceRecord[] found) {
        records.addAll(List.of(found));
      }
      public synchronized void serviceSearchCompleted(int transID, int respCode) {
        notifyAll();
      }
      public synchronized void inquiryCompleted(int discType) {
        notifyAll();
      }
    };
    synchronized(listener) {
      agent.startInquiry(DiscoveryAgent.GIAC, listener);
      listener.wait();
      for(RemoteDevice device : devices) {
        agent.searchServices(new int[] { 0x0100 }, new UUID[] { SERIAL_PORT }, device, listener);
        listener.wait();
      }
    }
    for(ServiceRecord record : records) {
      DataElement serviceName = record.getAttributeValue(0x0100);
      if(serviceName != null && name.equals(serviceName.getValue())) {
        return record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
      }
    }
    return null;
  }
}
