/*
 * Runs the program: startApp builds the screens once and starts a worker thread. commandAction, on
 * the host's event thread, only records what was picked in the shared ImageLoadState, as flags or
 * menuItem. run polls those flags every 50 ms and does the screen switches and the slow work:
 * capture, browsing, face preparation, rotation and saving. The photo being edited is sourceImage,
 * and whenever it has been dropped it is loaded again from defaultImageName. That name is a file
 * path with the file API, a record store name without it, or null for the camera bytes. pauseApp
 * and destroyApp only set flags and release the camera.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// the MIDlet: the screens set flags in their key handlers and commands, and the worker thread acts on them
public final class FaceWarpJava extends MIDlet implements CommandListener, Runnable {
	// items of the menu, and what the menu and language lists hand to the worker
	private static final int CAMERA = 0, OPEN = 1, SAVED = 2, LANGUAGE = 3, EXIT = 4, MENU = 5, LANGUAGE_FIRST = 10;
	// indices of the texts in text-<lang>.lng
	private static final int TXT_TITLE = 0, TXT_CAMERA = 1, TXT_OPEN_PHOTO = 2, TXT_LANGUAGE = 4, TXT_SAVED = 5,
			TXT_EXIT = 6, TXT_CAPTURE = 7, TXT_MENU = 8, TXT_BACK = 9, TXT_OPEN = 10, TXT_DELETE = 12,
			TXT_ROTATE = 13, TXT_SAVE = 14, TXT_SAVED_AS = 15, TXT_NOT_SAVED = 16, TXT_EMPTY = 17,
			TXT_NO_PICTURE = 18, TXT_FAILED = 19;
	// records of a saved JPEG without the file API
	private static final int RECORD_SIZE = 30000;

	public Display display;
	public Localizer localizer;
	public Font font;
	public MainCanvas canvas;
	public CameraCanvas camera;
	public WarpCanvas editor;
	public PhotoBrowser browser;
	public ProgressCanvas progressScreen;
	public ImageLoadState loadState;
	public boolean menuOpen, fileApi;
	public int activeLoaders;
	public String lastFolder, selectedName, selectedPath, defaultImageName;
	public Image sourceImage, cameraImage, progressImage;
	public byte[] cameraData, imageData;
	// the screen that the photo in the editor came from
	private Screen origin;
	private List menu;
	private Command captureCmd, menuCmd, exitCmd, backCmd, openCmd, deleteCmd, rotateCmd, saveCmd;

	protected void startApp() {
		// display is null only on the first call, so a non-null value means a resume after
		// pauseApp, and the existing screens are kept.
		if (display != null) {
			// resumed after pauseApp
			loadState.paused = false;
			if (canvas.screen == camera) {
				camera.show();
			}
			if (browser != null) {
				// A new thumbnail loader thread is started for the browser that was open when the
				// application paused.
				startLoader();
			}
			return;
		}
		display = Display.getDisplay(this);
		localizer = new Localizer();
		font = Font.getDefaultFont();
		loadState = new ImageLoadState();
		// The property is only present when the optional file connection API exists, and this
		// choice between files and record stores is used everywhere below.
		fileApi = System.getProperty("microedition.io.file.FileConnection.version") != null;
		canvas = new MainCanvas(this);
		canvas.setCommandListener(this);
		camera = new CameraCanvas(canvas);
		editor = new WarpCanvas(canvas);
		progressScreen = new ProgressCanvas(canvas);
		// Has to come after camera and editor exist, because it adds the commands to both.
		createCommands();
		// The worker is started last, so every field it reads has already been set.
		new Thread(this).start();
	}

	protected void pauseApp() {
		loadState.paused = true;
		camera.releaseCamera();
	}

	public void destroyApp(boolean unconditional) {
		loadState.quitting = true;
		camera.releaseCamera();
		camera.closeAudio();
	}

	public void log(String text) {
		System.out.println(text);
	}

	private String text(int index) {
		return localizer.getText(index);
	}

	// the commands in the current language, on the screens that stay
	private void createCommands() {
		captureCmd = new Command(text(TXT_CAPTURE), Command.OK, 1);
		menuCmd = new Command(text(TXT_MENU), Command.SCREEN, 2);
		exitCmd = new Command(text(TXT_EXIT), Command.EXIT, 3);
		backCmd = new Command(text(TXT_BACK), Command.BACK, 1);
		openCmd = new Command(text(TXT_OPEN), Command.OK, 0);
		deleteCmd = new Command(text(TXT_DELETE), Command.SCREEN, 2);
		rotateCmd = new Command(text(TXT_ROTATE), Command.SCREEN, 2);
		saveCmd = new Command(text(TXT_SAVE), Command.SCREEN, 3);
		// A new empty head starts each screen's command list before the commands in the current
		// language are added.
		camera.commands = new CameraState();
		camera.addCommand(captureCmd);
		camera.addCommand(menuCmd);
		camera.addCommand(exitCmd);
		editor.commands = new CameraState();
		editor.addCommand(backCmd);
		editor.addCommand(rotateCmd);
		editor.addCommand(saveCmd);
	}

	// on the host's event thread: a command sets the flag of the key it stands for
	public void commandAction(Command c, Displayable d) {
		try {
			if (d == canvas) {
				if (c == exitCmd) {
					destroyApp(false);
					notifyDestroyed();
				} else if (c == captureCmd || c == openCmd) {
					// Capture and Open both act like the FIRE key, so the current screen's own key
					// handler sets the matching flag.
					canvas.screen.keyPressed(canvas.getKeyCode(Canvas.FIRE));
				} else if (c == menuCmd) {
					canvas.screen.keyPressed(-25);
				} else if (c == backCmd) {
					// On the work screen, cancel makes showEditor drop the photo and go back to
					// origin.
					if (canvas.screen instanceof WorkWarpCanvas) {
						// stops the scaling under way
						loadState.cancel = true;
					}
					canvas.screen.keyReleased(-11);
				} else if (c == deleteCmd) {
					loadState.delete = true;
				} else if (c == rotateCmd) {
					loadState.rotate = true;
				} else if (c == saveCmd) {
					loadState.save = true;
				}
			} else if (c == backCmd) {
				// Back from the menu returns to the camera; back from the language list reopens
				// the menu.
				loadState.menuItem = (d == menu) ? CAMERA : MENU;
			} else {
				int i = ((List) d).getSelectedIndex();
				if (d != menu) {
					// Language list position i becomes LANGUAGE_FIRST + i; for example the third
					// language gives 12, and menuAction subtracts 10 again.
					loadState.menuItem = LANGUAGE_FIRST + i;
				} else if (i == menu.size() - 1) {
					loadState.menuItem = EXIT;
				} else {
					loadState.menuItem = Math.min(i, LANGUAGE);
				}
			}
		} catch (Throwable t) {
			log("cmd " + t);
		}
	}

	// the worker thread: switches the screens and does the slow work
	public void run() {
		canvas.setScreen(camera);
		// The loop ends once destroyApp sets quitting.
		while (!loadState.quitting) {
			try {
				step();
			} catch (Throwable t) {
				log("worker " + t);
				message(text(TXT_FAILED) + " " + t.getMessage());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
	}

	private void step() throws Throwable {
		ImageLoadState s = loadState;
		Screen screen = canvas.screen;
		// Either flag leads to a single repaint.
		if (s.repaintNeeded || s.redraw) {
			s.repaintNeeded = s.redraw = false;
			canvas.repaint();
		}
		// -1 means no pick. It is cleared before acting, so a pick made while menuAction runs is
		// kept for the next step.
		if (s.menuItem >= 0) {
			int item = s.menuItem;
			s.menuItem = -1;
			menuAction(item);
		} else if (screen == camera && s.dirty) {
			s.dirty = false;
			if (menuOpen) {
				showMenu();
			} else {
				capture();
			}
		} else if (screen != null && screen == browser) {
			browse();
		} else if (screen == editor) {
			edit();
		} else if (screen instanceof RotateCanvas) {
			// Back on the rotation screen returns to the editor without preparing anything again.
			// A chosen direction sets the rotation and finds the faces again through showEditor.
			if (s.reload) {
				s.reload = s.rebuild = false;
				canvas.setScreen(editor);
			} else if (s.rotateDir >= 0) {
				editor.rotation = s.rotateDir;
				s.rotateDir = -1;
				showEditor();
			}
		}
	}

	private void menuAction(int item) throws Throwable {
		if (item == CAMERA) {
			canvas.setScreen(camera);
		} else if (item == OPEN || item == SAVED) {
			openBrowser(item - OPEN);
		} else if (item == LANGUAGE) {
			List list = new List(text(TXT_LANGUAGE), List.IMPLICIT);
			// The list shows every second entry, starting at index 0.
			for (int i = 0; i < localizer.languages.size(); i += 2) {
				list.append((String) localizer.languages.elementAt(i), null);
			}
			list.addCommand(backCmd);
			list.setCommandListener(this);
			display.setCurrent(list);
		} else if (item == EXIT) {
			destroyApp(false);
			notifyDestroyed();
		} else if (item == MENU) {
			showMenu();
		} else {
			localizer.selectLanguage(item - LANGUAGE_FIRST);
			try {
				// Deleting the store first leaves exactly one record, the new code. The failure
				// when no store exists yet is ignored.
				RecordStore.deleteRecordStore("langCode");
			} catch (Throwable t) {}
			RecordStore rs = RecordStore.openRecordStore("langCode", true);
			byte[] code = localizer.languageCode.getBytes("UTF-8");
			rs.addRecord(code, 0, code.length);
			rs.closeRecordStore();
			// The commands are rebuilt so their labels are in the new language, and the menu is
			// rebuilt after them.
			createCommands();
			showMenu();
		}
	}

	public void showMenu() {
		// A null screen makes every screen test in step fail while the list is showing.
		canvas.setScreen(null);
		menu = new List(text(TXT_TITLE), List.IMPLICIT);
		menu.append(text(TXT_CAMERA), null);
		menu.append(text(TXT_OPEN_PHOTO), null);
		menu.append(text(TXT_SAVED), null);
		if (localizer.languages.size() > 3) {
			menu.append(text(TXT_LANGUAGE), null);
		}
		menu.append(text(TXT_EXIT), null);
		menu.addCommand(backCmd);
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	// a short message over the current screen
	private void message(String text) {
		Alert alert = new Alert(null, text, null, AlertType.INFO);
		alert.setTimeout(2500);
		// When the alert times out, the display returns to the screen that was shown before it.
		display.setCurrent(alert, display.getCurrent());
	}

	private void capture() throws Throwable {
		try {
			camera.takePicture();
		} catch (Throwable t) {
			log("capture " + t);
			message(text(TXT_NO_PICTURE));
			return;
		}
		// cameraImage is dropped after copying. A null defaultImageName makes loadImage(null)
		// reload from cameraData.
		sourceImage = copy(cameraImage);
		cameraImage = null;
		defaultImageName = null;
		// warpImage draws the plain input when warpIndex >= warpCount, so the editor opens on the
		// unwarped photo.
		editor.warpIndex = editor.engine.warpCount;
		editor.rotation = 0;
		origin = camera;
		showEditor();
	}

	private void openBrowser(int mode) throws Throwable {
		// If the new browser has no entries, browser stays null and the current screen stays, with
		// a message shown over it.
		browser = null;
		loadState.abort = false;
		PhotoBrowser b = new PhotoBrowser(canvas, mode);
		if (b.entries == null) {
			message(text(TXT_EMPTY));
			return;
		}
		b.addCommand(openCmd);
		b.addCommand(backCmd);
		// Mode 1 is SAVED - OPEN. Delete is offered only for saved photos kept in record stores.
		if (mode == 1 && !fileApi) {
			b.addCommand(deleteCmd);
		}
		browser = b;
		startLoader();
		canvas.setScreen(b);
	}

	private void startLoader() {
		ThumbsLoaderThread loader = new ThumbsLoaderThread(this, browser);
		browser.thumbsLoader = loader;
		loader.start();
		// Marking the browser dirty and refreshing it draws it at once.
		browser.dirty = true;
		browser.refresh();
	}

	private void browse() throws Throwable {
		ImageLoadState s = loadState;
		if (s.backPressed) {
			s.backPressed = false;
			browser = null;
			showMenu();
			s.abort = false;
		} else if (s.openOriginal || s.openEnhanced) {
			s.openOriginal = s.openEnhanced = false;
			if (browser.openSelected()) {
				// With the file API the name becomes a full path; otherwise it is the record store
				// name.
				defaultImageName = fileApi ? selectedPath + selectedName : selectedName;
				progressImage = null;
				// The opened entry's thumbnail is reused as the progress picture; if several
				// entries match, the last one wins.
				for (int i = 0; i < browser.slots.length; i++) {
					if (browser.slots[i] != null && browser.slots[i].name.equals(selectedName)) {
						progressImage = browser.slots[i].icon;
					}
				}
				origin = browser;
				try {
					PhotoBrowser.openFile(this);
				} catch (Throwable t) {
					// On failure the browser is shown again and the error is passed on to run,
					// which reports it.
					canvas.setScreen(browser);
					throw t;
				}
			}
		} else if (s.delete) {
			s.delete = false;
			browser.deleteSelected();
		} else if (s.keyEvent) {
			s.keyEvent = false;
			while (browser.pressedKeys.size() > 0) {
				int key = ((Integer) browser.pressedKeys.elementAt(0)).intValue();
				browser.pressedKeys.removeElementAt(0);
				browser.moveCursor(key);
			}
			browser.refresh();
		}
	}

	// the work screen while the faces are found and the photo is scaled, then the editor
	public void showEditor() throws Throwable {
		ImageLoadState s = loadState;
		// sourceImage is null after a back or a rotation, so it is read again from its source.
		if (sourceImage == null) {
			loadImage(defaultImageName);
		}
		// Clearing the flags first keeps an earlier back or reload from stopping this pass.
		s.cancel = s.reload = s.rebuild = false;
		WorkWarpCanvas work = new WorkWarpCanvas(canvas, sourceImage);
		work.addCommand(backCmd);
		work.maxProgress = 3;
		canvas.setScreen(work);
		work.setProgress(1);
		editor.prepareSource();
		work.setProgress(2);
		// reload can be set by another thread during prepareSource; the warp step is then skipped.
		if (!s.reload) {
			editor.prepareWarp();
		}
		// Either flag drops the photo and returns to the screen it came from.
		if (s.reload || s.cancel) {
			s.cancel = s.reload = s.rebuild = false;
			sourceImage = null;
			canvas.setScreen(origin);
			return;
		}
		work.setProgress(3);
		canvas.setScreen(editor);
	}

	private void edit() throws Throwable {
		ImageLoadState s = loadState;
		if (s.forward) {
			s.forward = false;
			editor.nextWarp();
		} else if (s.backward) {
			s.backward = false;
			editor.prevWarp();
		} else if (s.cancel) {
			s.cancel = false;
			// The scaled and displayed images are dropped to free memory.
			editor.scaledImage = editor.displayImage = null;
			sourceImage = null;
			canvas.setScreen(origin);
		} else if (s.rotate) {
			s.rotate = false;
			if (sourceImage == null) {
				loadImage(defaultImageName);
			}
			RotateCanvas rotate = new RotateCanvas(canvas, sourceImage);
			rotate.addCommand(backCmd);
			// -1 means no direction has been chosen yet.
			s.rotateDir = -1;
			s.reload = s.rebuild = false;
			canvas.setScreen(rotate);
		} else if (s.save) {
			s.save = false;
			save();
		}
	}

	// the warp on screen as a new JPEG: beside the photo, or in a new record store
	private void save() {
		String name = null;
		try {
			// For example "/e/DCIM/pic.jpg" gives base "pic" and folder "/e/DCIM/", and the first
			// free name of "pic-1.jpg", "pic-2.jpg", and so on is used. A camera shot starts from
			// "photo".
			String base = "photo";
			if (defaultImageName != null) {
				base = defaultImageName.substring(defaultImageName.lastIndexOf('/') + 1);
			}
			// Testing > 0 keeps a name that begins with a dot whole.
			if (base.lastIndexOf('.') > 0) {
				base = base.substring(0, base.lastIndexOf('.'));
			}
			if (fileApi) {
				String folder = defaultImageName == null ? getDefaultFolder()
						: defaultImageName.substring(0, defaultImageName.lastIndexOf('/') + 1);
				FileConnection fc = null;
				// Numbers are tried upward until the file does not exist; each existing one is
				// closed first.
				for (int n = 1; fc == null; n++) {
					name = base + "-" + n + ".jpg";
					fc = (FileConnection) Connector.open("file://" + folder + name);
					if (fc.exists()) {
						fc.close();
						fc = null;
					}
				}
				try {
					fc.create();
					OutputStream out = fc.openOutputStream();
					editor.exportWarp(out);
					out.close();
				} finally {
					fc.close();
				}
				lastFolder = folder;
			} else {
				// record store names have at most 32 characters
				base = base.substring(0, Math.min(base.length(), 20));
				String[] stores = RecordStore.listRecordStores();
				for (int n = 1; name == null; n++) {
					name = base + "-" + n + ".jpg";
					for (int i = 0; stores != null && i < stores.length; i++) {
						if (stores[i].equals(name)) {
							name = null;
							break;
						}
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				editor.exportScaled(out, 640, false);
				byte[] data = out.toByteArray();
				RecordStore rs = RecordStore.openRecordStore(name, true);
				// The JPEG is split across records; for example 70000 bytes become records of
				// 30000, 30000 and 10000. readRecord joins them in id order.
				for (int i = 0; i < data.length; i += RECORD_SIZE) {
					rs.addRecord(data, i, Math.min(RECORD_SIZE, data.length - i));
				}
				rs.closeRecordStore();
			}
			message(text(TXT_SAVED_AS) + " " + name);
		} catch (Throwable t) {
			log("save " + t);
			message(text(TXT_NOT_SAVED) + " " + t.getMessage());
		}
	}

	public void loadImage(byte[] data) {
		progressScreen.advance();
		// The copy is mutable, unlike an image decoded from bytes.
		sourceImage = copy(Image.createImage(data, 0, data.length));
	}

	// a mutable copy of the image: MicroEmulator decodes an image made from bytes again on each
	// getRGB, which the face finder, the scaler and the export call row by row
	private Image copy(Image image) {
		Image copy = Image.createImage(image.getWidth(), image.getHeight());
		copy.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		return copy;
	}

	// the photo again: a file (file API), a record store, or the camera shot (no name)
	public void loadImage(String name) throws Exception {
		if (name == null) {
			loadImage(cameraData);
		} else if (fileApi) {
			loadImage(readFile(name));
		} else {
			loadImage(readRecord(name));
		}
	}

	public void loadCameraImage(byte[] data) {
		cameraImage = Image.createImage(data, 0, data.length);
	}

	public String getDefaultFolder() {
		String folder = System.getProperty("fileconn.dir.photos");
		if (folder != null) {
			// without "file://"
			return folder.substring(7);
		}
		return "/" + FileSystemRegistry.listRoots().nextElement();
	}

	public byte[] readFile(String path) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
		try {
			return readStream(fc.openInputStream());
		} finally {
			fc.close();
		}
	}

	// all records of the record store, in order
	public byte[] readRecord(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Records are read from id 1 up to the next free id, the order in which save added
			// them.
			for (int id = 1; id < rs.getNextRecordID(); id++) {
				out.write(rs.getRecord(id));
			}
			return out.toByteArray();
		} finally {
			rs.closeRecordStore();
		}
	}

	public byte[] readResource(String name) throws Exception {
		return readStream(getClass().getResourceAsStream("/" + name));
	}

	private byte[] readStream(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at the end of the stream, so testing > 0 ends the loop.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// the JPEG thumbnail in the EXIF segment (APP1) of a JPEG, or null
	public Image extractThumbnail(byte[] data) {
		try {
			// Starts after the 2-byte start marker. Each segment is FF, a type byte and a
			// big-endian length that counts its own two bytes, so a length of 0x1000 at pos 2
			// gives end 2 + 2 + 4096 = 4100. The walk stops at the start-of-scan marker (DA).
			int pos = 2;
			while (pos + 10 < data.length && (data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xFF) != 0xDA) {
				int end = pos + 2 + (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF));
				if ((data[pos + 1] & 0xFF) == 0xE1 && new String(data, pos + 4, 4).equals("Exif")) {
					// Searching begins after the 6-byte EXIF header. The first FF D8 start marker
					// inside the segment begins the embedded JPEG, which runs to the segment's
					// end.
					for (int i = pos + 10; i + 1 < end; i++) {
						if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
							return Image.createImage(data, i, end - i);
						}
					}
					return null;
				}
				pos = end;
			}
		} catch (Throwable t) {
			log("exifThumb " + t);
		}
		return null;
	}

	public void freeCache() {
		imageData = null;
		progressImage = null;
		// Asks the virtual machine to reclaim the two buffers dropped above.
		System.gc();
	}
}
