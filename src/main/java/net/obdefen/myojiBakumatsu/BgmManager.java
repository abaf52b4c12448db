/*
 * Keeps one looping MediaPlayer for the whole app, plus a mode flag that lets screens hand the
 * music over. A screen's onPause marks STOP_REQUESTED and the next screen's playSound turns it
 * back to PLAYING. Only if nothing did so does the first screen's onStop stop playback.
 */
package net.obdefen.myojiBakumatsu;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * BGM(アプリで1つ)。onResume で playSound、onPause で STOP_REQUESTED、onStop でまだ停止要求中なら playSound(-1)。
 * 同じ曲が再生中ならそのまま続ける。設定 "music" が "1" 以外なら鳴らさない。
 */
public class BgmManager {

	public enum BgmManagerState {
		PLAYING, STOP_REQUESTED, STOPPED
	}

	private static BgmManager instance;

	private Context context;
	private MediaPlayer mediaPlayer;
	private int playingResId = -1;
	private BgmManagerState mode = BgmManagerState.STOPPED;

	private BgmManager(Context context) {
		this.context = context;
	}

	public static synchronized BgmManager newIntance(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton outlives the activity that first
			// asked for it.
			instance = new BgmManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * resId の曲をループ再生する。-1 なら停止。
	 */
	public void playSound(int resId) {
		String music = context.getSharedPreferences(context.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).getString("music", "1");
		if (resId == -1 || !music.equals("1")) {
			stop();
			return;
		}
		// 同じ曲が再生中ならそのまま続ける
		if (mediaPlayer == null || playingResId != resId) {
			stop();
			mediaPlayer = MediaPlayer.create(context, resId);
			// If create fails, stop() has already reset playingResId to -1, so the next call tries
			// again; mode still becomes PLAYING.
			if (mediaPlayer != null) {
				playingResId = resId;
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}
		}
		mode = BgmManagerState.PLAYING;
	}

	private void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playingResId = -1;
		mode = BgmManagerState.STOPPED;
	}

	public void setMode(BgmManagerState mode) {
		this.mode = mode;
	}

	public BgmManagerState getMode() {
		return mode;
	}
}
