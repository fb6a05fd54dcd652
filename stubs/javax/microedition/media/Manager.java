/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (it comes before the
 * MicroEmulator jar on the classpath). The phone's camera is a device that is not here:
 * "capture://video" gives StandInCamera, whose snapshots are the picture file named by
 * the system property camera.picture. MIDI sound is handed to MicroEmulator's own player.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"capture://video".equals(locator)) {
			throw new MediaException("no player for " + locator);
		}
		return new StandInCamera();
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		// A null type throws here; JSR-135 guesses the type.
		if (!"audio/midi".equals(type)) {
			throw new MediaException("no player for " + type);
		}
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
