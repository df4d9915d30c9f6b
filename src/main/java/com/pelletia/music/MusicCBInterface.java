package com.pelletia.music;

/**
 * MusicPlayer 的回调接口
 */
public interface MusicCBInterface {

	/**
	 * Playback state: 3 visualizer permission needed, 4 start, 5 pause, 6 stop, 7 complete,
	 * 8 external storage read permission needed.
	 */
	void musicChangeCallBack(byte state);

	/**
	 * A new colour from MusicColorBridge, as "RRGGBB".
	 */
	void colorChangeCallBack(String color);

	/**
	 * The song list as a JSON array, "[]" when empty.
	 */
	void getSongListCallBack(String json);

}
