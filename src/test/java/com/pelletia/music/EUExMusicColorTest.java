/*
 * Tests uexMusicColor playing a file and turning DeviceVisualizer captures into page colours,
 * reporting state to the page as onMusicChange codes. The codes seen are 3 when no visualizer is
 * available, 4 start, 5 pause, 6 stop, 7 end of song (also after a player error) and 8 when the
 * song query fails. Shadow media players are collected as created, and a MediaLibrary provider
 * serves the song queries. Tests drive time with the main looper and wait on real sleeps for
 * colours. MusicService is also driven by broadcasts that carry the app's package name.
 */
package com.pelletia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

import host.DeviceVisualizer;
import stubs.MediaLibrary;

/** uexMusicColor as the engine joins it: built with the activity and a page view that keeps each script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceVisualizer.class)
public class EUExMusicColorTest {

	/**
	 * Registered as 2000 ms long and prepared with no delay.
	 */
	private static final String SONG = "/sdcard/Music/song.mp3";
	/**
	 * Also 2000 ms long, but prepared 100 ms after the prepare call.
	 */
	private static final String SLOW = "/sdcard/Music/slow.mp3";
	private static final String STATE = "javascript:uexMusicColor.onMusicChange(";

	/**
	 * colourOf polls this list's size between real sleeps while captures are turned into scripts,
	 * so a copy-on-write list is used for safe reads during adds.
	 */
	private final List<String> scripts = new CopyOnWriteArrayList<>();
	/**
	 * Filled in creation order by the create listener, so players.get(n) is the (n+1)th player
	 * made.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private EUExMusicColor plugin;
	private MediaLibrary library;

	@Before
	public void setUp() {
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		plugin = new EUExMusicColor(activity, new EBrowserView(activity) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		});
		// Registered under MediaStore's authority, so queries on Media URIs reach this provider.
		library = Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(2000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SLOW), new MediaInfo(2000, 100));
		DeviceVisualizer.reset(); // a @Config shadow's resetter is not run between tests
	}

	@Test
	public void playGivesStartAndColoursOfTheCapturesThenPauseAndStop() throws Exception {
		plugin.play(new String[] { SONG, "1" });
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(STATE + "4)"), scripts);
		// After one main-looper pass, the player is at 1000 ms of its 2000.
		assertEquals(1000, players.get(0).getCurrentPosition());
		assertEquals("0049FF", colourOf(3));
		plugin.pause(null);
		assertEquals(STATE + "5)", last());
		plugin.stop(null);
		assertEquals(STATE + "6)", last());
	}

	@Test
	public void endOfSongGives7AlsoAfterAnError() {
		plugin.play(new String[] { SONG, "0" });
		// Three seconds outlast the 2000 ms song, so the end code 7 follows the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList(STATE + "4)", STATE + "7)"), scripts);

		MediaInfo broken = new MediaInfo(2000, 0);
		// A player error 500 ms in also ends with 7, not with a separate error code.
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/broken.mp3"), broken);
		plugin.play(new String[] { "/sdcard/Music/broken.mp3", "0" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(STATE + "4)", STATE + "7)", STATE + "4)", STATE + "7)"), scripts);
	}

	@Test
	public void pauseAfterStopOrEndOfSongDoesNothing() {
		plugin.play(new String[] { SONG, "0" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		plugin.pause(null);
		plugin.stop(null);
		// A pause after end or stop sends nothing, and stop still sends 6.
		plugin.pause(null);
		assertEquals(Arrays.asList(STATE + "4)", STATE + "7)", STATE + "6)"), scripts);
	}

	/** A released (or disabled) visualizer refuses a capture. */
	@Test
	public void theVisualizerOfAnEndedOrReplacedPausedSongIsReleased() {
		plugin.play(new String[] { SONG, "0" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The song has ended, so its visualizer is released and refuses the capture.
		assertThrows(IllegalStateException.class, () -> DeviceVisualizer.capture(new byte[] { 3 }));
		plugin.play(new String[] { SLOW, "0" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		plugin.pause(null);
		plugin.play(new String[] { SLOW, "0" });
		// Replacing a paused song releases the paused song's visualizer.
		assertThrows(IllegalStateException.class, () -> DeviceVisualizer.capture(new byte[] { 3 }));
	}

	@Test
	public void noColourAfterPauseOfASongThatReplacedAPlayingOne() throws Exception {
		MusicColorBridge.getInstance().setSendMusicData(0);
		plugin.play(new String[] { SONG, "0" });
		shadowOf(Looper.getMainLooper()).idle();
		// A second play replaces the playing song, and then the replacement is paused.
		plugin.play(new String[] { SONG, "0" });
		shadowOf(Looper.getMainLooper()).idle();
		plugin.pause(null);
		DeviceVisualizer.capture(new byte[] { 100 });
		// The sleep gives any live capture timer time to send a colour; none comes, so pause stays
		// last.
		Thread.sleep(300);
		assertEquals(STATE + "5)", last());
	}

	/** MusicService, started twice, driven by its broadcasts (SLOW is prepared 100 ms after one). */
	@Test
	public void musicServicePlaysOncePlaysNowAfterPauseAndReleasesAll() throws Exception {
		// musicUrl is set before the service starts, and every play broadcast then uses SLOW.
		MusicService.musicUrl = SLOW;
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		send("music_init_and_play2");
		// Two startCommand calls still make one player per broadcast.
		assertEquals(1, players.size()); // one receiver
		send("music_init_and_play2");
		send("music_pause2");
		MusicColorBridge.getInstance().setSendMusicData(0);
		DeviceVisualizer.capture(new byte[] { 100 });
		Thread.sleep(300);
		// no timer of the replaced song made a colour while paused
		assertEquals("FF0000", MusicColorBridge.getInstance().setSendMusicData(255));
		send("music_play_now2");
		// music_play_now2 after a pause makes the second player play.
		assertTrue(players.get(1).isPlaying());
		MusicColorBridge.getInstance().setSendMusicData(0);
		DeviceVisualizer.capture(new byte[] { 100 });
		Thread.sleep(300);
		assertNull(MusicColorBridge.getInstance().setSendMusicData(255)); // loud made red already
		send("music_pause2");
		RuntimeEnvironment.getApplication().sendBroadcast(intent("music_init_and_play2"));
		// A bare idle, shorter than send's 200 ms, runs the broadcast before SLOW's 100 ms
		// preparation.
		shadowOf(Looper.getMainLooper()).idle();
		// the paused song's visualizer is released, then that of the song played to its end
		assertThrows(IllegalStateException.class, () -> DeviceVisualizer.capture(new byte[] { 3 }));
		// Three seconds let the new 2000 ms song end, releasing its visualizer too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertThrows(IllegalStateException.class, () -> DeviceVisualizer.capture(new byte[] { 3 }));
		send("music_init_and_play2");
		service.destroy();
		// Destroying the service releases the last player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(3)).getState());
	}

	@Test
	public void playWithoutVisualizerAsksForPermissionAndDoesNotPlay() {
		DeviceVisualizer.available = false;
		plugin.play(new String[] { SONG, "0" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Without a visualizer the page gets only 3, and the player is released without playing.
		assertEquals(Arrays.asList(STATE + "3)"), scripts);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void getSongListGivesTheDevicesMusic() throws Exception {
		song("Rain", 4000000, 185500, "1");
		plugin.getSongList(null);
		JSONArray list = songList();
		assertEquals(1, list.length());
		// A duration of 185500 ms is listed as time 185, whole seconds rounded down.
		assertEquals("{\"name\":\"Rain\",\"url\":\"\\/sdcard\\/Rain.mp3\",\"artist\":\"Band\",\"time\":185}",
				list.getJSONObject(0).toString());
	}

	@Test
	public void failedListQueryGives8ThenAnEmptyList() {
		library.deny = true;
		plugin.getSongList(null);
		// A refused query reports 8, then still answers with an empty list.
		assertEquals(Arrays.asList(STATE + "8)", "javascript:uexMusicColor.getSongListCB('[]')"), scripts);
	}

	@Test
	public void levelGainGrowsWithLoudnessUpTo255() throws Exception {
		plugin.play(new String[] { SONG, "0" });
		shadowOf(Looper.getMainLooper()).idle();
		// Every bin 4: magnitude 5, sum 635 over 128 = 4, gain 5 -> level 24.
		assertEquals("005EFF", colourOf(4));
		// Magnitude 7: sum 889 over 128 = 6, gain 8 -> 55.
		assertEquals("00D9FF", colourOf(5));
		// Magnitude 11: sum 1397 over 128 = 10, gain 10 -> 109.
		assertEquals("00FF4C", colourOf(8));
		// Magnitude 141 (over a signed byte): gain 10 -> capped at 255, red.
		assertEquals("FF0000", colourOf(100));
	}

	@Test
	public void songFilterSkipsOnlySmallShortSongsAndListsAt1500() throws Exception {
		// 838860 bytes is just under 0.8 MiB (838860.8) and 59999 ms just under a minute, so only
		// this song is skipped; a null IS_MUSIC is skipped too.
		song("small short", 838860, 59999, "1");
		song("0.8 MiB", 838861, 59999, "1");
		song("a minute", 838860, 60000, "1");
		song("not music", 4000000, 185000, null);
		plugin.getSongList(null);
		JSONArray list = songList();
		assertEquals(2, list.length());
		assertEquals("0.8 MiB", list.getJSONObject(0).getString("name"));
		assertEquals("a minute", list.getJSONObject(1).getString("name"));

		// Adding 1500 songs makes 1502 rows, yet the list holds 1500, so the list stops at 1500.
		for (int i = 0; i < 1500; i++) {
			song("song " + i, 4000000, 185000, "1");
		}
		plugin.getSongList(null);
		assertEquals(1500, songList().length());
	}

	private void send(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent(action));
		// The 200 ms idle covers SLOW's 100 ms preparation after each broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private Intent intent(String action) {
		// Each broadcast carries this app's package name as its packageName extra.
		return new Intent(action).putExtra("packageName", RuntimeEnvironment.getApplication().getPackageName());
	}

	private void song(String title, long size, long duration, String isMusic) {
		ContentValues values = new ContentValues();
		values.put(Media.TITLE, title);
		values.put(Media.ARTIST, "Band");
		values.put(Media.DATA, "/sdcard/" + title + ".mp3");
		values.put(Media.SIZE, size);
		values.put(Media.DURATION, duration);
		values.put(Media.IS_MUSIC, isMusic);
		library.insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	/** The list of the last getSongListCB, its JS string literal read back. */
	private JSONArray songList() throws Exception {
		String js = last();
		String literal = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\''));
		// The regex drops each backslash escape, so for example \' becomes ', before JSON parsing.
		return new JSONArray(literal.replaceAll("\\\\(.)", "$1"));
	}

	/** Captures of equal bytes, as the visualizer gives them, until the page is given a colour. */
	private String colourOf(int fft) throws Exception {
		int before = scripts.size();
		// Up to 500 captures 10 ms apart, about five seconds, stopping at the first new script.
		for (int i = 0; i < 500 && scripts.size() == before; i++) {
			DeviceVisualizer.capture(new byte[] { (byte) fft });
			Thread.sleep(10);
		}
		// Strips the onColorChange wrapper, leaving the colour as six hex digits.
		return last().replace("javascript:uexMusicColor.onColorChange('", "").replace("')", "");
	}

	private String last() {
		return scripts.get(scripts.size() - 1);
	}
}
