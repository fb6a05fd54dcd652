/*
 * Stand-in for a phone's camera (a device that is not here): a Player with a VideoControl
 * that draws no viewfinder and whose snapshot is the bytes of a picture file.
 */
package javax.microedition.media;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class StandInCamera implements Player, VideoControl {
	private int state = UNREALIZED;
	private int x, y, width, height;

	private static File picture() {
		return new File(System.getProperty("camera.picture", "stubs/camera.jpg"));
	}

	/**
	 * Ignores imageType and returns the file's bytes unchanged, while a real VideoControl encodes
	 * the snapshot in the requested format.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		try {
			return Files.readAllBytes(picture().toPath());
		} catch (Exception e) {
			throw new MediaException("no picture " + picture());
		}
	}

	public int getSourceWidth() {
		try {
			return ImageIO.read(picture()).getWidth();
		} catch (Exception e) {
			return 0;
		}
	}

	public int getSourceHeight() {
		try {
			return ImageIO.read(picture()).getHeight();
		} catch (Exception e) {
			return 0;
		}
	}

	// no viewfinder is drawn, so the display area stays as the caller sets it
	public Object initDisplayMode(int mode, Object arg) { return null; }
	public void setDisplayFullScreen(boolean fullScreenMode) {}
	public void setDisplaySize(int width, int height) { this.width = width; this.height = height; }
	public void setDisplayLocation(int x, int y) { this.x = x; this.y = y; }
	public int getDisplayX() { return x; }
	public int getDisplayY() { return y; }
	public int getDisplayWidth() { return width; }
	public int getDisplayHeight() { return height; }
	public void setVisible(boolean visible) {}

	public Control getControl(String type) { return "VideoControl".equals(type) ? this : null; }
	public Control[] getControls() { return new Control[] { this }; }
	/**
	 * State changes here skip the checks of a real Player, which throws IllegalStateException when
	 * these are called after close.
	 */
	public void realize() { state = REALIZED; }
	public void prefetch() { state = PREFETCHED; }
	public void start() { state = STARTED; }
	public void stop() { state = PREFETCHED; }
	public void deallocate() { state = REALIZED; }
	public void close() { state = CLOSED; }
	public int getState() { return state; }
	public long setMediaTime(long now) { return 0; }
	public long getMediaTime() { return TIME_UNKNOWN; }
	public long getDuration() { return TIME_UNKNOWN; }
	public String getContentType() { return "video/x-raw"; }
	public void setLoopCount(int count) {}
	public void addPlayerListener(PlayerListener listener) {}
	public void removePlayerListener(PlayerListener listener) {}
}
