/*
 * Tests the app with its file API switched off, so saved photos go to record stores instead of
 * files. One test covers the whole round: an empty Saved photos, a capture saved as photo-1.jpg,
 * opening that record from Open photo, and deleting it from Saved photos.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// a phone without JSR-75: photos are saved into and opened from record stores
public class NoFileApiTest extends PhoneTest {
	@BeforeClass
	public static void start() throws Exception {
		startPhone(false);
		// Every capture in this class reads face.jpg.
		System.setProperty("camera.picture", "src/test/resources/face.jpg");
	}

	@Test
	public void savedWarpIsListedOpenedAndDeleted() throws Exception {
		assertFalse(app.fileApi);
		menu("Saved photos");
		// With nothing saved yet, the message is shown and the menu list stays on screen.
		assertEquals("No photos here", message());
		assertTrue(app.display.getCurrent() instanceof List);
		choose("Camera");
		waitFor(() -> app.canvas.screen == app.camera);
		command("Capture");
		waitFor(() -> app.canvas.screen == app.editor);
		command("Save");
		assertEquals("Saved as photo-1.jpg", message());
		assertEquals(480, ImageIO.read(new ByteArrayInputStream(app.readRecord("photo-1.jpg"))).getHeight());
		key(Canvas.FIRE);
		waitFor(() -> app.canvas.screen == app.camera);

		menu("Open photo");
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
		assertEquals("photo-1.jpg", app.browser.entries[0].name);
		// The saved photo is the only entry, at index 0, so FIRE opens it without any moves.
		key(Canvas.FIRE);
		waitFor(() -> app.canvas.screen == app.editor);
		assertEquals("photo-1.jpg", app.defaultImageName);
		leaveToTheMenu();

		choose("Saved photos");
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
		command("Delete");
		waitFor(() -> app.display.getCurrent() instanceof List);
		// listRecordStores returns null when the suite has no record stores at all.
		assertNull(RecordStore.listRecordStores());
	}
}
