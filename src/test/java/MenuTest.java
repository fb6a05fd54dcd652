/*
 * Tests the main menu and the language setting. A key press on the camera screen shows the
 * five-item menu, and both Back and Camera return to the camera. The chosen language is stored in
 * the record store langCode and read by any new Localizer; when nothing is stored, the system
 * property microedition.locale decides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends PhoneTest {
	@BeforeClass
	public static void start() throws Exception {
		startPhone(true);
	}

	@Test
	public void menuKeyShowsTheMenuAndBackReturnsToTheCamera() throws Exception {
		assertSame(app.camera, app.canvas.screen);
		// A raw key code, not a game action, is sent straight to the canvas.
		app.canvas.keyPressed(-26);
		waitFor(() -> app.display.getCurrent() instanceof List);
		List menu = (List) app.display.getCurrent();
		assertEquals(5, menu.size());
		assertEquals("Camera|Open photo|Saved photos|Language|Exit",
				String.join("|", menu.getString(0), menu.getString(1), menu.getString(2), menu.getString(3), menu.getString(4)));
		command("Back");
		waitFor(() -> app.canvas.screen == app.camera && app.display.getCurrent() == app.canvas);
		menu("Camera");
		waitFor(() -> app.canvas.screen == app.camera && app.display.getCurrent() == app.canvas);
	}

	@Test
	public void chosenLanguageIsStoredAndReadAtTheNextStart() throws Exception {
		menu("Language");
		waitFor(() -> ((List) app.display.getCurrent()).getString(0).equals("English"));
		choose("Deutsch");
		// After Deutsch is chosen, the menu comes back in German.
		waitFor(() -> ((List) app.display.getCurrent()).getString(1).equals("Foto öffnen"));
		assertEquals("Große Augen", app.localizer.getWarpText(0));
		// A fresh Localizer reads de back, which shows the choice was stored at once.
		assertEquals("de", new Localizer().languageCode);
		choose("Sprache");
		waitFor(() -> ((List) app.display.getCurrent()).getString(0).equals("English"));
		choose("English");
		waitFor(() -> ((List) app.display.getCurrent()).getString(1).equals("Open photo"));
		// Record 1 of langCode holds the language code as UTF-8 bytes.
		assertEquals("en", new String(RecordStore.openRecordStore("langCode", false).getRecord(1), "UTF-8"));
	}

	@Test
	public void withNoStoredLanguageTheLocalePicksIt() throws Exception {
		try {
			RecordStore.deleteRecordStore("langCode");
		} catch (Exception e) {}
		System.setProperty("microedition.locale", "de-DE");
		try {
			assertEquals("Kamera", new Localizer().getText(1));
		} finally {
			// The locale is reset to en so that later Localizers start in English.
			System.setProperty("microedition.locale", "en");
		}
	}
}
