package com.zallador.pg.pgmen;

/**
 * Schedule for running policy actions.
 * The frequency and unit values together determine 
 * how often a policy action should be run.
 */
public class Schedule 
{
	protected int _frequency = 60;
	protected TimeUnit _unit = TimeUnit.Seconds;
	protected int _initialDelay = 0;
	
	/**
	 * @return the frequency
	 */
	public int getFrequency() {
		return _frequency;
	}
	/**
	 * @param inFrequency the frequency to set
	 */
	public void setFrequency(int inFrequency) {
		_frequency = inFrequency;
	}
	/**
	 * @return the TimeUnit 
	 */
	public TimeUnit getUnit() {
		return _unit;
	}
	/**
	 * @param inUnit the TimeUnit to set
	 */
	public void setUnit(TimeUnit inUnit) {
		_unit = inUnit;
	}
	
	/**
	 * @return the initialDelay
	 */
	public int getInitialDelay() {
		return _initialDelay;
	}
	/**
	 * @param inInitialDelay the initialDelay to set
	 */
	public void setInitialDelay(int inInitialDelay) {
		_initialDelay = inInitialDelay;
	}
	
	/**
	 * Returns the ticks between runs, at least 1. Example: tickInterval 15 with 60 seconds gives
	 * 4, and 50 seconds gives 3 because the division truncates. tickInterval must not be zero.
	 */
	public int calculateRunIntervalFrequency(int tickInterval)
	{
		int runIntervalFrequency = -1;
		
		int freqInSecs = getFrequencyInSeconds();
		
		// Number of ticks between runs, at least one
		if(freqInSecs < tickInterval)
		{
			runIntervalFrequency = 1;
		}
		else
		{
			runIntervalFrequency = freqInSecs / tickInterval;
		}
		
		return runIntervalFrequency;
	}
	
	public int getFrequencyInSeconds()
	{
		int freqInSecs = 0;
		
		// Convert the frequency to seconds based on the unit
		if(_unit == TimeUnit.Milliseconds)
		{
			// Truncates: 1500 ms becomes 1 second and 500 ms becomes 0, which
			// calculateRunIntervalFrequency raises to one tick.
			freqInSecs = _frequency / 1000; 
		}
		else if(_unit == TimeUnit.Seconds)
		{
			freqInSecs = _frequency;
		}
		else if(_unit == TimeUnit.Minutes)
		{
			freqInSecs = _frequency * 60;
		}
		
		// A null unit leaves the result at 0.
		return freqInSecs;
	}
}
