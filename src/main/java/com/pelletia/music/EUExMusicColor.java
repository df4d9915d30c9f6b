/*
 * Lets the web page drive music playback. play, pause, stop and getSongList forward to a single
 * MusicPlayer. The callback object given to that player turns each player event into a JavaScript
 * call on the page through onCallback. clean stops the music when the plug-in is torn down.
 */
package com.pelletia.music;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.zywx.wbpalmstar.base.BUtility;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

/**
 * uexMusicColor plug-in: starts MusicPlayer. Page callbacks: uexMusicColor.onMusicChange(state),
 * uexMusicColor.onColorChange('RRGGBB'), uexMusicColor.getSongListCB('json').
 */
public class EUExMusicColor extends EUExBase {

	private MusicPlayer mPlayer;

	public EUExMusicColor(Context context, EBrowserView view) {
		super(context, view);
		mPlayer = new MusicPlayer(new MusicCBInterface() {

			@Override
			public void musicChangeCallBack(byte state) {
				onCallback("javascript:uexMusicColor.onMusicChange(" + state + ")");
			}

			@Override
			public void colorChangeCallBack(String color) {
				onCallback("javascript:uexMusicColor.onColorChange('" + color + "')");
			}

			@Override
			public void getSongListCallBack(String json) {
				// The JSON goes through BUtility.transcoding before it is placed inside the single
				// quotes of the script.
				onCallback("javascript:uexMusicColor.getSongListCB('" + BUtility.transcoding(json) + "')");
			}
		});
	}

	/**
	 * params[0]: a url or a path, else an asset name; params[1]: the second to start from.
	 */
	public void play(String[] params) {
		// Parsed before the try, so a missing or non-numeric second parameter throws out of play
		// instead of being logged.
		int time = Integer.parseInt(params[1]);
		try {
			// Anything with a scheme separator or a leading slash goes to the player as a path; a
			// bare name such as 'song.mp3' is opened as an asset file descriptor.
			if (params[0].contains("://") || params[0].startsWith("/")) {
				mPlayer.startPlay(null, params[0], time);
			} else {
				mPlayer.startPlay(mContext.getAssets().openFd(params[0]), null, time);
			}
		} catch (IOException e) {
			Log.e("uexMusicColor", "open asset error:" + e.toString());
		}
	}

	public void pause(String[] params) {
		mPlayer.pause();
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

}
