package com.peltaza.planner;

/**
 * A robot pose as the tracker gives it.
 */
public class Pose
{
	public int x;
	public int y;
	public int angle;

	public Pose( int x, int y, int angle )
	{
		this.x = x;
		this.y = y;
		this.angle = angle;
	}
}
