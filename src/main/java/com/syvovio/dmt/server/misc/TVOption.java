/*
 * Wraps the TV SDK player for input source, channel, signal and DTV clock queries, and the music
 * stream of AudioManager for mute. Building the instance starts binding the TV service, and a
 * failed bind posts a delayed MSG_BIND_TV_SERVICE to the handler. Player calls catch
 * TVManagerNotInitException and return an empty string, 0 or false.
 */
package com.syvovio.dmt.server.misc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.syvovio.dmt.server.CHMiscService;
import com.syvovio.tvos.common.ITVPlayer;
import com.syvovio.tvos.common.TVManager;
import com.syvovio.tvos.common.exception.TVManagerNotInitException;
import com.syvovio.tvos.model.EnumInputSource;

/**
 * The TV side: input source, channel and signal from the TV SDK's player, mute from AudioManager.
 */
public class TVOption {
	private final String TAG = "WG_TVOption";
	private static TVOption tvOption;
	/**
	 * Milliseconds to wait between bind attempts.
	 */
	private static final int BIND_RETRY_DELAY = 1000;
	/**
	 * Each source enum name starts with this prefix; removing it leaves the source name.
	 */
	private static final String SOURCE_PREFIX = "E_INPUT_SOURCE_";
	/** DTV times before 2015-01-01 00:00 UTC are not a broadcast clock. */
	private static final long MIN_VALID_DTV_TIME = 1420070400000L;
	private Context mContext;
	private Handler mHandler;

	private TVOption(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		startBindTvService();
	}

	public static synchronized TVOption getInstance(Context context, Handler handler) {
		if (tvOption == null)
			tvOption = new TVOption(context, handler);
		return tvOption;
	}

	/**
	 * Binds the TV SDK; while it does not hold, MSG_BIND_TV_SERVICE calls this again.
	 */
	public void startBindTvService() {
		if (!TVManager.getInstance(mContext).bindTVService()) {
			Utils.LogW(TAG, "TV service is not bound, retry");
			mHandler.sendEmptyMessageDelayed(CHMiscService.MSG_BIND_TV_SERVICE, BIND_RETRY_DELAY);
		}
	}

	private ITVPlayer player() throws TVManagerNotInitException {
		return TVManager.getInstance(mContext).getTVPlayer();
	}

	private AudioManager getAudioManager() {
		return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public String getCurrentInputSource() {
		try {
			EnumInputSource source = player().getCurrentInputSource();
			// ATV, DTV and VGA get fixed names. Any other source becomes its enum name without the
			// prefix, in lower case, so a constant named E_INPUT_SOURCE_HDMI would give "hdmi".
			switch (source) {
				case E_INPUT_SOURCE_ATV :
					return "atv";
				case E_INPUT_SOURCE_DTV :
					return "dtv";
				case E_INPUT_SOURCE_VGA :
					return "vga0";
				default :
					return source.name().substring(SOURCE_PREFIX.length()).toLowerCase();
			}
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getCurrentInputSource: " + e);
			return "";
		}
	}

	public int getCurrentChannelNo() {
		try {
			return player().getCurrentChannel();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getCurrentChannelNo: " + e);
			return 0;
		}
	}

	public void setCurrentChannelTo(int no) {
		try {
			player().setChannel(no);
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "setCurrentChannelTo: " + e);
		}
	}

	public boolean outputHasSignal() {
		try {
			return player().isSignalStable();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "outputHasSignal: " + e);
			return false;
		}
	}

	public long getDtvTimer() {
		try {
			return player().getDtvTime();
		} catch (TVManagerNotInitException e) {
			Utils.LogW(TAG, "getDtvTimer: " + e);
			// The 0 returned on failure is below the cutoff, so isValidDTVTime rejects it.
			return 0;
		}
	}

	public boolean isValidDTVTime(long time) {
		// Any millisecond count below the cutoff, 0 included, is rejected.
		return time >= MIN_VALID_DTV_TIME;
	}

	public boolean isMute() {
		// Mute is read and set on STREAM_MUSIC only.
		return getAudioManager().isStreamMute(AudioManager.STREAM_MUSIC);
	}

	public void setAudioMute(boolean mute) {
		// Flag 0 changes the stream without showing volume UI or playing a sound.
		getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,
				mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}
}
