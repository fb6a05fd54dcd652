/*
 * Hosts one replaceable Screen and forwards each paint, key and size event to it, swallowing any
 * exception it throws. setScreen hides the old screen and removes its commands, shows the new one,
 * then adds its commands. The command with the lowest priority value is handled first. setScreen
 * blocks until a paint has covered nearly the whole canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
	public FaceWarpJava app;
	public Screen screen;
	public boolean painted;

	public MainCanvas(FaceWarpJava app) {
		this.app = app;
		screen = null;
		painted = false;
		setFullScreenMode(false);
	}

	public void paint(Graphics g) {
		// A paint only counts as complete when its clip is more than 50 pixels short of the canvas
		// size in neither direction, so small partial repaints never release the wait in
		// setScreen.
		if ((g.getClipHeight() > getHeight() - 50) && (g.getClipWidth() > getWidth() - 50)) {
			painted = true;
		}
		try {
			screen.paint(g);
		} catch (Throwable t) {}
	}

	public void keyPressed(int keyCode) {
		try {
			screen.keyPressed(keyCode);
		} catch (Throwable t) {}
	}

	public void keyReleased(int keyCode) {
		try {
			screen.keyReleased(keyCode);
		} catch (Throwable t) {}
	}

	public void hideNotify() {}

	public void showNotify() {}

	public void sizeChanged(int w, int h) {
		try {
			screen.sizeChanged(w, h);
		} catch (Throwable t) {}
	}

	/**
	 * Despite the name, removes every command in the screen's list. The non-primary ones go first,
	 * then the one with the lowest priority value.
	 */
	public void keepPrimaryCommand() {
		if (screen != null) {
			try {
				Command primary = null;
				int bestPriority = 2000000000;
				CameraState l = screen.commands;
				// The list starts with a head node whose command is never read; real entries begin
				// at head.next.
				while (l.next != null) {
					l = l.next;
					final int p = ((Command) l.command).getPriority();
					if (p < bestPriority) {
						bestPriority = p;
						primary = (Command) l.command;
					}
				}
				l = screen.commands;
				while (l.next != null) {
					l = l.next;
					if (l.command != primary) {
						removeCommand((Command) l.command);
					}
				}
				removeCommand(primary);
			} catch (Throwable te) {}
		}
	}

	/**
	 * Must be called with the new screen's commands already linked into its list. Passing the
	 * current screen again skips hide and command removal but still re-adds its commands and
	 * repaints.
	 */
	public void setScreen(Screen newScreen) {
		if (screen != null && newScreen != screen) {
			try {
				screen.hide();
				keepPrimaryCommand();
			} catch (Throwable te) {}
		}
		screen = newScreen;
		if (screen != null) {
			app.display.setCurrent(this);
			screen.show();
			painted = false;
			repaint();
			try {
				Command primary = null;
				int bestPriority = 2000000000;
				CameraState l = newScreen.commands;
				while (l.next != null) {
					l = l.next;
					int pri = ((Command) l.command).getPriority();
					if (pri < bestPriority) {
						bestPriority = pri;
						primary = (Command) l.command;
					}
				}
				// The lowest-priority-value command is added first, then all others in list order.
				addCommand(primary);
				l = newScreen.commands;
				while (l.next != null) {
					l = l.next;
					if (l.command != primary) {
						addCommand((Command) l.command);
					}
				}
			} catch (Throwable t) {}
			// Busy-waits, repainting every 20 ms, until paint reports near-full coverage; returns
			// only after that.
			while (!painted) {
				repaint();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {}
			}
		}
	}
}
