import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// starts MicroEmulator's default phone without a window, and FaceWarpJava on it as the host does
public abstract class PhoneTest {
	protected static FaceWarpJava app;
	protected static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

	protected static void startPhone(boolean fileApi) throws Exception {
		// The field is private, so reflection is used to reach the emulator Headless runs without
		// a window.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(new Headless());
		// Record stores are kept in memory, not on disk.
		List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
		if (fileApi) {
			// Only with this does the app see the JSR-75 file API.
			args.addAll(Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
		}
		args.add("FaceWarpJava");
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		app = (FaceWarpJava) MIDletBridge.getCurrentMIDlet();
		// Startup is over once the camera screen is shown on the display.
		waitFor(() -> app.canvas != null && app.canvas.screen == app.camera && app.display.getCurrent() == app.canvas);
	}

	// each test starts on the camera screen
	@After
	public void backToTheCamera() throws Exception {
		app.loadState.menuItem = 0;
		waitFor(() -> app.canvas.screen == app.camera && app.display.getCurrent() == app.canvas);
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is polled up to 600 times, 25 ms apart, which is about 15 seconds in all.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		// It is checked once more so that a condition met during the last sleep still passes.
		assertTrue(condition.getAsBoolean());
	}

	protected static void key(int gameAction) {
		// The game action is mapped to the device's key code, then pressed and released like a
		// real key.
		int code = app.canvas.getKeyCode(gameAction);
		app.canvas.keyPressed(code);
		app.canvas.keyReleased(code);
	}

	// a soft-key command of the displayable on the display, by its label, handed to its listener
	protected static void command(String label) throws Exception {
		// Commands may be added after the screen changes, so this waits until the label is there.
		waitFor(() -> find(label) != null);
		Displayable d = app.display.getCurrent();
		((CommandListener) call(d, "getCommandListener")).commandAction(find(label), d);
	}

	private static Command find(String label) {
		try {
			for (Object c : (Vector<?>) call(app.display.getCurrent(), "getCommands")) {
				if (((Command) c).getLabel().equals(label)) {
					return (Command) c;
				}
			}
		} catch (Exception e) {}
		return null;
	}

	private static Object call(Displayable d, String name) throws Exception {
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(d);
	}

	// the text of the message on the display, once it has gone by itself
	protected static String message() throws Exception {
		waitFor(() -> app.display.getCurrent() instanceof Alert);
		Alert alert = (Alert) app.display.getCurrent();
		// The return waits until the alert has gone, so the next step sees the screen that follows
		// it.
		waitFor(() -> app.display.getCurrent() != alert);
		return alert.getString();
	}

	// an item of the list on the display, by its text
	protected static void choose(String item) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) app.display.getCurrent();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				// The app is handed the select command directly, as the phone does when an item is
				// chosen.
				app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no item " + item);
	}

	// an item of the menu, opened from the camera screen
	protected static void menu(String item) throws Exception {
		command("Menu");
		waitFor(() -> app.display.getCurrent() instanceof javax.microedition.lcdui.List);
		choose(item);
	}

	// from the editor back to its folder, and from there to the menu
	protected static void leaveToTheMenu() throws Exception {
		key(Canvas.FIRE);
		waitFor(() -> app.canvas.screen == app.browser);
		command("Back");
		waitFor(() -> app.display.getCurrent() instanceof javax.microedition.lcdui.List);
	}

	protected static byte[] photo(String name) throws Exception {
		// The path is relative to the project directory.
		return Files.readAllBytes(Paths.get("src/test/resources", name));
	}
}
