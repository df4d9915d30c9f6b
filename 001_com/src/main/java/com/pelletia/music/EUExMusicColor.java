package com.pelletia.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

/**
 * uexMusicColor plug-in. Page callbacks:
 * uexMusicColor.onMusicChange(state), uexMusicColor.onColorChange('RRGGBB'),
 * uexMusicColor.getSongListCB('json').
 */
public class EUExMusicColor extends EUExBase {

	private static final String TAG = "uexMusicColor";
	private static final byte MUSIC_START = 4;
	private static final byte MUSIC_PAUSE = 5;
	private static final byte MUSIC_STOP = 6;
	private static final byte MUSIC_COMPLETE = 7;

	private MusicPlayer mPlayer;
	// MusicPlayer.pause() needs a live player, so pause is only passed on while playing.
	private volatile boolean isPlaying = false;

	public EUExMusicColor(Context context, EBrowserView view) {
		super(context, view);
		mPlayer = new MusicPlayer(new MusicCBInterface() {

			@Override
			public void musicChangeCallBack(byte state) {
				if (state == MUSIC_START) {
					isPlaying = true;
				} else if (state == MUSIC_PAUSE || state == MUSIC_STOP || state == MUSIC_COMPLETE) {
					isPlaying = false;
				}
				onCallback("javascript:uexMusicColor.onMusicChange(" + state + ")");
			}

			@Override
			public void colorChangeCallBack(String color) {
				onCallback("javascript:uexMusicColor.onColorChange('" + color + "')");
			}

			@Override
			public void getSongListCallBack(String json) {
				onCallback("javascript:uexMusicColor.getSongListCB('" + jsEscape(json) + "')");
			}
		});
	}

	/**
	 * params[0]: url or path (contains "/", which covers "://"), else an asset name;
	 * params[1]: start second, optional.
	 */
	public void play(String[] params) {
		if (params == null || params.length < 1 || params[0] == null) {
			return;
		}
		String name = params[0];
		int time = 0;
		if (params.length > 1 && params[1] != null) {
			try {
				time = (int) Double.parseDouble(params[1].trim());
			} catch (NumberFormatException e) {
				Log.i(TAG, "bad start time:" + params[1]);
			}
		}
		if (name.contains("/")) {
			mPlayer.startPlay(null, name, time);
			return;
		}
		AssetFileDescriptor afd = null;
		try {
			afd = mContext.getAssets().openFd(name);
			mPlayer.startPlay(afd, null, time);
		} catch (IOException e) {
			Log.e(TAG, "open asset error:" + e.toString());
		} finally {
			// MediaPlayer.setDataSource has its own copy of the descriptor once startPlay returns.
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void pause(String[] params) {
		if (isPlaying) {
			mPlayer.pause();
		}
	}

	public void stop(String[] params) {
		mPlayer.stopMusic();
	}

	public void getSongList(String[] params) {
		mPlayer.getSongList(mContext.getContentResolver());
	}

	@Override
	protected boolean clean() {
		mPlayer.stopMusic();
		return true;
	}

	/**
	 * Escapes a string for a single quoted JS literal.
	 */
	private static String jsEscape(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

}
