/**
 * Mutable record of public fields with no behavior: integer position, angle, size and stretch
 * values, a landmark array and two FaceBox references.
 */
public final class WarpParams {
    public int angle;
    public int x;
    public int y;
    public int landmarks[];
    public FaceBox eyeL;
    public FaceBox eyeR;
    public int eyespan;
    public int posX;
    public int posY;
    public int noseHeight;
    public int mouthHeight;
    public int mouthWidth;
    public int chinHeight;
    public int stretchHoriz;
    public int stretchVert;
    public int stretchDiag;
    public int noseWidth;
}
