/*
 * Holds one shared progress snapshot (state, max, count, finished), reached through get(). It can
 * be filled from the values stored in Settings or written back to them.
 */
package com.obsaria.client.facetones;

import android.content.Context;

import com.obsaria.client.facetones.model.Settings;

public class FacetonesProgressState {
	
	private static FacetonesProgressState _instance;
	
	public int max = 0;
	public int count = 0;
	public boolean finished = true;
	
    public static final int NOTIFY_TYPE_FRIENDS_DOWNLOAD = 1;
    public static final int NOTIFY_TYPE_MATCH_PERFORM = 2;
	/**
	 * These are the values expected in the state field; update() stores whatever it is given
	 * without checking it.
	 */
	public static final int NOTIFY_TYPE_COMPLETE = 3;

	public int state = 0;
	
	public static FacetonesProgressState get() {
		if (_instance == null)
			_instance = new FacetonesProgressState();
		
		return _instance;
	}
	
	/**
	 * After die(), the next get() builds a fresh instance with zero counts and finished set to
	 * true, so any values not yet written to Settings are lost.
	 */
	public static void die() {
		_instance = null;
	}
	
	public void update(boolean p_finished, int p_max, int p_current, int p_state)
	{
		state = p_state;
		max = p_max;
		count = p_current;
		finished = p_finished;
	}
	
	/**
	 * Reads the four fields from Settings and overwrites the in-memory values; restore() copies
	 * them the other way.
	 */
	public void save(Context context) {
		state 			= Settings.getProgressState(context);
		max   			= Settings.getProgressMax(context);
		count 			= Settings.getProgressCurrent(context);
		finished 		= Settings.getProgressFinished(context);
	}
	
	
	/**
	 * Writes the current fields into Settings.
	 */
	public void restore(Context context) {
		Settings.setProgressCurrent(context, count);
		Settings.setProgressState(context, state);
		Settings.setProgressMax(context, max);
		Settings.setProgressFinished(context, finished);
	}

	
	
}
