package com.obsaria.client.facetones.util;

import android.media.MediaPlayer;

import java.io.File;

/**
 * Deletes the file when playback of it fails, except for the error codes kept below.
 */
public class MediaDeleter implements MediaPlayer.OnErrorListener {

	private File mediaFile;

	public MediaDeleter(File mediaFile) {
		super();
		this.mediaFile = mediaFile;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Ignore server-died errors and error -38.
		// Otherwise delete the media file.
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
				|| what == -38) {
			try {
				mp.stop();
				mp.release();
			} catch (Exception e) {
				// Ignore exceptions caused by the media player.
			}
		} else {
			mediaFile.delete();
		}

		// Returning false makes MediaPlayer go on to call its OnCompletionListener.
		return false;
	}
}
