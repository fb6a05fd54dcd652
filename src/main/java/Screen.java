/*
 * Base class for screens shown on a MainCanvas: subclasses implement paint and may override the
 * empty input and lifecycle hooks. Each screen keeps its commands in a CameraState linked list and
 * passes changes on to the canvas only while it is the canvas's active screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public MainCanvas canvas;
	public CameraState commands;

	public void hide() {}

	public abstract void paint(Graphics g);

	public void keyPressed(int keyCode) {}

	public void keyReleased(int keyCode) {}

	public void show() {}

	public void sizeChanged(int w, int h) {}

	/**
	 * The head node in commands must exist and is never compared, so it works as a placeholder;
	 * adding a command already in the list does nothing.
	 */
	public void addCommand(Command cmd) {
		if (cmd != null) {
			CameraState last = commands;
			while (last.next != null) {
				last = last.next;
				if (last.command == cmd) {
					return;
				}
			}
			last.next = new CameraState();
			last.next.command = cmd;
			if (canvas.screen == this) {
				canvas.addCommand(cmd);
			}
		}
	}

	public void removeCommand(Command cmd) {
		// The canvas is told to drop cmd even when the list does not hold it.
		if (canvas.screen == this) {
			canvas.removeCommand(cmd);
		}
		CameraState prev = commands;
		while (prev.next != null) {
			if (prev.next.command == cmd) {
				prev.next = prev.next.next;
				return;
			}
			prev = prev.next;
		}
	}
}
