import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

// the memory card holds /c/photos/ with four photos and a subfolder
public class BrowserTest extends PhoneTest {
	private static final File PHOTOS = new File(CARD, "photos");

	@BeforeClass
	public static void start() throws Exception {
		if (CARD.exists()) {
			Files.walk(CARD.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		new File(PHOTOS, "sub").mkdirs();
		for (String name : new String[] { "face.jpg", "face-exif.jpg", "face-sideways.jpg", "noface.jpg" }) {
			Files.write(new File(PHOTOS, name).toPath(), photo(name));
		}
		startPhone(true);
	}

	private static void menu(String item) throws Exception {
		command("Menu");
		waitFor(() -> app.display.getCurrent() instanceof List);
		choose(item);
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
	}

	// moves the frame to the entry of that name and presses FIRE
	private static void open(String name) throws Exception {
		int index = 0;
		while (!app.browser.entries[index].name.equals(name)) {
			index++;
		}
		while (app.browser.offset + index > 0 && !app.browser.slots[0].name.equals(app.browser.entries[0].name)) {
			key(Canvas.UP);
		}
		for (int i = 0; i < index; i++) {
			key(Canvas.RIGHT);
		}
		waitFor(() -> app.browser.pressedKeys.isEmpty());
		key(Canvas.FIRE);
	}

	private static void openPhoto(String name) throws Exception {
		menu("Open photo");
		open(name);
		waitFor(() -> app.canvas.screen == app.editor);
	}

	@Test
	public void browsesFoldersShowsThumbnailsOpensAPhotoAndComesBackToTheFolder() throws Exception {
		menu("Open photo");
		open("photos/");
		waitFor(() -> "/c/photos/".equals(app.lastFolder) && app.browser.entries.length == 6);
		assertEquals("sub/", app.browser.entries[1].name);
		waitFor(() -> !app.browser.slots[2].needsThumb && !app.browser.slots[3].needsThumb);
		assertNotNull(app.browser.slots[2].icon);
		open("face.jpg");
		waitFor(() -> app.canvas.screen == app.editor);
		assertEquals("/c/photos/face.jpg", app.defaultImageName);
		assertEquals(1, app.editor.regions.size());
		key(Canvas.FIRE);
		waitFor(() -> app.canvas.screen == app.browser);
		command("Back");
		waitFor(() -> app.display.getCurrent() instanceof List);
		choose("Open photo");
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
		assertEquals("/c/photos/", app.browser.entries[0].path);
		command("Back");
		waitFor(() -> app.display.getCurrent() instanceof List);
		choose("Camera");
		waitFor(() -> app.canvas.screen == app.camera);
	}

	@Test
	public void upFromARootListsTheRoots() throws Exception {
		app.lastFolder = "/c/";
		menu("Open photo");
		open("..");
		waitFor(() -> "c/".equals(app.browser.entries[app.browser.entries.length - 1].name));
		command("Back");
		waitFor(() -> app.display.getCurrent() instanceof List);
		choose("Camera");
		waitFor(() -> app.canvas.screen == app.camera);
	}

	@Test
	public void exifThumbnailIsTakenFromTheExifSegment() throws Exception {
		assertTrue(app.extractThumbnail(photo("face-exif.jpg")).getWidth() < 256);
		assertNull(app.extractThumbnail(photo("face.jpg")));
	}

	@Test
	public void saveWritesTheWarpBesideThePhotoAndSavedPhotosOpensThatFolder() throws Exception {
		app.lastFolder = "/c/photos/";
		openPhoto("face.jpg");
		key(Canvas.RIGHT);
		waitFor(() -> app.editor.warpIndex == 0);
		command("Save");
		assertEquals("Saved as face-1.jpg", message());
		command("Save");
		assertEquals("Saved as face-2.jpg", message());
		assertEquals(480, ImageIO.read(new File(PHOTOS, "face-1.jpg")).getWidth());
		assertEquals("/c/photos/", app.lastFolder);
		key(Canvas.FIRE);
		waitFor(() -> app.canvas.screen == app.browser);
		command("Back");
		waitFor(() -> app.display.getCurrent() instanceof List);
		choose("Saved photos");
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
		assertEquals(8, app.browser.entries.length);
		open("face-1.jpg");
		waitFor(() -> app.canvas.screen == app.editor);
		key(Canvas.FIRE);
		waitFor(() -> app.canvas.screen == app.browser);
	}

	@Test
	public void rotateTurnsThePhotoAndBackKeepsTheOldTurn() throws Exception {
		app.lastFolder = "/c/photos/";
		openPhoto("face-sideways.jpg");
		command("Rotate");
		waitFor(() -> app.canvas.screen instanceof RotateCanvas);
		command("Back");
		waitFor(() -> app.canvas.screen == app.editor);
		assertEquals(0, app.editor.rotation);
		command("Rotate");
		waitFor(() -> app.canvas.screen instanceof RotateCanvas);
		app.canvas.keyPressed(Canvas.KEY_NUM4);
		waitFor(() -> app.canvas.screen == app.editor && app.editor.rotation == 1);
		FaceBox face = (FaceBox) app.editor.regions.elementAt(0);
		assertTrue(face.left < 192 && face.right > 232 && face.top < 94 && face.bottom > 135);
		assertFalse(app.editor.displayImage.getWidth() > app.editor.displayImage.getHeight() * 2);
	}
}
