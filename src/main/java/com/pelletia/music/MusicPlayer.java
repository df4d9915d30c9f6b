/*
 * Plays one track at a time from either an asset file descriptor or a URL through MediaPlayer, and
 * once it is prepared attaches an Equalizer and a Visualizer to the player's audio session. Each
 * FFT capture is reduced to a single level from 0 to 255. A daemon timer polls that level every 50
 * ms and hands it to MusicColorBridge, forwarding any color string it returns. Playback changes
 * are reported to MusicCBInterface as byte codes. getSongList separately reads the device's
 * MediaStore and returns the filtered songs as JSON.
 */
package com.pelletia.music;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.media.audiofx.Visualizer.OnDataCaptureListener;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the player's error and completion listener and as the visualizer's
 * capture listener, so these callbacks all share the fields below.
 */
public class MusicPlayer implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, OnDataCaptureListener {

	private MediaPlayer mp;
	private Visualizer mVisualizer;

	private Equalizer mEqualizer;
	private ScanTask mScanTask = null;
	private Timer mScanTimer;

	private String musicUrl;
	private int musicTime;
	private AssetFileDescriptor assetFileDescriptor;

	private boolean isStartTimer = false;
	/**
	 * Holds -1 when no new level is waiting. onFftDataCapture writes 0..255, and ScanTask consumes
	 * the value and resets it to -1.
	 */
	private int mVisualizerData = -1;
	/**
	 * Set while ScanTask is handling a level, so a run that starts meanwhile returns at once.
	 */
	private boolean lockData = false;
	private static final int SLEEP_TIME = 50;

	/**
	 * Status codes passed to musicChangeCallBack.
	 */
	private static final byte MUSIC_REQUEST_PERMISSION = 3;
	private static final byte MUSIC_START = 4;
	private static final byte MUSIC_PAUSE = 5;
	private static final byte MUSIC_STOP = 6;
	private static final byte MUSIC_COMPLETE = 7;
	private static final byte READ_EXT_EXTERNAL_PERMISSION = 8;

	byte[] bytes = new byte[512];
	private int _visualizerCount = 20; // 频谱个数

	private MusicCBInterface mCbInterface = null;

	MusicPlayer(MusicCBInterface cbInterface) {
		mCbInterface = cbInterface;
	}

	/**
	 * A null url selects the descriptor. time is in seconds, because play seeks to time * 1000 ms.
	 * Any current playback and its effects are torn down first.
	 */
	public void startPlay(AssetFileDescriptor fileDescriptor, String url, int time) {
		assetFileDescriptor = fileDescriptor;
		musicUrl = url;
		musicTime = time;
		initMusic();
	}

	/**
	 * Reports MUSIC_STOP even when nothing was playing.
	 */
	public void stopMusic() {
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
			mp = null;
		}
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
			mVisualizer.release();
			mVisualizer = null;
		}
		if (mEqualizer != null) {
			mEqualizer.setEnabled(false);
			mEqualizer.release();
			mEqualizer = null;
		}
		stopTimer();
		mCbInterface.musicChangeCallBack(MUSIC_STOP);
	}

	public void pause() {
		// Only valid while a player exists; after stop or completion mp is null and nothing is paused.
		if (mp == null) {
			return;
		}
		mp.pause();
		mCbInterface.musicChangeCallBack(MUSIC_PAUSE);
		stopTimer();
	}

	/**
	 * Besides MediaPlayer, initMusic's failure path calls this directly, so it must tolerate mp
	 * already being null.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
			mVisualizer.release();
			mVisualizer = null;
		}
		if (mEqualizer != null) {
			mEqualizer.setEnabled(false);
			mEqualizer.release();
			mEqualizer = null;
		}
		mCbInterface.musicChangeCallBack(MUSIC_COMPLETE);
		stopTimer();
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
		byte[] newFft = new byte[_visualizerCount];
		// 处理DC
		newFft[0] = (byte) Math.abs(fft[1]);

		// 处理 Hz ~ Maxhz
		for (int i = 1, j = 2; i < _visualizerCount; ) {
			// 虚数处理
			newFft[i] = (byte) Math.hypot(fft[j], fft[j + 1]);
			j += 2;
			i++;
		}
		int sum = 0;
		int max = 0;
		// Each pass overwrites fft[i] with the magnitude of fft[i] and fft[i+1]; fft[i+1] is still
		// unmodified when read. The loop runs to the minimum capture size minus one.
		for (int i = 0; i < Visualizer.getCaptureSizeRange()[0] - 1; i++) {
			// 虚数运算
			double v = Math.hypot(fft[i], fft[i + 1]);
			fft[i] = (byte) v;
			// hypot of two bytes reaches about 181, and the byte cast wraps values above 127 to
			// negatives. Masking with 0xFF restores them, for example (byte)150 = -106 gives 150
			// again.
			sum += fft[i] & 0xFF;
			if (max < Math.abs(fft[i]) * 2) {
				max = Math.abs(fft[i]) * 2;
			}
		}
		// The multiplier is chosen from the integer average. If the minimum capture size were 128
		// and sum 1000, the average is 7, so sum becomes 1000 * 8 / 128 = 62.
		if ((sum / Visualizer.getCaptureSizeRange()[0]) < 6) {
			sum = sum * 5 / Visualizer.getCaptureSizeRange()[0];
		} else if ((sum / Visualizer.getCaptureSizeRange()[0]) < 10) {
			sum = sum * 8 / Visualizer.getCaptureSizeRange()[0];
		} else {
			sum = sum * 10 / Visualizer.getCaptureSizeRange()[0];
		}
		// sum is never negative, so only the upper bound needs clamping.
		mVisualizerData = sum > 255 ? 255 : sum;
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
	}

	/**
	 * The effects are released here only when the player was still playing. In every case the
	 * player is released and mp is cleared.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (this.mp != null) {
			if (this.mp.isPlaying()) {
				this.mp.stop();
				if (mVisualizer != null) {
					mVisualizer.setEnabled(false);
					mVisualizer.release();
					mVisualizer = null;
				}
				if (mEqualizer != null) {
					mEqualizer.setEnabled(false);
					mEqualizer.release();
					mEqualizer = null;
				}
			}
			this.mp.release();
			this.mp = null;
		}
		// Returning false lets MediaPlayer also call onCompletion.
		return false;
	}

	private void initMusic() {
		// Releases any previous player and effects so that only one session exists at a time.
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
			mp = null;
		}
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
			mVisualizer.release();
			mVisualizer = null;
		}
		if (mEqualizer != null) {
			mEqualizer.setEnabled(false);
			mEqualizer.release();
			mEqualizer = null;
		}
		try {
			mp = new MediaPlayer();
			mp.reset();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (musicUrl == null) {
				mp.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
			} else {
				mp.setDataSource(musicUrl);
			}
			mp.setOnErrorListener(this);
			mp.setOnCompletionListener(this);
			mp.setScreenOnWhilePlaying(true);
			// The effects need the prepared session, so they are created in onPrepared and not
			// here.
			mp.prepareAsync();
			mp.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// If effect setup fails, the new player is discarded and
					// MUSIC_REQUEST_PERMISSION is reported instead of starting playback.
					if (setupVisualizerFxAndUI()) {
						mEqualizer.setEnabled(true);
						mVisualizer.setEnabled(true);
						play();
						startTimer();
					} else {
						MusicPlayer.this.mp.reset();
						MusicPlayer.this.mp.release();
						MusicPlayer.this.mp = null;
						mCbInterface.musicChangeCallBack(MUSIC_REQUEST_PERMISSION);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A source that cannot be opened ends as a playback error does: released, then complete.
			onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			onCompletion(mp);
		}
	}

	private void play() {
		// Converts seconds to milliseconds, so a start time of 90 seeks to 90000.
		mp.seekTo(musicTime * 1000);
		mp.start();
		mCbInterface.musicChangeCallBack(MUSIC_START);
	}

	private boolean setupVisualizerFxAndUI() {
		try {
			// Both effects are bound to this player's audio session id; the Equalizer is given
			// priority 0.
			mEqualizer = new Equalizer(0, mp.getAudioSessionId());
			mVisualizer = new Visualizer(mp.getAudioSessionId());
			mVisualizer.setEnabled(false);
			// Uses the largest capture size and the fastest capture rate, and requests FFT data
			// only, not waveform data.
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			mVisualizer.setDataCaptureListener(MusicPlayer.this, Visualizer.getMaxCaptureRate(), false, true);
			mVisualizer.setEnabled(true);
			if (mVisualizer == null) { // 没有权限获得快速傅里叶变换FFT
				Log.e("uexMusicColor", "create visualizer error");
			}
			return true;
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			mVisualizer = null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mVisualizer = null;
		}
		return false;
	}

	class ScanTask extends TimerTask {

		@Override
		@SuppressLint("InlinedApi")
		public void run() {
			if (lockData) {
				return;
			}
			// Sends each captured level at most once; polls that find no new level do nothing.
			if (mVisualizerData != -1) {
				lockData = true;
				String color;
				color = MusicColorBridge.getInstance().setSendMusicData(mVisualizerData);
				if (color != null) {
					mCbInterface.colorChangeCallBack(color);
				}
				mVisualizerData = -1;
				lockData = false;
			}

		}
	}

	private void startTimer() {
		// timer to get color; a timer left from an earlier start is cancelled first
		stopTimer();
		// A daemon timer, first run at once and then every SLEEP_TIME ms.
		mScanTimer = new Timer(true);
		mScanTask = new ScanTask();
		mScanTimer.schedule(mScanTask, 0, SLEEP_TIME);
		isStartTimer = true;
	}

	private void stopTimer() {
		// Only acts after startTimer. Clearing the level keeps a stale value from being sent after
		// a restart.
		if (isStartTimer) {
			if (mScanTimer != null) {
				mScanTimer.cancel();
				mScanTimer = null;
			}

			if (mScanTask != null) {
				mScanTask.cancel();
				mScanTask = null;
			}
			isStartTimer = false;
			mVisualizerData = -1;
		}
	}

	/**
	 * 获取播放列表 的接口
	 */
	public void getSongList(ContentResolver contentResolver) {
		ArrayList<AudioInfo> list = new ArrayList<>();
		String url;
		String title;
		String artist;
		long size;
		long time;
		int songID;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null,
					Media.DEFAULT_SORT_ORDER);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Replaces the empty list created above, so the empty-list check below works
					// whether or not the query ran.
					list = new ArrayList<>();
					do {
						// Only rows whose IS_MUSIC value is set and non-zero are listed.
						String isMusic = cursor.getString(cursor.getColumnIndex(Media.IS_MUSIC));
						if (isMusic != null && !isMusic.equals("0")) {
							AudioInfo audio = new AudioInfo();
							songID = cursor.getInt(cursor.getColumnIndex(Media._ID));
							title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
							size = cursor.getLong(cursor.getColumnIndex(Media.SIZE));
							time = cursor.getLong(cursor.getColumnIndex(Media.DURATION));
							url = cursor.getString(cursor.getColumnIndex(Media.DATA));
							artist = cursor.getString(cursor.getColumnIndex(Media.ARTIST));

							audio.songID = songID;
							audio.title = title;
							audio.artist = artist;
							audio.size = size;
							audio.url = url;
							audio.time = time;
							// A song is skipped only when both limits hold: under 838860.8 bytes
							// and under 60000 ms. A 500 KB track that lasts three minutes is kept.
							if (audio.size < 0.8 * 1024 * 1024 && audio.time < 1 * 60 * 1000) {
								// 小于0.8MB且时间小于1分钟的不读取
								continue;
							}
							list.add(audio);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("uexMusicColor", "Exception e:" + e.toString());
			// After a failure, whatever was collected so far is still sent below, and that may be
			// "[]".
			mCbInterface.musicChangeCallBack(READ_EXT_EXTERNAL_PERMISSION);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (list.isEmpty()) {
			mCbInterface.getSongListCallBack("[]");
		} else {
			mCbInterface.getSongListCallBack(songListToJson(list));
		}
	}

	/**
	 * 把音乐列表转换成json
	 */
	private String songListToJson(ArrayList<AudioInfo> list) {
		JSONArray arr = new JSONArray();
		int count = list.size();
		// Only the first 1500 entries of the list are written.
		if (count >= 1500) {
			count = 1500; // 最多写入1500首歌曲
		}
		for (int i = 0; i < count; i++) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", list.get(i).title);
				obj.put("url", list.get(i).url);
				obj.put("artist", list.get(i).artist);
				// Integer division drops the fraction, so 185400 ms becomes 185.
				obj.put("time", list.get(i).time / 1000); // 把ms转换成s
				arr.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arr.toString();
	}

}
