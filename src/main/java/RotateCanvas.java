/*
 * Shows a rotation picker: a scaled copy of the source image is drawn four times around the screen
 * centre, unrotated above and turned 90, 180 and 270 degrees on the right, bottom and left, each
 * with a localized label. A key press stores the chosen direction in the shared host.loadState and
 * sets its redraw flag. Releasing key code -11 also sets its rebuild and reload flags. The preview
 * is built in the constructor and rebuilt on each size change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RotateCanvas extends Screen {
    private FaceWarpJava host;
    private Image sourceImage;
    private Image previewImage;

    /**
     * Needs main.app already set, since host is read from it and rebuildPreview passes
     * host.loadState; the preview is made here so paint has an image from the first frame.
     */
    public RotateCanvas(MainCanvas main, Image sourceImage) {
        canvas = main;
        commands = new CameraState();
        host = canvas.app;
        this.sourceImage = sourceImage;
        previewImage = null;
        rebuildPreview();
    }

    public void paint(Graphics graphics) {
        try {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            graphics.setColor(255, 255, 255);
            graphics.setFont(host.font);
            int cx = canvas.getWidth() / 2;
            int cy = canvas.getHeight() / 2;
            int digitW = host.font.charWidth('8');
            int fontH = host.font.getHeight();
            int previewHalfW = previewImage.getWidth() / 2;
            int previewHalfH = previewImage.getHeight() / 2;
            // hGap and vGap are how far the side and the top and bottom copies sit from the
            // centre: at least half the preview width, and widened to four digit widths for the
            // sides or two digit widths plus one line for top and bottom so the labels fit.
            int hGap = Math.max(previewHalfW, digitW * 4);
            int vGap = Math.max(previewHalfW, digitW * 2 + fontH);

            // The top copy's bottom edge lands vGap above the centre, and its label is
            // bottom-anchored one line lower, just under that edge.
            graphics.drawRegion(previewImage, 0, 0, previewImage.getWidth(), previewImage
                    .getHeight(), Sprite.TRANS_NONE, cx - previewHalfW, cy - vGap - previewImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(44), cx, cy
                    - vGap + fontH, Graphics.BOTTOM | Graphics.HCENTER);

            // A quarter-turned copy is previewImage.getHeight() wide and getWidth() tall, so
            // offsetting y by previewHalfW centres it vertically on cy; its label starts two digit
            // widths left of its left edge.
            graphics.drawRegion(previewImage, 0, 0, previewImage.getWidth(), previewImage
                    .getHeight(), Sprite.TRANS_ROT90, cx + hGap, cy - previewHalfW, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(45), cx
                    + hGap - digitW * 2, cy + fontH / 2, Graphics.BOTTOM | Graphics.LEFT);

            graphics.drawRegion(previewImage, 0, 0, previewImage.getWidth(), previewImage
                    .getHeight(), Sprite.TRANS_ROT180, cx - previewHalfW, cy + vGap, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(46), cx, cy
                    + vGap - fontH, Graphics.TOP | Graphics.HCENTER);

            // The left copy's right edge lands at cx - hGap, and its right-anchored label ends two
            // digit widths past that edge, mirroring the right side.
            graphics.drawRegion(previewImage, 0, 0, previewImage.getWidth(), previewImage
                    .getHeight(), Sprite.TRANS_ROT270, cx - hGap - previewImage.getHeight(), cy - previewHalfW,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(47), cx
                    - hGap + digitW * 2, cy + fontH / 2, Graphics.BOTTOM | Graphics.RIGHT);
        } catch(Throwable t) {
            // Any failure, including a null previewImage after a failed rebuild, ends the frame
            // here with only the black background drawn.
            host.log("rotCanv paint " + t);
        }
    }

    // Direction codes: 0 = up, 1 = left, 2 = right, 3 = down
    public void keyPressed(int keyCode) {
        try {
            // Number keys are tested before game actions; every key, mapped or not, still sets
            // redraw below.
            if (keyCode == canvas.KEY_NUM2) {
                host.loadState.rotateDir = 0;
            } else if (keyCode == canvas.KEY_NUM6) {
                host.loadState.rotateDir = 2;
            } else if (keyCode == canvas.KEY_NUM8) {
                host.loadState.rotateDir = 3;
            } else if (keyCode == canvas.KEY_NUM4) {
                host.loadState.rotateDir = 1;
            } else if (canvas.getGameAction(keyCode) == canvas.UP) {
                host.loadState.rotateDir = 0;
            } else if (canvas.getGameAction(keyCode) == canvas.RIGHT) {
                host.loadState.rotateDir = 2;
            } else if (canvas.getGameAction(keyCode) == canvas.DOWN) {
                host.loadState.rotateDir = 3;
            } else if (canvas.getGameAction(keyCode) == canvas.LEFT) {
                host.loadState.rotateDir = 1;
            }
            host.loadState.redraw = true;
        } catch (Throwable t) {}
    }

    public void keyReleased(int keyCode) {
        try {
            // device-specific key code that requests a rebuild
            if (keyCode == -11) {
                host.loadState.rebuild = true;
                host.loadState.reload = true;
            }
            host.loadState.redraw = true;
        } catch(Throwable t) {}
    }

    public void sizeChanged(int width, int height) {
        rebuildPreview();
        canvas.repaint();
    }

    private void rebuildPreview() {
        try {
            // Example: a 240x320 screen gives previewSize 80; a 640x480 source gives longEdge 640
            // and a factor of (640 << 9) / 80 = 4096, which is 8.0 with 9 fraction bits, the ratio
            // of the long edge to previewSize. A screen under 3 pixels on a side makes previewSize
            // 0 and the division throws.
            int previewSize = Math.min(canvas.getWidth(), canvas.getHeight()) / 3;
            int longEdge = Math.max(sourceImage.getWidth(), sourceImage.getHeight());
            // Clearing first means a failed rebuild leaves previewImage null rather than a preview
            // sized for the old screen.
            previewImage = null;
            // scale factor in 9-bit fixed point
            previewImage = ImageScaler.scaleImage(sourceImage, 0,
                    (longEdge << 9) / previewSize,
                    9, host.loadState);
        } catch (Throwable t) {}
    }
}
