// flags that the screens and commands set and the worker thread of FaceWarpJava acts on
public final class ImageLoadState {
	// application
	public boolean paused, quitting;
	// camera screen
	public boolean dirty, repaintNeeded;
	// photo browser and its thumbnail loader
	public boolean keyEvent, openOriginal, openEnhanced, backPressed, abort, stopRequested, delete;
	// editor, work screen and rotation
	public boolean cancel, forward, backward, redraw, rebuild, reload, rotate, save;
	public int rotateDir = -1;
	// item picked in the menu or the language list
	public int menuItem = -1;
}
