/*
 * Tests the photo browser on an emulated phone with the file API. Before the phone starts, the
 * memory card is rebuilt once with a photos folder holding four sample photos and an empty
 * subfolder. Each test then uses the menu, arrow keys and FIRE to move between folders, the editor
 * and the rotate screen. The browse and open helpers act on the shared static app, and browse sets
 * app.lastFolder before it picks a menu item. The expected entry counts follow from what the
 * folder holds when each test runs, and saving adds files to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// the memory card holds /c/photos/ with four photos and a subfolder
public class BrowserTest extends PhoneTest {
	private static final File PHOTOS = new File(CARD, "photos");

	@BeforeClass
	public static void start() throws Exception {
		// Files left on the card by an earlier run are removed first. Walking in reverse order
		// visits children before their parents, so each folder is already empty when File.delete
		// reaches it.
		if (CARD.exists()) {
			Files.walk(CARD.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// mkdirs creates photos and its empty sub folder in one call, so the listing holds sub/
		// and the four photos.
		new File(PHOTOS, "sub").mkdirs();
		for (String name : new String[] { "face.jpg", "face-exif.jpg", "face-sideways.jpg", "noface.jpg" }) {
			Files.write(new File(PHOTOS, name).toPath(), photo(name));
		}
		// true adds the file system implementation, so the app runs with its file API.
		startPhone(true);
	}

	private static void browse(String item, String folder) throws Exception {
		// The folder is set before the menu item is chosen, so it is already in place when the
		// browser opens. The tests pass null, an existing folder or a missing one.
		app.lastFolder = folder;
		menu(item);
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
	}

	// moves the frame from the first entry to the one of that name and presses FIRE
	private static void open(String name) throws Exception {
		// Presses RIGHT once for each entry before the wanted one, counting from index 0. It
		// assumes the frame starts on the first entry and that the name exists; otherwise the
		// index runs past the array and throws.
		for (int i = 0; !app.browser.entries[i].name.equals(name); i++) {
			key(Canvas.RIGHT);
		}
		// Waits until the browser's key queue is empty, so FIRE acts on the entry the RIGHT
		// presses reached.
		waitFor(() -> app.browser.pressedKeys.isEmpty());
		key(Canvas.FIRE);
	}

	@Test
	public void browsesFoldersShowsThumbnailsOpensAPhotoAndComesBackToTheFolder() throws Exception {
		browse("Open photo", null);
		open("photos/");
		// Six entries means the entry at index 0, sub/, and the four photos.
		waitFor(() -> "/c/photos/".equals(app.lastFolder) && app.browser.entries.length == 6);
		assertEquals("sub/", app.browser.entries[1].name);
		// Thumbnails fill in later, so the test waits for slots 2 and 3 before it checks an icon.
		waitFor(() -> !app.browser.slots[2].needsThumb && !app.browser.slots[3].needsThumb);
		assertNotNull(app.browser.slots[2].icon);
		open("face.jpg");
		waitFor(() -> app.canvas.screen == app.editor);
		assertEquals("/c/photos/face.jpg", app.defaultImageName);
		assertEquals(1, app.editor.regions.size());
		leaveToTheMenu();
		// lastFolder is left as it is, so Open photo reopens the folder visited last.
		choose("Open photo");
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
		assertEquals("/c/photos/", app.browser.entries[0].path);
	}

	@Test
	public void upFromARootListsTheRootsAndAnUnreadableFolderFallsBack() throws Exception {
		browse("Open photo", "/c/gone/");
		assertEquals("/c/", app.browser.entries[0].path);
		open("..");
		waitFor(() -> "c/".equals(app.browser.entries[app.browser.entries.length - 1].name));
	}

	@Test
	public void exifThumbnailIsTakenFromTheExifSegment() throws Exception {
		assertTrue(app.extractThumbnail(photo("face-exif.jpg")).getWidth() < 256);
		assertNull(app.extractThumbnail(photo("face.jpg")));
	}

	@Test
	public void saveWritesTheWarpBesideThePhotoAndSavedPhotosOpensThatFolder() throws Exception {
		browse("Open photo", "/c/photos/");
		open("face.jpg");
		waitFor(() -> app.canvas.screen == app.editor);
		// The editor opens with warpIndex at engine.warpCount, and one RIGHT brings it to warp 0.
		key(Canvas.RIGHT);
		waitFor(() -> app.editor.warpIndex == 0);
		command("Save");
		assertEquals("Saved as face-1.jpg", message());
		// Each Save takes the next free number beside the photo: face-1, then face-2.
		command("Save");
		assertEquals("Saved as face-2.jpg", message());
		assertEquals(480, ImageIO.read(new File(PHOTOS, "face-1.jpg")).getWidth());
		assertEquals("/c/photos/", app.lastFolder);
		leaveToTheMenu();
		choose("Saved photos");
		waitFor(() -> app.canvas.screen == app.browser && app.browser != null);
		// Eight is the six earlier entries plus the two saves.
		assertEquals(8, app.browser.entries.length);
		open("face-1.jpg");
		waitFor(() -> app.canvas.screen == app.editor);
	}

	@Test
	public void rotateTurnsThePhotoAndBackKeepsTheOldTurn() throws Exception {
		browse("Open photo", "/c/photos/");
		open("face-sideways.jpg");
		waitFor(() -> app.canvas.screen == app.editor);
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
		// After one turn, the sideways photo's box must cover the eye and mouth points that
		// face.jpg has upright.
		assertTrue(face.left < 192 && face.right > 232 && face.top < 94 && face.bottom > 135);
	}
}
