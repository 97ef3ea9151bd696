package com.peltaza.planner;

/**
 * This class is to be extended by the planner.
 */
public class Planner
{
	/** The tracker frame rate. */
	public float trackerFrameRate=1f;

	/** Set this to contain the title for the user. */
	public String userTitle = "";
	
	/**
	 * All send and query helpers go through this handler, so a planner built with a null handler
	 * throws NullPointerException on the first such call.
	 */
	private RBCPlannerHandler handler;
	
	/**
	 * Construct a planner using the main entry to the RBC system.
	 * @param hand The main entry method that handles other commands.
	 */
	public Planner(RBCPlannerHandler hand)
	{
		// Stored exactly as given, with no null check.
		handler = hand;
	}

	/**
	 * This method is called everytime the tracker receives a new pose.
	 *
	 * @param pose the updated robot pose.
	 */
	public void receivedPoseFromTracker(Pose pose)
	{
	}
	
	/**
	 * This method is called everytime this planner receives data from the robot.
	 * 
	 * @param	data	the raw int data received from the robot, starting with the message 
	 * 					type and the length of what follows.
	 */
	public void receivedDataFromRobot(int[] data)
	{
	}
	
	/**
	 * This method is called on the planner (this) everytime data is received from another
	 * planner (station). It is up to the other planner to know how to interpret the data.
	 * 
	 * @param station	the id of the station (planner) that sent this data
	 * @param data	the raw int data received from the station, starting with the message 
	 * 					type and the length of what follows.
	 */
	public void receivedDataFromStation(int station, int[] data)
	{
	}
	
	
	/**
	 * Override this method to receive any more data that should be sent over from
	 * tracker.
	 *
	 * @param data the raw int data received from tracker.
	 */
	public void receivedDataFromTracker(int[] data)
	{
	}

	/**
	 * Sends data from this planner to the robot.
	 * @param data the data to send to the robot
	 */
	protected void sendDataToRobot(byte data[])
	{
		handler.sendData(data);
	}
	
	/**
	 * Sends data to another planner by station number.
	 * 
	 * @param station	the station (planner) to send the data to
	 * @param data	the data to send to the planner
	 */
	protected void sendDataToStation(int station, byte data[])
	{
		handler.sendStationData(station, data);
	}

	/**
	 * Passes this method some display data to be saved in a trace file.
	 * @param traceData the data to save in the trace file
	 */
	protected void sendDataToTraceFile(String traceData)
	{
		handler.postTraceData(traceData);
	}
	
	/**
	 * Sends raw bytes to the tracker through the handler. sendDataToRobot sends to the robot
	 * instead.
	 */
	protected void sendDataToTracker(byte data[])
	{
		handler.sendTrackerData(data);
	}

	/**
	 * To update what the planner and robot consider as the current position (the historical position).
	 * @param x the estimated x position
	 * @param y the estimated y position
	 * @param angle the estimated angle
	 */
	protected void sendEstimatedPositionToTracker(int x, int y, int angle)
	{
		handler.sendEstimatedPositionToTracker(x, y, angle);
	}

	/**
	 * Retrieve the desired path.
	 * @return the desired path
	 */
	protected Pose[] getDesiredPathFromTracker()
	{
		// Returns the array from the handler unchanged, with no copy or check.
		return handler.getDesiredPath();
	}
	
	/**
	 * Returns the tracker frame rate.
	 * @return the tracker frame rate
	 */
	public float getFrameRate()
	{
		// Returns the public field, which stays 1 until something assigns trackerFrameRate.
		return trackerFrameRate;
	}
}
