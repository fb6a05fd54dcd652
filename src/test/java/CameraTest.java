/*
 * Tests the camera screen. Capture reads its snapshot from the file named by the system property
 * camera.picture, so a real picture leads into the editor and a missing file stays on the camera.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest extends PhoneTest {
	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
	}

	@Test
	public void captureTakesThePictureIntoTheEditorAndBackReturnsToTheCamera() throws Exception {
		System.setProperty("camera.picture", "src/test/resources/face.jpg");
		command("Capture");
		waitFor(() -> app.canvas.screen == app.editor);
		assertEquals(1, app.editor.regions.size());
		// A fresh capture starts at warpIndex equal to warpCount, past the last warp.
		assertEquals(app.editor.engine.warpCount, app.editor.warpIndex);
		assertNotNull(app.editor.displayImage);
		key(Canvas.FIRE);
		waitFor(() -> app.canvas.screen == app.camera);
	}

	@Test
	public void aFailedSnapshotLeavesTheCameraScreen() throws Exception {
		System.setProperty("camera.picture", "src/test/resources/missing.jpg");
		// FIRE on the camera screen takes the snapshot, which fails here because the file is
		// missing.
		key(Canvas.FIRE);
		assertEquals("The camera took no picture", message());
		assertSame(app.camera, app.canvas.screen);
		// Once the alert has gone, the canvas is shown again.
		waitFor(() -> app.display.getCurrent() == app.canvas);
	}
}
