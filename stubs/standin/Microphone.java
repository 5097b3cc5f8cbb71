/*
 * Stand-in for the phone's microphone (a device), used by the tests and the start only: a
 * Robolectric shadow of MediaRecorder that writes where the app told the recorder to write
 * (setOutputFile) an AMR-NB stream of silent 20 ms frames, one for each 20 ms recorded. Like the
 * phone's, prepare fails with an IOException when that file cannot be opened, a released recorder
 * refuses to be configured or started, and one that is not recording refuses to stop.
 */
package standin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
	static final String AMR_MAGIC = "#!AMR\n";
	static final int FRAME_MS = 20;
	/** Frame header of a NO_DATA frame: frame type 15, quality bit set. */
	static final byte NO_DATA = 0x7C;

	private long startedAt;

	@Implementation
	@Override
	protected void setAudioSource(int source) {
		refuseReleased();
		super.setAudioSource(source);
	}

	@Implementation
	@Override
	protected void prepare() {
		try {
			new FileOutputStream(getOutputPath(), true).close();
		} catch (IOException e) {
			Microphone.<RuntimeException>rethrow(e);
		}
		super.prepare();
	}

	/** Throws the IOException that MediaRecorder.prepare declares, past the shadow's signature. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}

	@Implementation
	@Override
	protected void start() {
		refuseReleased();
		super.start();
		startedAt = System.currentTimeMillis();
		write(AMR_MAGIC.getBytes(StandardCharsets.US_ASCII), false);
	}

	@Implementation
	@Override
	protected void stop() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("not recording");
		}
		super.stop();
		byte[] frames = new byte[(int) ((System.currentTimeMillis() - startedAt) / FRAME_MS)];
		Arrays.fill(frames, NO_DATA);
		write(frames, true);
	}

	private void refuseReleased() {
		if (getState() == STATE_RELEASED) {
			throw new IllegalStateException("released");
		}
	}

	private void write(byte[] data, boolean append) {
		try (FileOutputStream out = new FileOutputStream(getOutputPath(), append)) {
			out.write(data);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + getOutputPath(), e);
		}
	}
}
