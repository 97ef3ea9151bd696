package com.peltaza.planner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Client for communicating with the RBC tracker.
 */
public class RBCTracker
{
	/** The port on which the tracker is running. */
	public static final int SERVER_PORT = 6000;

	// maximum length of internal messages
	private static final int INPUT_BUFFER_LIMIT = 400;

	/**
	 * Sends the specified data to the tracker.
	 * @param data the data to send to tracker.
	 */
	public static void sendData( byte[] data )
	{
		DatagramSocket aSocket = null;
		DatagramPacket aPacket = null;
		InetAddress aHost = null;

		try
	    {
	      aHost = InetAddress.getByName( "127.0.0.1" );
	    }
	    catch ( UnknownHostException e )
	    {
	      return;
	    }

		try
		{
			aSocket = new DatagramSocket();
	      	aPacket = new DatagramPacket( data, data.length, aHost, SERVER_PORT );
			aSocket.send( aPacket );
			aSocket.close();
		}
		catch( Exception e )
		{
			// Failures are only printed, so the caller cannot tell whether the send happened.
			System.out.println( "[ERROR] Unable to send data to Tracker." );
		}
	}

	/**
	 * Retrieve the pose of a robot by sending a request to tracker.
	 * @param robotID the robot ID
	 * @return the pose of the robot
	 * @throws IOException
	 */
	public static Pose getPose( int robotID ) throws IOException
	{
		// A zero-length sleep works as an interrupt check. An interrupted thread gets null back
		// with its flag restored, which also stops the timeout retries below.
		try { Thread.sleep(0); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
		
		DatagramSocket aSocket = null;
		DatagramPacket aPacket = null;
		InetAddress aHost = null;

		byte buffer[] = new byte[2];
		byte receiveBuffer [] = new byte [INPUT_BUFFER_LIMIT];

	    try
	    {
	      aHost = InetAddress.getByName( "127.0.0.1" );
	    }
	    catch ( UnknownHostException e )
	    {
	      return null;
	    }

		aSocket = new DatagramSocket();

		buffer[0] = 1;
		// Callers number robots from 1, but the tracker expects 0-based IDs. The byte cast wraps,
		// so robot 1 and robot 257 are both sent as 0.
		buffer[1] = ( byte )( robotID - 1 );
		aPacket = new DatagramPacket( buffer, 2, aHost, SERVER_PORT );
		aSocket.send( aPacket );

		try
		{
			DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			aSocket.setSoTimeout(2000);
			aSocket.receive(receivePacket);

			// The reply must be comma-separated text that starts with three integers. A short or
			// non-numeric reply throws an unchecked exception that is not caught here.
			StringTokenizer tokens = new StringTokenizer(new String(receivePacket.getData(), 0, receivePacket.getLength()), ",");
			Pose robotPose = new Pose(Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()),
					Integer.parseInt(tokens.nextToken()));

			aSocket.close();

			return robotPose;
		}
		catch( SocketTimeoutException ste )
		{
			aSocket.close();
			System.out.println( "[ERROR] Unable to retrieve robot data for robot " + robotID + ", trying again." );
			// Retries recursively after each timeout, using a fresh socket and a 2-second wait
			// every time.
			return getPose( robotID );
		}
	}

	/**
	 * Retrieve the desired path by sending a request to tracker.
	 * @return the desired path
	 * @throws IOException
	 */
	public static byte[] getDesiredPath() throws IOException
	{
		try { Thread.sleep(0); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
		
		System.out.println("asking for desired path.");

		DatagramSocket aSocket = null;
		DatagramPacket aPacket = null;
		InetAddress aHost = null;

		byte buffer[] = new byte[2];
		byte receiveBuffer [] = new byte [INPUT_BUFFER_LIMIT];

	    try
	    {
	      aHost = InetAddress.getByName( "127.0.0.1" );
	    }
	    catch ( UnknownHostException e )
	    {
	      return null;
	    }

		aSocket = new DatagramSocket();

		buffer[0] = 10;
		buffer[1] = 1;
		aPacket = new DatagramPacket( buffer, 2, aHost, SERVER_PORT );
		aSocket.send( aPacket );

		try
		{
			DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			aSocket.setSoTimeout(2000);
			aSocket.receive(receivePacket);

			// This is the whole 400-byte buffer, not just the received length. Bytes past the
			// reply stay zero, and longer replies are cut to 400 bytes.
			byte [] toReturn = receivePacket.getData();

			aSocket.close();

			return toReturn;
		}
		catch( SocketTimeoutException ste )
		{
			aSocket.close();
			System.out.println( "[ERROR] Unable to retrieve desired path. Trying again.");
			return getDesiredPath();
		}
	}
}
