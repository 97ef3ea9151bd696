package com.peltaza.planner;

import com.peltaza.PeltaZa;
import com.peltaza.server.RBCServer;
import com.peltaza.settings.RBCSettings;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

/**
 * Loads a planner class and runs it: poses from the tracker at the planner's frame rate, and the
 * routes between the planner, the robot, the stations and the tracker.
 */
public class RBCPlannerHandler extends Thread
{
	private PeltaZa app;
	private RBCSettings settings;
	private Planner planner;

	/**
	 * Loads the class by name from the folder. It must extend Planner; any failure throws.
	 */
	public RBCPlannerHandler( PeltaZa peltaZa, URL folder, String className, RBCSettings setts ) throws Exception
	{
		app = peltaZa;
		settings = setts;
		try
		{
			URLClassLoader loader = new URLClassLoader( new URL[] { folder }, getClass().getClassLoader() );
			Class<? extends Planner> plannerClass = loader.loadClass( className ).asSubclass( Planner.class );
			planner = plannerClass.getConstructor( RBCPlannerHandler.class ).newInstance( this );
		}
		catch( LinkageError e )
		{
			throw new Exception( e );
		}
	}

	/**
	 * Runs until interrupted; getPose gives null once this thread is interrupted.
	 */
	public void run()
	{
		try
		{
			Pose pose;
			while( ( pose = RBCTracker.getPose( settings.robotId ) ) != null )
			{
				planner.receivedPoseFromTracker( pose );
				Thread.sleep( ( long ) ( 1000 / planner.getFrameRate() ) );
			}
		}
		catch( InterruptedException e )
		{
		}
		catch( IOException e )
		{
			app.log( "[ERROR] Unable to reach the tracker: " + e );
		}
	}

	public void dataReceived( byte[] data )
	{
		planner.receivedDataFromRobot( toUnsigned( data ) );
	}

	public void stationDataReceived( int id, byte[] data )
	{
		planner.receivedDataFromStation( id, toUnsigned( data ) );
	}

	public void trackerDataReceived( byte[] data )
	{
		planner.receivedDataFromTracker( toUnsigned( data ) );
	}

	public void sendData( byte[] data )
	{
		app.sendData( data );
	}

	/**
	 * Sent as COMMAND 1, this station's id, SIZE, DATA.
	 */
	public void sendStationData( int station, byte[] data )
	{
		byte[] packet = new byte[data.length + 3];
		packet[0] = 1;
		packet[1] = ( byte ) settings.currentStation;
		packet[2] = ( byte ) data.length;
		System.arraycopy( data, 0, packet, 3, data.length );
		RBCServer.sendServerData( station, packet, settings );
	}

	public void sendTrackerData( byte[] data )
	{
		RBCTracker.sendData( data );
	}

	public void sendEstimatedPositionToTracker( int x, int y, int angle )
	{
		sendToTracker( 2, x + "," + y + "," + angle );
	}

	public void postTraceData( String traceData )
	{
		if( settings.outputTraceFile )
		{
			try( BufferedWriter out = new BufferedWriter( new FileWriter( settings.fileOutputName, true ) ) )
			{
				out.write( traceData );
				out.newLine();
				out.close();
			}
			catch( IOException e )
			{
				app.log( "ERROR: Could not write to file " + settings.fileOutputName );
			}
		}
		if( settings.outputTraceTracker )
		{
			sendToTracker( 3, traceData );
		}
	}

	/**
	 * The tracker answers "x,y,angle,x,y,angle,..." in ASCII, padded with zero bytes.
	 */
	public Pose[] getDesiredPath()
	{
		byte[] path;
		try
		{
			path = RBCTracker.getDesiredPath();
		}
		catch( IOException e )
		{
			app.log( "[ERROR] Unable to reach the tracker: " + e );
			return null;
		}
		if( path == null )
		{
			return null;
		}
		String text = new String( path, StandardCharsets.US_ASCII ).replaceAll( "\u0000+$", "" );
		String[] values = text.isEmpty() ? new String[0] : text.split( "," );
		Pose[] poses = new Pose[values.length / 3];
		for( int i = 0; i < poses.length; i++ )
		{
			poses[i] = new Pose( Integer.parseInt( values[3 * i].trim() ), Integer.parseInt( values[3 * i + 1].trim() ),
					Integer.parseInt( values[3 * i + 2].trim() ) );
		}
		return poses;
	}

	private void sendToTracker( int command, String text )
	{
		byte[] textBytes = text.getBytes( StandardCharsets.US_ASCII );
		byte[] packet = new byte[textBytes.length + 2];
		packet[0] = ( byte ) command;
		packet[1] = ( byte ) ( settings.robotId - 1 );
		System.arraycopy( textBytes, 0, packet, 2, textBytes.length );
		RBCTracker.sendData( packet );
	}

	private static int[] toUnsigned( byte[] data )
	{
		int[] values = new int[data.length];
		for( int i = 0; i < data.length; i++ )
		{
			values[i] = data[i] & 0xFF;
		}
		return values;
	}
}
