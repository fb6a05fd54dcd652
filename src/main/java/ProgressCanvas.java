/*
 * Shows a full-screen progress view: showProgress stores a caption, an optional image and a step
 * count, sets an empty command list and switches the canvas here, and each advance lights one more
 * bar while this screen is showing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the progress screen: a text, an image and a bar of steps
public final class ProgressCanvas extends Screen {
	private String text;
	private Image image;
	private int steps, step;

	public ProgressCanvas(MainCanvas canvas) {
		this.canvas = canvas;
		commands = new CameraState();
	}

	public void showProgress(String text, Image image, int steps) {
		this.text = text;
		this.image = image;
		this.steps = steps;
		step = 1;
		canvas.setScreen(this);
	}

	// one more step done, when the screen is up
	public void advance() {
		if (canvas.screen == this) {
			step++;
			canvas.repaint();
		}
	}

	public void paint(Graphics g) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		g.setColor(255, 255, 255);
		g.setFont(canvas.app.font);
		g.drawString(text, w / 2, h / 4, Graphics.BOTTOM | Graphics.HCENTER);
		if (image != null) {
			g.drawImage(image, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		int left = w / 15;
		// With w=240 and 4 steps, left=16 and cell=52, so bars start at 16, 68, 120 and 172, each
		// 50 wide with a 2-pixel gap.
		int cell = (w - 2 * left) / steps;
		for (int i = 0; i < steps; i++) {
			if (i < step) {
				g.setColor(228, 86, 10);
			} else {
				g.setColor(48, 48, 48);
			}
			g.fillRect(left + i * cell, h * 3 / 4, cell - 2, h / 15);
		}
	}
}
