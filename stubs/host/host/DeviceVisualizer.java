// Stand-in for the device's audio visualizer (its audio effect library). Robolectric's Visualizer
// has no capture size range and no capture rate, and captures only when told: this one gives a
// device's range (128..1024 bytes) and rate, delivers the FFT captures handed to it, and can be
// made unavailable, as on a device where the app may not record audio.
package host;

import android.media.audiofx.Visualizer;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {

	public static boolean available = true;
	private static DeviceVisualizer latest;

	/**
	 * Fixed values here (128 to 1024 bytes, rate 20000), where Android reads both from the
	 * device's audio effect.
	 */
	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] { 128, 1024 };
	}

	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}

	@Implementation
	protected int native_setup(Object self, int audioSession, int[] id, Parcel attributionSource) {
		latest = this;
		return available ? Visualizer.SUCCESS : Visualizer.ERROR;
	}

	/** Delivers one FFT capture to the latest visualizer: the bytes given, repeated to fill it. */
	public static void capture(byte[] fft) {
		latest.setSource(new VisualizerSource() {
			@Override
			public int getFft(byte[] out) {
				for (int i = 0; i < out.length; i++) {
					out[i] = fft[i % fft.length];
				}
				return Visualizer.SUCCESS;
			}
		});
		latest.triggerDataCapture();
	}

	@Resetter
	public static void reset() {
		available = true;
		latest = null;
	}
}
