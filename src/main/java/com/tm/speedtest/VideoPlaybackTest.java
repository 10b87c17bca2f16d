/*
 * Plays a video muted through MediaPlayer and measures it for a video test result. Startup delay
 * runs from the start to onPrepared, play duration from onPrepared to the end, and buffering time
 * is wall time beyond the playback position reached. startPlayback resets all state and starts the
 * player, the four MediaPlayer callbacks update times and flags as the player reports, and a
 * caller invokes recordSample repeatedly to fill four parallel arrays of up to 180 slots. Handler
 * message 700 is scheduled here, and messages 700 and 704 are removed; stop clears both and halts
 * the player.
 */
package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.tm.android.DeviceServices;
import com.tm.monitoring.Monitor;
import com.tm.util.IClock;

public final class VideoPlaybackTest implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, STVideoTestResult {

    /**
     * Values for the core.st.video.res setting, which VideoInfoTask compares against
     * QUALITY_MEDIUM and QUALITY_HIGH.
     */
    public static final class VideoQuality {
        public static final int QUALITY_LOW = 1;
        public static final int QUALITY_MEDIUM = 2;
        public static final int QUALITY_HIGH = 3;
        private static final int[] VALUES = new int[] {
                QUALITY_LOW, QUALITY_MEDIUM, QUALITY_HIGH };
    }

	private final int        MAX_SAMPLES = 180;
	/**
	 * onPrepared uses twice this value, 60000 ms, as the delay for message 700.
	 */
	private final int        TIMEOUT_MS = 30000;
	private final IClock     clock;
	private final Handler    handler;
	private int              duration = 0;
	private boolean          endedAbnormally;
	private boolean          prepared;
    private int              sampleCount;
    private int              bufferPercent;
    long                     startTime;
	long                     preparedTime;
	long                     endTime;
	boolean                  completed;
	String                   errorMessage;
	private MediaPlayer      mediaPlayer;
	Uri                      videoUri = null;
	private int              position = 0;
	private int[]            bufferPercents;
	private int[]            positionSamples;
	private int[]            playbackSamples;
	private int[]            elapsedSamples;

	public VideoPlaybackTest(Handler handler) {
        this.clock = DeviceServices.getClock();
		startTime = clock.elapsedRealtime();
		preparedTime = startTime;
		endTime = startTime;
		completed = false;
		endedAbnormally = false;
		errorMessage = null;
		this.handler = handler;
		duration = 0;
		prepared = false;
		bufferPercents = new int[MAX_SAMPLES];
		positionSamples = new int[MAX_SAMPLES];
		playbackSamples = new int[MAX_SAMPLES];
		elapsedSamples = new int[MAX_SAMPLES];
		sampleCount = 0;
		bufferPercent = 0;
	}

	@Override
	public final int getBufferingTime() {
	    // Wall time from preparation to the end minus the position reached, both in ms: prepared
	    // at 1000, ended at 13000 and position 10000 gives 2000 ms of buffering. The result is 0
	    // unless the end comes after preparation.
	    int bufferingTime = 0;
		if (endTime > preparedTime) {
			bufferingTime = (int) (endTime - preparedTime) - position;
		}
		return bufferingTime;
	}

	@Override
	public final int getDuration() {
		return duration;
	}

	@Override
	public final String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public final int getPlayDuration() {
	    int playDuration = 0;
		// Counts only once completed is set, whether by completion, an error or stop.
		if (endTime > preparedTime && completed) {
			playDuration = (int) (endTime - preparedTime);
		}
		return playDuration;
	}

	@Override
	public final int getPosition() {
		return position;
	}

	@Override
	public final int getStartupDelay() {
	    long delay = 0;
		// Stays 0 while preparedTime still equals startTime, that is before onPrepared.
		if (preparedTime > startTime) {
			delay = preparedTime - startTime;
		}
		return (int) delay;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		// The completed flag lets only the first end event schedule message 700, one second later;
		// it blocks later events and any event after stop.
		handler.removeMessages(704);
        if (!completed) {
            handler.sendEmptyMessageDelayed(700, 1000);
        }
		// Stored as what and extra joined by a bar; for example, 1 and 5 give "1|5".
		errorMessage = what + "|" + extra;
		endTime = clock.elapsedRealtime();
        if (mp != null) {
            duration = mp.getDuration();
            position = mp.getCurrentPosition();
        }
		long playTimeMs = endTime - preparedTime;
		completed = true;
		// Uses the same 1000 ms window as onCompletion, here against the duration the player
		// reports after the error.
		if ((playTimeMs - duration < 1000) &&
				(playTimeMs - duration > -1000)) {
			endedAbnormally = false;
		}
		else {
			endedAbnormally = true;
		}
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		handler.removeMessages(704);
        if (!completed) {
            handler.sendEmptyMessageDelayed(700, 1000);
        }
		endTime = clock.elapsedRealtime();
		duration = mp.getDuration();
        // Playback reached the end, so the position is taken to be the full duration.
        position = duration;
		long playTimeMs = endTime - preparedTime;
        completed = true;
		// Normal only when the time since preparation lies strictly within 1000 ms of the clip
		// duration: 9500 ms played of a 10000 ms clip differs by -500 and counts as normal, while
		// 8000 ms differs by -2000 and counts as abnormal.
		if ((playTimeMs - mp.getDuration() < 1000) &&
				(playTimeMs - mp.getDuration() > -1000)) {
			endedAbnormally = false;
		}
		else {
			endedAbnormally = true;
		}
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		// Any pending 700 is replaced by one delayed 60000 ms, but only on the first prepare after
		// startPlayback.
		handler.removeMessages(700);
        if (!prepared) {
            handler.sendEmptyMessageDelayed(700, TIMEOUT_MS * 2);
        }
		preparedTime = clock.elapsedRealtime();
		prepared = true;
	}

	public final void stop() {
        handler.removeMessages(700);
        handler.removeMessages(704);
        // Setting prepared stops a late onPrepared from scheduling 700 again.
        prepared = true;
		// Only the first end takes effect: if onCompletion or onError already set completed, their
		// end time and position are kept.
		if (!completed) {
			endTime = clock.elapsedRealtime();
			completed = true;
			if (mediaPlayer != null) {
				duration = mediaPlayer.getDuration();
				position = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();
			}
		}
	}

	/**
	 * Returns null on success, or the error text, which is also stored in errorMessage. The first
	 * call creates the player from the URI; later calls reuse it through reset, setDataSource and
	 * a blocking prepare. Listeners are attached only after that succeeds, and both volume
	 * channels are set to zero.
	 */
	public final String startPlayback(String urlStr, Context context) {
		startTime = clock.elapsedRealtime();
		preparedTime = startTime;
		endTime = startTime;
		completed = false;
		endedAbnormally = false;
		errorMessage = null;
		duration = 0;
		for (int i = 0; i < MAX_SAMPLES; i++) {
			bufferPercents[i] = 0;
			positionSamples[i] = 0;
			playbackSamples[i] = 0;
			elapsedSamples[i] = 0;
		}
		prepared = false;
		sampleCount = 0;
		bufferPercent = 0;
		
		if (mediaPlayer == null) {
			try {
				videoUri = Uri.parse(urlStr);
				mediaPlayer = MediaPlayer.create(context, videoUri);
				if (mediaPlayer == null) {
					errorMessage =
					        "MediaPlayer creation failed for url:" + urlStr;
					return errorMessage;
				}
			} 
			catch (Exception e) {
                Monitor.logException(e);
				return errorMessage = e.getMessage();
			}
		}
		else {
			mediaPlayer.reset();
			try {
				videoUri = Uri.parse(urlStr);
				mediaPlayer.setDataSource(context, videoUri);
				mediaPlayer.prepare();
			}
			catch (Exception e) {
                Monitor.logException(e);
				return errorMessage = e.getMessage();
			}
		}
		
		mediaPlayer.setVolume(0.0f, 0.0f);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.start();
		return null;
	}
	
	/**
	 * Fills slot sampleCount of each array with the last reported buffer percent, the player
	 * position, ms since startPlayback and ms since preparation (0 until prepared). sampleCount
	 * keeps growing past 180 calls, but no further slots are filled.
	 */
	public final void recordSample() {
		if (sampleCount < MAX_SAMPLES) {
			bufferPercents[sampleCount] = bufferPercent;
			if (mediaPlayer != null) {
				positionSamples[sampleCount] =
				        mediaPlayer.getCurrentPosition();
			}
			else {
				positionSamples[sampleCount] = 0;
			}
			elapsedSamples[sampleCount] =
			        (int) (clock.elapsedRealtime() - startTime);
			if (prepared) {
				playbackSamples[sampleCount] =
				        (int) (clock.elapsedRealtime() - preparedTime);
			}
			else {
				playbackSamples[sampleCount] = 0;
			}
		}
		++sampleCount;
	}

	@Override
	public final int[] getBufferPercents() {
	    // The live array is returned, so later recordSample calls and a later startPlayback reset
	    // change what the caller holds; the other three getters behave the same.
	    return bufferPercents;
	}

	@Override
	public final int[] getPositionSamples() {
	    return positionSamples;
	}

	@Override
	public final int[] getPlaybackSamples() {
        return playbackSamples;
	}

	@Override
	public final int[] getElapsedSamples() {
        return elapsedSamples;
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferPercent = percent;
	}
}
