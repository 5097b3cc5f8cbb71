/*
 * Stand-in for the phone's audio output (a device), used by the tests and the start only: a
 * Robolectric shadow of MediaPlayer that reads an AMR-NB file, takes its duration from the frames
 * it holds and hands that to Robolectric's player, which then plays, seeks and completes.
 */
package standin;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {
	/** Speech bytes after the header byte, by frame type (RFC 4867); 15 is NO_DATA. */
	private static final int[] FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		byte[] data = Files.readAllBytes(Paths.get(path));
		byte[] magic = Microphone.AMR_MAGIC.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < magic.length; i++) {
			if (i >= data.length || data[i] != magic[i]) {
				throw new IOException("not an AMR-NB file: " + path);
			}
		}
		int frames = 0;
		for (int at = magic.length; at < data.length; at += 1 + FRAME_BYTES[(data[at] >> 3) & 0x0F]) {
			frames++;
		}
		DataSource source = DataSource.toDataSource(path);
		addMediaInfo(source, new MediaInfo(frames * Microphone.FRAME_MS, 0));
		setDataSource(source);
	}
}
