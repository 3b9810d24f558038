package com.zallador.pg.pgmen;

/**
 * Enumeration of units for creating a policy schedule.
 * 
 * @see Schedule
 */
public enum TimeUnit
{
	/**
	 * This is not java.util.concurrent.TimeUnit. getFrequencyInSeconds converts only these three
	 * constants.
	 */
	Milliseconds,
	Seconds,
	Minutes
}
