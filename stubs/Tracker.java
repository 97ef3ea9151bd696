/*
 * Tracker.java: the tracker's plain stand-in (the real tracker is another program and is not
 * rebuilt), a single-file program on UDP 127.0.0.1 port 6000:
 *
 *   java stubs/Tracker.java ["x,y,angle,x,y,angle,..."]
 *
 * It keeps a pose per robot id (0,0,0 at first): {1, id} is answered with it as "x,y,angle" and
 * {2, id, "x,y,angle"} sets it. {10, 1} is answered with the desired path given as the argument
 * (empty when none). Every other packet is printed. On standard input, "pose ID X Y ANGLE" sets a
 * pose and "data B B B" sends {10, 0, n, B...} to the program on 127.0.0.1 port 7001.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tracker {

  private static final Map<Integer, String> poses = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    String desiredPath = args.length > 0 ? args[0] : "";
    InetAddress local = InetAddress.getLoopbackAddress();
    DatagramSocket socket = new DatagramSocket(6000, local);
    Thread typed = new Thread(() -> readCommands(socket, local));
    typed.setDaemon(true);
    typed.start();
    System.out.println("Tracker on 127.0.0.1 port 6000.");
    byte[] buffer = new byte[512];
    while(true) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      socket.receive(packet);
      int length = packet.getLength();
      int command = length > 0 ? buffer[0] & 0xFF : -1;
      int id = length > 1 ? buffer[1] & 0xFF : -1;
      String text = length > 2 ? new String(buffer, 2, length - 2, StandardCharsets.US_ASCII) : "";
      String answer = null;
      if(command == 1 && length == 2) {
        answer = poses.getOrDefault(id, "0,0,0");
      }
      else if(command == 10 && length == 2 && id == 1) {
        answer = desiredPath;
      }
      else if(command == 2) {
        poses.put(id, text);
        System.out.println("estimated pose of robot " + id + ": " + text);
      }
      else if(command == 3) {
        System.out.println("trace of robot " + id + ": " + text);
      }
      else {
        StringBuilder values = new StringBuilder("data:");
        for(int i = 0; i < length; i++) {
          values.append(' ').append(buffer[i] & 0xFF);
        }
        System.out.println(values);
      }
      if(answer != null) {
        byte[] reply = answer.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      }
    }
  }

  private static void readCommands(DatagramSocket socket, InetAddress local) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for(String line = in.readLine(); line != null; line = in.readLine()) {
        String[] words = line.trim().split("\\s+");
        if(words[0].equals("pose") && words.length == 5) {
          poses.put(Integer.parseInt(words[1]), words[2] + "," + words[3] + "," + words[4]);
        }
        else if(words[0].equals("data")) {
          byte[] packet = new byte[words.length + 2];
          packet[0] = 10;
          packet[2] = (byte) (words.length - 1);
          for(int i = 1; i < words.length; i++) {
            packet[i + 2] = (byte) Integer.parseInt(words[i]);
          }
          socket.send(new DatagramPacket(packet, packet.length, local, 7001));
        }
        else {
          System.out.println("Type \"pose ID X Y ANGLE\" or \"data B B B\".");
        }
      }
    }
    catch(Exception e) {
      System.out.println("Input ended: " + e);
    }
  }
}
