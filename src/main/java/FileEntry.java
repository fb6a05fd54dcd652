import javax.microedition.lcdui.Image;

// one entry of the photo browser: a root, folder, image file or record store
public final class FileEntry {
	public String name;
	public String path;
	public Image icon;
	public boolean needsThumb;
}
