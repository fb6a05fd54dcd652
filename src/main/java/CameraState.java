// one link of a screen's list of soft-key commands; the first link holds none
public final class CameraState {
	public CameraState next;
	public Object command;
}
