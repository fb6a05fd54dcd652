/*
 * Tests the app's lifecycle: pauseApp stops the camera and the background loader, startApp resumes
 * the loader, and Exit marks the app as quitting and stops both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest extends PhoneTest {
	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
	}

	/**
	 * The inherited after-test hook waits for the camera screen, which never returns once the
	 * MIDlet has exited, so here it does nothing.
	 */
	@Override
	public void backToTheCamera() {}

	@Test
	public void pauseStopsTheLoaderAndTheCameraAndExitEndsTheMidlet() throws Exception {
		menu("Open photo");
		waitFor(() -> app.activeLoaders == 1);
		app.pauseApp();
		// The capture player is released during pauseApp, but the loader only stops later, so the
		// test waits for that.
		assertNull(app.camera.capturePlayer);
		waitFor(() -> app.activeLoaders == 0);
		app.startApp();
		assertFalse(app.loadState.paused);
		waitFor(() -> app.activeLoaders == 1);

		command("Back");
		waitFor(() -> app.display.getCurrent() instanceof List);
		choose("Camera");
		waitFor(() -> app.canvas.screen == app.camera && app.camera.isCameraReady());
		command("Exit");
		assertTrue(app.loadState.quitting);
		assertFalse(app.camera.isCameraReady());
		assertEquals(0, app.activeLoaders);
	}
}
