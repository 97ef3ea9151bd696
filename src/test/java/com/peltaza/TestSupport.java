/*
 * These helpers start BlueCove's in-process emulator once per JVM and give the program the default
 * stack. Each robot gets a thread on a stack of its own, and these threads are kept in
 * robotThreads. After every test, stopProgram interrupts them and waits for them to end. It then
 * stops the program's link and server, disposes all windows and waits for port 7001 to free. UI
 * lookups go through await, which polls every 20 ms for up to 15 s. Event-thread work goes through
 * onEdt. In TestRobot, a latch holds send and expect until open has set the streams.
 */
package com.peltaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.peltaza.settings.RBCSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.bluetooth.BluetoothStateException;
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
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;

/**
 * Starts the program as main() does, on BlueCove's in-process emulator, and drives its windows.
 * The working directory is target/, so settings.ini and the output file land there.
 */
public abstract class TestSupport {

  static {
    EmulatorTestsHelper.startInProcessServer();
    // The program's device is every thread's default; each robot has a device of its own.
    try {
      EmulatorTestsHelper.useThreadLocalEmulator();
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }
    catch(BluetoothStateException e) {
      // A setup failure surfaces as an unchecked error, so every test in the class fails.
      throw new RuntimeException(e);
    }
  }

  /**
   * Set by start() or directly by a test; stopProgram shuts it down when non-null.
   */
  protected PeltaZa app;

  /** The robots' threads, each on a device of its own; each test ends them. */
  private static final List<Thread> robotThreads = new ArrayList<>();

  /**
   * Unlike Runnable, this lets robot code throw checked exceptions.
   */
  protected interface RobotWork {
    void run() throws Exception;
  }

  protected static Thread run(RobotWork work) throws Exception {
    // Robot exceptions are only printed, so a failing robot shows up in the test as a wait that
    // times out.
    Thread thread = EmulatorTestsHelper.runNewEmulatorStack(() -> {
      try {
        work.run();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    });
    // The list is static, so every created thread is recorded for stopProgram to end.
    robotThreads.add(thread);
    return thread;
  }

  /** Settings for a local run: robot 1, every station on this machine. */
  protected static RBCSettings localSettings() {
    RBCSettings settings = new RBCSettings();
    settings.robotId = 1;
    settings.station1Address = "127.0.0.1";
    settings.station2Address = "127.0.0.1";
    settings.station3Address = "127.0.0.1";
    settings.fileOutputName = "output.txt";
    return settings;
  }

  protected PeltaZa start(RBCSettings settings, boolean easyBlue) {
    // Settings are saved before the program is built, and the old output file is deleted, so
    // read() only sees what this run writes.
    settings.saveSettings("settings.ini");
    new File(settings.fileOutputName).delete();
    app = new PeltaZa(easyBlue);
    return app;
  }

  /** Ends the robots, stops the link and the UDP server and waits until port 7001 is free again. */
  @After
  public void stopProgram() throws Exception {
    for(Thread robot : robotThreads) {
      robot.interrupt();
      // Each robot gets 15 s to finish after its interrupt before the test fails.
      await("robot thread end", () -> !robot.isAlive());
    }
    robotThreads.clear();
    if(app != null) {
      app.downBluetooth();
      app.downServer();
    }
    // All windows, dialogs included, are disposed on the event thread so the next test's find
    // cannot match leftovers.
    onEdt(() -> {
      for(Window window : Window.getWindows()) {
        window.dispose();
      }
      return null;
    });
    // The next test's program needs 7001 free to bind its server.
    await("port 7001 free", () -> !portTaken());
  }

  protected static boolean portTaken() {
    // Binding succeeds only on a free port, and try-with-resources closes the socket at once so
    // the probe holds nothing; any exception counts as taken.
    try(DatagramSocket socket = new DatagramSocket(7001)) {
      return false;
    }
    catch(Exception e) {
      return true;
    }
  }

  protected static void await(String what, BooleanSupplier condition) {
    // The condition is tested before the deadline, so a condition already true returns at once;
    // fail throws AssertionError, which ends the loop.
    long end = System.currentTimeMillis() + 15000;
    while(!condition.getAsBoolean()) {
      if(System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      }
      catch(InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  protected static <T> T onEdt(Callable<T> call) throws Exception {
    // invokeAndWait blocks until the call has run, so the array is read afterwards. A checked
    // exception is wrapped and then rethrown by invokeAndWait as InvocationTargetException.
    // Calling this from the event thread itself raises an Error.
    Object[] result = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result[0] = call.call();
      }
      catch(Exception e) {
        throw new RuntimeException(e);
      }
    });
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  /** The first showing component of that type that matches, in any window or open menu. */
  protected static <T extends Component> T find(Class<T> type, Predicate<T> match) {
    return find(null, type, match);
  }

  /** The same below root, or in any window when root is null. */
  protected static <T extends Component> T find(Component root, Class<T> type, Predicate<T> match) {
    Object[] found = new Object[1];
    // The assignment inside the condition keeps the hit, and the timeout message names the type.
    await(type.getSimpleName(), () -> {
      // With a root, only that component is tried, and it too must be showing.
      for(Component window : root == null ? Window.getWindows() : new Component[] { root }) {
        if(window.isShowing() && (found[0] = search(window, type, match)) != null) {
          return true;
        }
      }
      return false;
    });
    return type.cast(found[0]);
  }

  protected static <T extends Component> T search(Component component, Class<T> type, Predicate<T> match) {
    if(type.isInstance(component) && match.test(type.cast(component))) {
      return type.cast(component);
    }
    // The search is depth-first and a component is tested before its children. A JMenu's items sit
    // in its popup, so they are reached through getMenuComponents.
    Component[] children = component instanceof JMenu ? ((JMenu) component).getMenuComponents()
        : component instanceof Container ? ((Container) component).getComponents() : new Component[0];
    for(Component child : children) {
      T found = search(child, type, match);
      if(found != null) {
        return found;
      }
    }
    return null;
  }

  /** Clicks the button or menu item with that text on the event thread; a dialog it opens stays open. */
  protected static void click(String text) throws Exception {
    click(null, text);
  }

  protected static void click(Component root, String text) throws Exception {
    AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
    // invokeLater keeps a modal dialog opened by the click from blocking the test. The empty onEdt
    // then waits until the queued click has run, and a modal dialog's nested event loop still runs
    // that call.
    SwingUtilities.invokeLater(button::doClick);
    onEdt(() -> null);
  }

  /** Waits for a label, such as the status bar, that shows the text. */
  protected static void status(String text) {
    find(JLabel.class, label -> text.equals(label.getText()));
  }

  protected static JDialog dialog(String title) {
    return find(JDialog.class, dialog -> title.equals(dialog.getTitle()));
  }

  /** Chooses the file in the open file chooser. */
  protected static void choose(File file) throws Exception {
    // approveSelection closes the chooser as Approve would; the absolute file keeps a relative
    // name from being resolved against the chooser's current directory.
    JFileChooser chooser = find(JFileChooser.class, found -> true);
    onEdt(() -> {
      chooser.setSelectedFile(file.getAbsoluteFile());
      chooser.approveSelection();
      return null;
    });
    onEdt(() -> null);
  }

  protected static BufferedImage cameraImage() {
    // The camera pane is recognised by an ImageIcon 160 pixels wide; the cast expects its image to
    // be a BufferedImage.
    JLabel panel = find(JLabel.class, label -> label.getIcon() instanceof ImageIcon && label.getIcon().getIconWidth() == 160);
    return (BufferedImage) ((ImageIcon) panel.getIcon()).getImage();
  }

  /** The file's bytes as ISO-8859-1 text, empty while it is missing. */
  protected static String read(String file) {
    try {
      // ISO-8859-1 maps each byte to one char, so byte values 0 to 255 stay intact; any read error
      // returns "".
      return new String(Files.readAllBytes(new File(file).toPath()), "ISO-8859-1");
    }
    catch(Exception e) {
      return "";
    }
  }

  protected static void sendUdp(int port, int... bytes) throws Exception {
    // Only the low 8 bits of each int are kept, so 255 and -1 send the same byte.
    byte[] data = new byte[bytes.length];
    for(int i = 0; i < bytes.length; i++) {
      data[i] = (byte) bytes[i];
    }
    try(DatagramSocket socket = new DatagramSocket()) {
      socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }
  }

  /** A robot on its own emulated device: it offers the serial port profile, or connects to it. */
  protected static class TestRobot {
    String address;
    int channel;
    private InputStream in;
    private OutputStream out;
    /**
     * Released once by open(); send and expect wait on it before touching the streams.
     */
    private final CountDownLatch connected = new CountDownLatch(1);

    static TestRobot offer() throws Exception {
      TestRobot robot = new TestRobot();
      // Released after address and channel are set and before the accept, so offer returns while
      // the robot waits for the program. If that takes more than 10 s, it returns anyway, with
      // address null and channel 0.
      CountDownLatch offered = new CountDownLatch(1);
      run(() -> {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=Robot");
        String url = local.getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        robot.address = local.getBluetoothAddress();
        // The greedy match keeps the digits after the last colon: a URL ending
        // ":3;authenticate=false;encrypt=false" gives 3.
        robot.channel = Integer.parseInt(url.replaceAll(".*:(\\d+).*", "$1"));
        offered.countDown();
        robot.open(notifier.acceptAndOpen());
      });
      offered.await(10, TimeUnit.SECONDS);
      return robot;
    }

    /** Connects to the program's "RBCServer" service, once it is offered. */
    static TestRobot connect() throws Exception {
      TestRobot robot = new TestRobot();
      // Read on the calling thread, this is the address of the program's default device.
      String programAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
      run(() -> {
        List<ServiceRecord> servers;
        // Searches again without pause until one finds the service; the first record found is
        // used.
        while((servers = servers(programAddress)).isEmpty()) {
        }
        robot.open((StreamConnection) Connector.open(servers.get(0).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)));
      });
      return robot;
    }

    /** How many "RBCServer" services a new robot finds on the program's device. */
    static int servers() {
      int[] count = new int[1];
      try {
        String programAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
        // join makes sure the count is set, and the search runs from a newly created robot device.
        run(() -> count[0] = servers(programAddress).size()).join();
      }
      catch(Exception e) {
        throw new RuntimeException(e);
      }
      return count[0];
    }

    /** One search of the device for "RBCServer" services, from this thread's device. */
    private static List<ServiceRecord> servers(String address) throws Exception {
      List<ServiceRecord> records = new ArrayList<>();
      DiscoveryListener listener = new DiscoveryListener() {
        public void servicesDiscovered(int transID, ServiceRecord[] found) {
          for(ServiceRecord record : found) {
            // Attribute 0x0100 holds the service name; only an exact "RBCServer" is kept.
            if("RBCServer".equals(record.getAttributeValue(0x0100).getValue())) {
              records.add(record);
            }
          }
        }
        // Synchronized, because notifyAll needs the listener's monitor.
        public synchronized void serviceSearchCompleted(int transID, int respCode) {
          notifyAll();
        }
        public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        }
        public void inquiryCompleted(int discType) {
        }
      };
      // The monitor is held from the search start until wait releases it, so the synchronized
      // completion cannot notify before the wait begins.
      synchronized(listener) {
        // The anonymous subclass is needed because RemoteDevice's constructor is protected.
        LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(new int[] { 0x0100 }, new UUID[] { new UUID(0x1101) }, new RemoteDevice(address) {}, listener);
        listener.wait();
      }
      return records;
    }

    private void open(StreamConnection connection) throws Exception {
      in = connection.openInputStream();
      out = connection.openOutputStream();
      connected.countDown();
    }

    void send(int... bytes) throws Exception {
      connected.await(15, TimeUnit.SECONDS);
      for(int b : bytes) {
        out.write(b);
      }
      out.flush();
    }

    void expect(int... bytes) throws Exception {
      connected.await(15, TimeUnit.SECONDS);
      // Each byte is waited for through available(), so a missing byte fails on the timeout
      // instead of blocking read forever. Stream errors count as no data.
      int[] got = new int[bytes.length];
      for(int i = 0; i < bytes.length; i++) {
        int index = i;
        await("byte " + i + " from the program", () -> {
          try {
            return in.available() > 0;
          }
          catch(Exception e) {
            return false;
          }
        });
        // read returns 0 to 255, the same range as the expected values.
        got[index] = in.read();
      }
      assertArrayEquals(bytes, got);
    }
  }
}
