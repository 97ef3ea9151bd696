/*
 * Listens for UDP datagrams on a fixed port in a background thread and hands their payloads to the
 * PeltaZa app, and offers static helpers that send a byte array to one of three station addresses
 * taken from RBCSettings. The run loop reads a three-byte header, with command, station id and
 * payload size, then copies the payload and dispatches on the command byte. Sends and the listener
 * use the same port number, so every station is expected to listen on that port too.
 */
package com.peltaza.server;

import com.peltaza.PeltaZa;
import com.peltaza.settings.RBCSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class RBCServer extends Thread {
	/**
	 * Both the listening socket in run and the destination of both send methods use this port.
	 */
	private final static int portNumber = 7001;
	/**
	 * With a three-byte header, a 256-byte buffer leaves room for at most 253 payload bytes.
	 */
	private final static int bufferSize = 256;
	private PeltaZa app;
	
	public RBCServer(PeltaZa peltaZa) {
		app = peltaZa;
	}
	
	public void run() {
		DatagramSocket socket;
		try {
			socket = new DatagramSocket(RBCServer.portNumber);
		}
		catch (SocketException e) {
			System.out.println(e.getStackTrace());
			// If the port cannot be bound, for example because it is already in use, the thread
			// logs and ends instead of entering the receive loop.
			app.log("[ERROR] Unable to open RBC socket server.");
			Thread.currentThread().interrupt();
			return;
		}
	    while (true) {
	      try {
	        // Interruption is noticed only here, where the loop closes the socket and exits; this
	        // is the thread's only normal way to stop.
	        sleep(0);
	      }
	      catch (InterruptedException e) {
	    	socket.close();
	        Thread.currentThread().interrupt();
	        break;
	      }
	      //Packet Format: COMMAND ID SIZE DATA
	      byte[] buffer = new byte[RBCServer.bufferSize];
	      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	      try {
		      // The one-second timeout makes receive return at least once a second, so an
		      // interrupt is seen on the next pass even when no packets arrive.
		      socket.setSoTimeout(1000);
		      socket.receive(packet); //Blocked
	      }
	      catch (SocketTimeoutException se) {
	    	  continue;
	      }
	      catch (Exception e) {
	    	  // Any other receive failure drops that attempt and keeps listening.
	    	  continue;
	      }
	      int command = buffer[0] & 0xff;
	      int stationId = buffer[1] & 0xff;
	      int size = buffer[2] & 0xff;
	      // Packets whose size byte exceeds 253 are skipped. The size is not compared with the
	      // datagram's real length, so declared bytes beyond what arrived read as zero from the
	      // freshly allocated buffer.
	      if (size > buffer.length - 3) {
	    	  continue;
	      }
	      byte[] data = new byte[size];
	      for (int i = 0; i < size; i++) {
	    	  data[i] = buffer[i + 3];
	      }
	      // Command 1 passes the header's station id along with the data; commands 2 and 10 pass
	      // only the data, and any other command value is ignored.
	      if (command == 1) {
	    	  app.receivedStationData(stationId, data);
	      }
	      else if (command == 2) {
	    	  app.receivedRobotData(data);
	      }
	      else if (command == 10) {
	    	  app.receivedTrackerData(data);
	      }
	    }
	}
	
	public static void sendServerData(int station, byte[] data, RBCSettings settings) {
		String address;
		if (station == 1) {
			address = settings.station1Address;
		}
		else if (station == 2) {
			address = settings.station2Address;
		}
		else if (station == 3) {
			address = settings.station3Address;
		}
		else {
			System.out.println("[ERROR] Cannot send to an invalid station, " + station);
			return;
		}
		InetAddress inetAddress;
		DatagramSocket socket;
		DatagramPacket sendPacket;
		try {
			// A host name that cannot be resolved is reported, and nothing is sent.
			inetAddress = InetAddress.getByName(address);
			// The socket starts as null so the finally block can tell whether the DatagramSocket
			// constructor succeeded before closing it.
			socket = null;
			sendPacket = null;
		}
		catch (Exception e) {
			System.out.println("[ERROR] Unable to send message to station " + station + " at address " + address);
			return;
		}
	    try {
	    	socket = new DatagramSocket();
			sendPacket = new DatagramPacket(data, data.length, inetAddress, portNumber);
			socket.send(sendPacket);
		}
		catch (Exception e) {
			System.out.println("[ERROR] Unable to send message.");
		}
		finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
	
	/**
	 * Resolves the station the same way as sendServerData and sends to the same port; only the
	 * error message text differs.
	 */
	public static void sendRobotData(int station, byte[] data, RBCSettings settings) {
		String address;
		if (station == 1) {
			address = settings.station1Address;
		}
		else if (station == 2) {
			address = settings.station2Address;
		}
		else if (station == 3) {
			address = settings.station3Address;
		}
		else {
			System.out.println("[ERROR]: Cannot send to an invalid station, " + station);
			return;
		}
		InetAddress inetAddress;
		DatagramSocket socket;
		DatagramPacket sendPacket;
		try {
			inetAddress = InetAddress.getByName(address);
			socket = null;
			sendPacket = null;
		}
		catch (Exception e) {
			System.out.println("[ERROR]: Unable to send message to station " + station + " at address " + address);
			return;
		}
	    try {
	    	socket = new DatagramSocket();
			sendPacket = new DatagramPacket(data, data.length, inetAddress, portNumber);
			socket.send(sendPacket);
		}
		catch (Exception e) {
			System.out.println("[ERROR]: Unable to send message.");
		}
		finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
	
}
