package com.pelletia.music;

/**
 * 一首歌曲的信息 (one MediaStore row)
 */
public class AudioInfo {

	/**
	 * songID holds the MediaStore _ID; url holds the DATA column.
	 */
	public int songID;
	public String title;
	public String artist;
	public String url;
	public long size; // bytes
	public long time; // ms

}
