package com.minevel.Utilities;

import android.widget.SeekBar;

import com.minevel.Main.GlobalSettings;

public class AudioManagerThread extends Thread {
	
	SeekBar seekBar;
	private final Object pauseLock = new Object();
	private boolean paused = false;
	
	public AudioManagerThread(SeekBar seekBar) {
		this.seekBar = seekBar;
	}
	
	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				synchronized (pauseLock) {
					while (paused)
						pauseLock.wait();
				}
				try {
					seekBar.setProgress(GlobalSettings.mediaController.getMediaPlayer().getCurrentPosition());
				} catch (IllegalStateException e) {
					// The player is between songs: try again on the next tick
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			// Interrupted by the player dialog: stop moving the seek bar
		}
	}
	
	public void onPause() {
		synchronized (pauseLock) {
			paused = true;
		}
	}
	
	public void onResume() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}
}
