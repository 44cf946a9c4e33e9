/*
 * Wraps a java.util.Timer that runs one TimerTask at a fixed rate with no initial delay. It tracks
 * started, paused and stopped flags for callers. Pause and resume only toggle the paused flag read
 * by isPaused and isRunning; they don't touch the Timer.
 */
package com.melvidex.MizanLma.utils;

import java.util.Timer;
import java.util.TimerTask;

public class MyTimerOperator{
	
	private boolean paused, started, stopped;
	private Timer inside_timer;
	private TimerTask task;
	private long period;
	
	public MyTimerOperator(TimerTask task, long period) {
		this.task = task;
		inside_timer = new Timer();
		started = paused = stopped = false;
		this.period = period;
	}
	
	public void start(){
		if(!started){
			started = true;
			paused = false;
			inside_timer.scheduleAtFixedRate(task, 0, period);
		}
	}
	
	/**
	 * Cancels the current Timer and swaps in a fresh one plus the given task without scheduling
	 * it, so start must be called afterwards.
	 */
	public void reset(TimerTask task){
		started = false;
		stopped = false;
		paused = false;
		this.task = task;
		inside_timer.cancel();
		inside_timer = new Timer();
	}
	
	/**
	 * Acts only after stop. A cancelled Timer can't schedule again and a TimerTask can be
	 * scheduled only once, so both a new Timer and a new task are needed.
	 */
	public void restart(TimerTask task){
		if(stopped){
			stopped = false;
			started = false;
			this.task = task;
			inside_timer = new Timer();
			start();
		}
	}
	
	public void pause(){
			if(isStarted() && !paused){
				paused = true;
			}
		
	}
	
	public void stop(){
			stopped = true;
			inside_timer.cancel();
			inside_timer.purge();
	}
	
	public void resume(){
		if(paused){
			paused = false;
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isStopped() {
		return stopped;
	}
	
	/**
	 * Ignores started, so a timer that was never started but not stopped or paused reports
	 * running.
	 */
	public boolean isRunning(){
		return !stopped && !paused;
	}
	

}
