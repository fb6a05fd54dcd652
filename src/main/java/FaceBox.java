// a rectangle around a face or a facial feature, in pixels
public final class FaceBox {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public WarpParams tag;
}
