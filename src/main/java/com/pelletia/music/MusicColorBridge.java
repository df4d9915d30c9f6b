package com.pelletia.music;

/**
 * Turns a sound level into a colour. The level runs over a hue scale at full saturation and
 * brightness: quiet is blue (hue 240), then cyan, green, yellow, up to red (hue 0) when loud.
 */
public class MusicColorBridge {

	/**
	 * A single instance, so lastColor carries across players and a restart does not resend the
	 * last colour.
	 */
	private static MusicColorBridge mMusicColorBridge;

	private String lastColor = null;

	public static synchronized MusicColorBridge getInstance() {
		if (mMusicColorBridge == null) {
			mMusicColorBridge = new MusicColorBridge();
		}
		return mMusicColorBridge;
	}

	/**
	 * @param level sound level 0..255 (out of range values are clamped)
	 * @return the colour as "RRGGBB" (upper case hex), or null when it equals the last one
	 *         returned
	 */
	public synchronized String setSendMusicData(int level) {
		if (level < 0) {
			level = 0;
		} else if (level > 255) {
			level = 255;
		}
		// Level 0 gives hue 240 (blue) and 255 gives hue 0 (red). Level 128 gives 240 - 30720/255
		// = 120, which maps to "00FF00".
		int hue = 240 - level * 240 / 255;
		// Position inside the current 60 degree segment, as 0..255.
		int x = (hue % 60) * 255 / 60;
		int r, g, b;
		switch (hue / 60) {
			case 0: // red -> yellow
				r = 255;
				g = x;
				b = 0;
				break;
			case 1: // yellow -> green
				r = 255 - x;
				g = 255;
				b = 0;
				break;
			case 2: // green -> cyan
				r = 0;
				g = 255;
				b = x;
				break;
			case 3: // cyan -> blue
				r = 0;
				g = 255 - x;
				b = 255;
				break;
			default: // 240, blue
				r = 0;
				g = 0;
				b = 255;
				break;
		}
		String color = String.format("%02X%02X%02X", r, g, b);
		// A repeated colour gives null, and ScanTask then sends no callback.
		if (color.equals(lastColor)) {
			return null;
		}
		lastColor = color;
		return color;
	}

}
