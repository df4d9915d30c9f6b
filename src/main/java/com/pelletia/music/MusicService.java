/*
 * Runs one audio track in a background service and turns its spectrum into a 0..255 loudness value
 * for MusicColorBridge. Broadcasts that carry the matching packageName drive it. Init builds a
 * MediaPlayer from the static musicUrl or assetFileDescriptor and prepares it asynchronously. Once
 * it is prepared, an Equalizer and a Visualizer are bound to its audio session and playback starts
 * at musicTime. The FFT callback writes each computed value into the static mVisualizerData, and a
 * daemon Timer polls that slot every SLEEP_TIME ms, sends the value and resets it to -1; pause
 * stops only the timer, while completion, stop and destroy also release the player and effects. A
 * static helper also scans MediaStore and returns the qualifying songs as a JSON string.
 */
package com.pelletia.music;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放音乐的服务
 *
 */
@SuppressLint("NewApi")
public class MusicService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        Visualizer.OnDataCaptureListener {
    /**
     * Filled by getSongList, which replaces it with a new list when the query returns rows; being
     * static, its contents are shared by every caller.
     */
    public static ArrayList<AudioInfo> audioInfoList = new ArrayList<AudioInfo>();
    /**
     * Period in milliseconds of the timer that forwards visualizer values; at 50 it fires up to 20
     * times a second. It is public and not final, and a changed value takes effect at the next
     * startTimer.
     */
    public static int SLEEP_TIME = 50;
    public static final byte MUSIC_STOP = 6;
    public static final byte MUSIC_PAUSE = 5;
    private static final byte MUSIC_REQUEST_PERMISSION = 3;
    private static final byte MUSIC_START = 4;
    private static final byte MUSIC_COMPLETE = 7;
    private static final byte READ_EXT_EXTERNAL_PERMISSION = 8;
    /**
     * Latest intensity from onFftDataCapture in 0..255, or -1 when there is nothing new to send;
     * written by the capture callback and read and reset by ScanTask on the timer thread.
     */
    private static int mVisualizerData = -1;
    /**
     * Set by ScanTask while it forwards a value; a tick that finds it set returns without sending.
     */
    private static boolean lockData = false;
    /**
     * Tells stopTimer whether there is a timer to cancel; static, so it is shared across service
     * instances.
     */
    private static boolean isStartTimer = false;
    static int musicDevFilter;
    static String appId;
    static int musicType;
    static int musicGroupID;
    static int musicDevAddr;
    /**
     * Start position in seconds, applied by play on every start or resume.
     */
    static int musicTime;
    /**
     * Played when non-null; otherwise initMusic reads from assetFileDescriptor, which must then be
     * set.
     */
    static String musicUrl;
    static AssetFileDescriptor assetFileDescriptor;

    public Visualizer mVisualizer;
    /**
     * 音效控制器
     */
    public Equalizer mEqualizer;
    /**
     * Number of spectrum bins built into the model arrays in the FFT code.
     */
    private int _visualizerCount = 20;

    private ServiceReceiver receiver;
    private Timer mScanTimer;
    private ScanTask mScanTask = null;

    public MediaPlayer mp;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start requests and by the
        // broadcasts its receiver handles.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("uexMusicColor", "onCreate====+++++++++++++====");
        super.onCreate();
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver is registered here and unregistered in onDestroy, or here when the service
        // is started again. The actions listened for are the four music_*2 strings.
        if (receiver != null)
            unregisterReceiver(receiver);
        receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("music_init_and_play2");
        filter.addAction("music_play_now2");
        filter.addAction("music_pause2");
        filter.addAction("music_stop2");
        registerReceiver(receiver, filter);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("uexMusicColor", "onDestroy====+++++++++++++====");
        if (receiver != null)
            unregisterReceiver(receiver);
        // Releases the player, effects and timer so nothing keeps playing or sending after the
        // service ends.
        stopMusic();
    }

    // 初始化播放器
    @SuppressLint("NewApi")
    private void initMusic() {
        // Any earlier player and effects are released before new ones are built, so repeated init
        // broadcasts leave at most one player and never bind effects to a stale audio session.
        if (mp != null) { // 停止音乐并释放资源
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
            // 创建播放器
            mp = new MediaPlayer();
            mp.reset();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (musicUrl == null) {
                mp.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            } else {
                mp.setDataSource(musicUrl);
            }
            mp.setOnErrorListener(this);
            mp.setOnCompletionListener(this);
            mp.setScreenOnWhilePlaying(true);
            // Preparation runs in the background, and play is called only from the prepared
            // callback, because the effects need the player's audio session and start is valid
            // only after preparation.
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    boolean result = setupVisualizerFxAndUI();
                    // On failure the player is dropped, so later play or pause broadcasts find mp
                    // null and do nothing.
                    if (result) {
                        mEqualizer.setEnabled(true);
                        mVisualizer.setEnabled(true);
                        play();
                        startTimer();
                    } else {
                        mp.reset();
                        mp.release();
                        mp = null;
                    }
                }
            });
        } catch (Exception e) {
            // Errors while creating or preparing the player are only logged, and no playback
            // starts.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i("uexMusicColor", "-----------onError----what:" + what);
        // Returning false tells MediaPlayer that the error was not handled, so it then calls
        // onCompletion, which tears everything down.
        return false;
    }


    @Override
    public void onCompletion(MediaPlayer player) {
        Log.i("uexMusicColor", "---------------MediaPlayer onCompletion");
        // mp is cleared here, so stopMusic below skips the player and only releases the effects
        // and the timer.
        mp.stop();
        mp.release();
        mp = null;
        // Releases the effects and stops the timer as well.
        stopMusic();
    }

    // 播放音乐
    private void play() {
        // musicTime is in seconds and seekTo takes milliseconds, so a musicTime of 90 seeks to
        // 90000 ms. Because play also resumes after a pause, a resumed track restarts from
        // musicTime rather than from where it paused.
        mp.seekTo(musicTime * 1000);
        mp.start();
    }

    private void stopMusic() {
        // Each part is checked for null, so stopMusic can run more than once, for example from
        // onCompletion and then from a stop broadcast.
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
    }

    private void pause() {
        // Stopping the timer also clears mVisualizerData, so no value captured before the pause is
        // sent; the Visualizer stays enabled.
        mp.pause();
        stopTimer();
    }

    private void startTimer() {
        // The timer is a daemon, so it does not keep the process alive. A timer left from an earlier
        // start is cancelled first.
        stopTimer();
        mScanTimer = new Timer(true);
        mScanTask = new ScanTask();
        // The first run is immediate, and later runs follow every SLEEP_TIME ms.
        mScanTimer.schedule(mScanTask, 0, SLEEP_TIME);
        isStartTimer = true;
    }

    private void stopTimer() {
        // Does nothing unless startTimer ran since the last stop; resetting mVisualizerData to -1
        // drops any value not yet sent.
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
     * Sets up the Visualizer UI effects
     */
    private boolean setupVisualizerFxAndUI() {
        // Both effects are bound to mp's audio session, so mp must exist. An
        // UnsupportedOperationException or other RuntimeException clears mVisualizer and yields
        // false.
        try {
            // Create the Equalizer object (an AudioEffect subclass) and attach it to our media player,
            // with a default priority (0).
            // 得到一个Equalizer的实例对象后，你就可以进行均衡器参数的配置了。Equalizer最主要的功能就是，
            // 依据预设或用户提供的数值，对指定频谱段的声音进行增益(提升)或是减益(衰减)操作
            mEqualizer = new Equalizer(0, mp.getAudioSessionId());
            // 创造Visualizer,绑定到播放器的audio session
            mVisualizer = new Visualizer(mp.getAudioSessionId());
            // 配置前先停用采集
            mVisualizer.setEnabled(false);
            // 在不同的设备上,采集的大小可能不同,使用
            // Visualizer.getCaptureSizeRange()取范围[0是low,1是high]
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // 监听器方式获取FFT数据
            mVisualizer.setDataCaptureListener(this,
                    Visualizer.getMaxCaptureRate(), false, true);
            // 开始采集数据
            mVisualizer.setEnabled(true);
            if (mVisualizer == null) {
                Log.e("uexMusicColor", "create visualizer error");
            }
            // true means both effects were created; onPrepared then enables them and starts
            // playback.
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

    @SuppressLint("InlinedApi")
    class ScanTask extends TimerTask {

        @Override
        public void run() {
            // ScanTask runs on the Timer thread, not on the thread that delivers the capture
            // callback.
            if (lockData)
                return;
            // Each pending value is passed to MusicColorBridge and the slot is set back to -1, so
            // ticks with no new capture send nothing.
            if (mVisualizerData != -1) {
                lockData = true;
                MusicColorBridge.getInstance().setSendMusicData(mVisualizerData);
                mVisualizerData = -1;
                lockData = false;
            }
        }
    }

    private static String songListToJson(ArrayList<AudioInfo> audioInfoList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        int songsCount = audioInfoList.size();
        // The JSON holds at most the first 1500 songs, in list order.
        if (songsCount >= 1500) {
            songsCount = 1500;
        }
        for (int i = 0; i < songsCount; i++) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("name", audioInfoList.get(i).title);
                jsonObject.put("url", audioInfoList.get(i).url);
                jsonObject.put("artist", audioInfoList.get(i).artist);
                // Duration is kept in milliseconds and written as whole seconds, so 185700 becomes
                // 185.
                jsonObject.put("time", audioInfoList.get(i).time / 1000);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                // An entry that fails to serialize is left out, and the rest are still returned.
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    public static String getSongList(ContentResolver cr) {
        // The static list is emptied first, so a failed or empty query gives a null result rather
        // than songs from an earlier scan.
        if (!audioInfoList.isEmpty()) {
            audioInfoList.clear();
        }
        // Cursor是每行的集合
        Cursor cursor = null;
        try {
            // Queries all audio on external storage with every column, ordered by the title sort
            // key.
            cursor = cr.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Audio.Media.TITLE_KEY);
            if (cursor == null) {
                // query failed
            } else if (!cursor.moveToFirst()) {
                // no media on the device
            } else {
                audioInfoList = new ArrayList<AudioInfo>();
                do {
                    String isMusic = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
                    // Rows with a null or zero IS_MUSIC value are skipped.
                    if (isMusic != null && !isMusic.equals("0")) {
                        AudioInfo audio = new AudioInfo();
                        audio.songID = cursor
                                .getInt(cursor
                                        .getColumnIndex(MediaStore.Audio.Media._ID));
                        audio.title = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.TITLE));
                        audio.size = cursor
                                .getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.SIZE));
                        audio.time = cursor
                                .getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.DURATION));
                        audio.url = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.DATA));
                        audio.artist = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        // A track is kept if it is at least 0.8 MiB (838860.8 bytes) or at least
                        // 60000 ms long; for example, a 500 KB file lasting 90 s passes on its
                        // duration.
                        if (audio.size >= 0.8 * 1024 * 1024 || audio.time >= 60000) {
                            audioInfoList.add(audio);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while reading is logged, and rows already added are kept and still
            // returned.
            e.printStackTrace();
            Log.i("uexMusicColor", "Exception e:" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!audioInfoList.isEmpty()) {
            // 将结果转换成JSON字符串
            return songListToJson(audioInfoList);
        } else {
            // null, not an empty JSON array, signals that no songs were found.
            return null;
        }
    }

    // 循环读取FFT数据并计算音量强度
    private void getFft() {
        // 通过Handler来循环读取（延迟20ms）
        Handler handler = new Handler();
        // Polls the visualizer every 20 ms through a Handler on the calling thread's Looper, which
        // must exist. It computes the same intensity as onFftDataCapture, using the shared bytes
        // buffer.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mVisualizer != null) {
                    // 把FFT数据放到bytes这个数组中
                    mVisualizer.getFft(bytes);
                    byte[] model = new byte[_visualizerCount];
                    model[0] = (byte) Math.abs(bytes[1]);
                    int j = 2;
                    for (int i = 1; i < _visualizerCount; i++) {
                        model[i] = (byte) Math.hypot(bytes[j], bytes[j + 1]);
                        j += 2;
                    }
                    // 计算频率总和
                    int sum = 0;
                    int max = 0;
                    int a = 0;
                    for (int i = 0; i < Visualizer.getCaptureSizeRange()[0] - 1; i++) {
                        bytes[i] = (byte) Math.hypot(bytes[i], bytes[i + 1]);
                        sum += bytes[i] & 0xFF;
                        a = Math.abs(bytes[i]) * 2;
                        if (a > max) {
                            max = a;
                        }

                    }
                    int finalSum = 0;
                    if (sum / Visualizer.getCaptureSizeRange()[0] < 6) {
                        finalSum = sum * 5 / Visualizer.getCaptureSizeRange()[0];
                    } else if (sum / Visualizer.getCaptureSizeRange()[0] < 10) {
                        finalSum = sum * 8 / Visualizer.getCaptureSizeRange()[0];
                    } else {
                        finalSum = sum * 10 / Visualizer.getCaptureSizeRange()[0];
                    }

                    mVisualizerData = finalSum <= 255 ? finalSum : 255;
                }
                // 在延迟20ms执行
                handler.postDelayed(this, 20);
            }
        }, 20);
    }

    /**
     * 512-byte buffer filled by the polling loop in getFft.
     */
    byte[] bytes = new byte[512];
    private int tmpSrc = 0;
    private int tmpCount = 0;
    private int tmpMin = 0xff;
    private int tmpMax = 0;

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft,
                                 int samplingRate) {
        // model holds the magnitudes of the first _visualizerCount bins: bin 0 comes from fft[1],
        // and bin i from the pair fft[2i] and fft[2i+1], so with 20 bins it reads up to fft[39].
        byte[] model = new byte[_visualizerCount];
        model[0] = (byte) Math.abs(fft[1]);
        int j = 2;
        for (int i = 1; i < _visualizerCount; i++) {
            model[i] = (byte) Math.hypot(fft[j], fft[j + 1]);
            j += 2;
        }
        // 计算频率总和
        int sum = 0;
        int max = 0;
        int tmp = 0;
        // Over the first getCaptureSizeRange()[0]-1 bytes, each byte is replaced by its hypotenuse
        // with the next byte and then summed as unsigned, so a result of 150, which is stored as a
        // negative byte, still adds 150.
        for (int i = 0; i < Visualizer.getCaptureSizeRange()[0] - 1; i++) {
            fft[i] = (byte) Math.hypot(fft[i], fft[i + 1]);
            sum += fft[i] & 0xFF;
            tmp = Math.abs(fft[i]) * 2;
            if (tmp > max) {
                max = tmp;
            }

        }
        // The integer average per byte picks the gain: a factor of 5 below 6, 8 below 10, and 10
        // otherwise. If the low capture size were 128 and the sum 640, the average is 5 and the
        // result is 640*5/128 = 25.
        int finalSum = 0;
        if (sum / Visualizer.getCaptureSizeRange()[0] < 6) {
            finalSum = sum * 5 / Visualizer.getCaptureSizeRange()[0];
        } else if (sum / Visualizer.getCaptureSizeRange()[0] < 10) {
            finalSum = sum * 8 / Visualizer.getCaptureSizeRange()[0];
        } else {
            finalSum = sum * 10 / Visualizer.getCaptureSizeRange()[0];
        }

        // Clamped to 255 so the value fits in one unsigned byte; ScanTask forwards it on its next
        // tick.
        mVisualizerData = finalSum <= 255 ? finalSum : 255;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform,
                                      int samplingRate) {
        // Waveform capture was turned off when the listener was set, so only FFT data arrives.
        return;
    }


    @SuppressLint("NewApi")
    class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String tmpPkgName = intent
                    .getStringExtra("packageName");
            // A broadcast is ignored if it has no packageName extra or if the extra differs from
            // HeadUtil.getPackageName(context).
            if (tmpPkgName == null || !tmpPkgName.equals(HeadUtil.getPackageName(context))) {
                return;
            }
            if (intent.getAction().equals("music_init_and_play2")) {
                Log.e("uexMusicColor", "SERVICE_MUSIC_INIT_AND_PLAY====+++++++++++++====");
                // Rebuilds the player from the static source fields; playback begins only once
                // preparation finishes.
                initMusic();
            } else if (intent.getAction().equals("music_play_now2")) {
                // Plays the prepared (e.g. paused) player from musicTime, as init and play does
                // once its player is prepared.
                if (mp != null) {
                    play();
                    startTimer();
                }
            } else if (intent.getAction().equals("music_pause2")) {
                // Pause and play-now do nothing while no player exists, for example before init or
                // after a stop or completion.
                if (mp != null)
                    pause();
            } else if (intent.getAction().equals("music_stop2")) {
                // Stop releases the player, effects and timer, and a later play-now is ignored
                // until a new init.
                stopMusic();
            }
        }
    }

}
