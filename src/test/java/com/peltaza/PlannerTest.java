/*
 * Writes a Planner subclass as source, compiles it with the system Java compiler into planners/
 * and loads it through the menu, so the real RBCPlannerHandler drives it. The planner logs
 * everything it receives into the shared events list. On its first pose it sends one message down
 * each route the handler offers. A UDP socket on port 6000 plays the tracker: it answers the pose
 * and path requests and queues every other packet in toTracker. The tests can thus check both what
 * the planner got and what it sent, in order.
 */
package com.peltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltaza.settings.RBCSettings;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Planners compiled here and loaded through Start > Load Planner, with a tracker on UDP port 6000
 * in the test that answers poses with "3,4,90" and the desired path with two poses.
 */
public class PlannerTest extends TestSupport {

  /** What the planner was given, and when it got each pose. */
  public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
  /**
   * Written from the planner thread and read by the test thread, hence the synchronized lists.
   */
  public static final List<Long> poseTimes = Collections.synchronizedList(new ArrayList<>());

  /**
   * The planner acts only on its first pose, so later poses add only timing and log entries; it
   * sets trackerFrameRate to 5, which the pose-interval check depends on.
   */
  private static final String PLANNER = String.join("\n",
      "import com.peltaza.planner.*;",
      "import java.util.Arrays;",
      "public class TestPlanner extends Planner {",
      "  private boolean first = true;",
      "  public TestPlanner(RBCPlannerHandler handler) { super(handler); trackerFrameRate = 5; }",
      "  private void log(String event) { com.peltaza.PlannerTest.events.add(event); }",
      "  public void receivedPoseFromTracker(Pose p) {",
      "    com.peltaza.PlannerTest.poseTimes.add(System.currentTimeMillis());",
      "    log(\"pose \" + p.x + \",\" + p.y + \",\" + p.angle);",
      "    if (!first) return;",
      "    first = false;",
      "    sendEstimatedPositionToTracker(7, 8, 9);",
      "    sendDataToTracker(new byte[] { 42, 43 });",
      "    sendDataToTraceFile(\"trace\");",
      "    sendDataToRobot(new byte[] { 7, (byte) 200 });",
      "    sendDataToStation(2, new byte[] { 4, 5 });",
      "    Pose[] path = getDesiredPathFromTracker();",
      "    log(\"path \" + path.length + \" \" + path[1].x + \",\" + path[1].y + \",\" + path[1].angle);",
      "  }",
      "  public void receivedDataFromRobot(int[] data) { log(\"robot \" + Arrays.toString(data)); }",
      "  public void receivedDataFromStation(int station, int[] data) { log(\"station \" + station + \" \" + Arrays.toString(data)); }",
      "  public void receivedDataFromTracker(int[] data) { log(\"tracker \" + Arrays.toString(data)); }",
      "}");

  private DatagramSocket tracker;
  private final BlockingQueue<String> toTracker = new LinkedBlockingQueue<>();
  private TestRobot robot;

  @Before
  public void startTracker() throws Exception {
    // Both lists are static and shared by every test, so they are cleared before each one.
    events.clear();
    poseTimes.clear();
    // Binding to port 6000 fails while an earlier test's socket is still open, which is why @After
    // closes it.
    tracker = new DatagramSocket(6000, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while(true) {
          DatagramPacket packet = new DatagramPacket(new byte[512], 512);
          tracker.receive(packet);
          // ISO-8859-1 maps each byte to one char, so requests compare byte for byte; "\1\0" is
          // the bytes 1 and 0.
          String text = new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
          // Two requests get answers: 1,0 gets the pose "3,4,90", and 10,1 gets six numbers that
          // getDesiredPath splits into two poses.
          String answer = text.equals("\1\0") ? "3,4,90" : text.equals("\12\1") ? "1,2,3,10,20,30" : null;
          if(answer == null) {
            // Anything else is a message from the planner and is queued in arrival order.
            toTracker.add(text);
          }
          else {
            tracker.send(new DatagramPacket(answer.getBytes(), answer.length(), packet.getSocketAddress()));
          }
        }
      }
      catch(Exception closed) {
      }
    }).start();
  }

  @After
  public void stopPlannerAndTracker() {
    if(app != null) {
      // Only when a test started the app; closing the socket afterwards frees port 6000 for the
      // next test.
      app.stopButtonHit();
    }
    tracker.close();
  }

  private static File compile(String name, String source) throws Exception {
    File folder = new File("planners");
    folder.mkdirs();
    File file = new File(folder, name + ".java");
    try(FileWriter writer = new FileWriter(file)) {
      writer.write(source);
    }
    // javac gets the main and test class folders on its class path so the source can import
    // com.peltaza.planner and add to PlannerTest.events; a result of 0 means it compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "classes" + File.pathSeparator + "test-classes", "-d", folder.getPath(), file.getPath()));
    // The .class file is what the Load Planner chooser is given.
    return new File(folder, name + ".class");
  }

  /** The first event so far that starts with the prefix, taken from the list. */
  private static String next(String prefix) {
    // A one-element array carries the match out of the lambda.
    String[] taken = new String[1];
    await(prefix, () -> {
      // Iterating a synchronized list needs its lock held. Returning right after the removal stops
      // the loop from going on over the changed list, and repeated calls take successive matching
      // events.
      synchronized(events) {
        for(String event : events) {
          if(event.startsWith(prefix)) {
            events.remove(event);
            taken[0] = event;
            return true;
          }
        }
        return false;
      }
    });
    return taken[0];
  }

  /** The eb500 link with a robot connected, and the test planner loaded and started. */
  private void startPlanner(RBCSettings settings) throws Exception {
    start(settings, false);
    robot = TestRobot.connect();
    status("Connected to robot 1");
    click("Load Planner");
    // RBCPlannerHandler loads this class from the planners folder through a URLClassLoader and
    // builds it with its RBCPlannerHandler constructor.
    choose(compile("TestPlanner", PLANNER));
    status("Planner Loaded");
    app.receivedPlannerData(new byte[] { 1 }, 2);
    click("Start Robot");
    // The stub tracker's first pose, 3,4,90, reaches receivedPoseFromTracker once Start Robot runs
    // the planner.
    assertEquals("pose 3,4,90", next("pose"));
  }

  @Test
  public void plannerTalksWithTheRobotAndTheStationsAndStops() throws Exception {
    startPlanner(localSettings());
    // After the 0x0B of Start Robot, the robot gets the planner's bytes 7 and 200 behind two
    // leading bytes.
    robot.expect(0x0B, 2, 2, 7, 200);
    // The packet the planner sent to station 2 comes back to this app and is reported as coming
    // from station 1.
    assertEquals("station 1 [4, 5]", next("station"));
    app.receivedPlannerData(new byte[] { 1, (byte) 200 }, 2);
    // toUnsigned turns the byte -56 back into 200.
    assertEquals("robot [1, 200]", next("robot"));
    assertTrue(read("output.txt").matches("\r\n\\[[\\d:]+\\] 1,200,"));
    // A station packet in sendStationData's layout: command 1, from station 3, size 2, data 6 and
    // 250.
    sendUdp(7001, 1, 3, 2, 6, 250);
    assertEquals("station 3 [6, 250]", next("station"));
    click("Stop Robot");
    // The first wait lets a pose already under way finish. Over the next 600 ms, a running planner
    // at 200 ms per pose would log about three poses, so an empty list shows that it stopped.
    Thread.sleep(300);
    events.clear();
    Thread.sleep(600);
    assertEquals("[]", events.toString());
    click("Reset Bluetooth Connections");
    // The title still names the planner after the Bluetooth reset, so the reset leaves it loaded.
    find(JFrame.class, frame -> "PeltaZa - Planner Loaded (TestPlanner.class)".equals(frame.getTitle()));
    status("Robot Disconnected ");
    TestRobot.connect();
    status("Connected to robot 1");
    click("Unload Planner");
    status("Planner not loaded");
  }

  @Test
  public void plannerTalksWithTheTracker() throws Exception {
    RBCSettings settings = localSettings();
    settings.outputTraceFile = true;
    settings.outputTraceTracker = true;
    startPlanner(settings);
    // Messages arrive in the order the planner sends them: command 2, then robot id 1 sent as 0
    // (robotId - 1), then "7,8,9".
    assertEquals("\2\0" + "7,8,9", toTracker.poll(10, TimeUnit.SECONDS));
    // Raw tracker data goes out as given: bytes 42 and 43, written in octal as \52\53.
    assertEquals("\52\53", toTracker.poll(10, TimeUnit.SECONDS));
    // Command 3 carries the trace to the tracker because outputTraceTracker is on.
    assertEquals("\3\0" + "trace", toTracker.poll(10, TimeUnit.SECONDS));
    // The path "1,2,3,10,20,30" holds six values, so 6 / 3 = 2 poses, the second being 10,20,30.
    assertEquals("path 2 10,20,30", next("path"));
    // The trace follows the "1," that startPlanner's planner data left in the file, and
    // BufferedWriter.newLine ends it with the system line separator.
    assertTrue(read("output.txt").endsWith("1,trace" + System.lineSeparator()));
    next("pose");
    next("pose");
    // Poses 1 and 2 are two more after the first, which also did all the sends. run() sleeps 1000
    // / frame rate between poses, which is 200 ms at 5, and the bounds leave room for scheduling.
    long interval = poseTimes.get(2) - poseTimes.get(1);
    assertTrue("pose interval " + interval, interval >= 150 && interval < 1000);
    // The planner must see only the data bytes, 5 and 200, as unsigned ints.
    sendUdp(7001, 10, 0, 2, 5, 200);
    assertEquals("tracker [5, 200]", next("tracker"));
  }

  @Test
  public void aClassThatIsNoPlannerIsRefused() throws Exception {
    start(localSettings(), true);
    click("Load Planner");
    // A class that does not extend Planner fails asSubclass in the handler's constructor, and the
    // app shows the error dialog.
    choose(compile("NotAPlanner", "public class NotAPlanner {}"));
    click(dialog("Error Opening Planner"), "OK");
  }
}
