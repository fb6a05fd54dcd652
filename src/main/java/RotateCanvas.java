import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotateCanvas extends Screen {
    private FaceWarpJava host;
    private Image sourceImage;
    private Image warpedImage;

    public RotateCanvas(MainCanvas main, Image sourceImage) {
        canvas = main;
        commands = new CameraState();
        host = canvas.app;
        this.sourceImage = sourceImage;
        warpedImage = null;
        rebuildWarpImage();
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
            int warpHalfW = warpedImage.getWidth() / 2;
            int warpHalfH = warpedImage.getHeight() / 2;
            int hGap = Math.max(warpHalfW, digitW * 4);
            int vGap = Math.max(warpHalfW, digitW * 2 + fontH);

            graphics.drawRegion(warpedImage, 0, 0, warpedImage.getWidth(), warpedImage
                    .getHeight(), 0, cx - warpHalfW, cy - vGap - warpedImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(44), cx, cy
                    - vGap + fontH, Graphics.BOTTOM | Graphics.HCENTER);

            graphics.drawRegion(warpedImage, 0, 0, warpedImage.getWidth(), warpedImage
                    .getHeight(), 5, cx + hGap, cy - warpHalfW, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(45), cx
                    + hGap - digitW * 2, cy + fontH / 2, Graphics.BOTTOM | Graphics.LEFT);

            graphics.drawRegion(warpedImage, 0, 0, warpedImage.getWidth(), warpedImage
                    .getHeight(), 3, cx - warpHalfW, cy + vGap, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(46), cx, cy
                    + vGap - fontH, Graphics.TOP | Graphics.HCENTER);

            graphics.drawRegion(warpedImage, 0, 0, warpedImage.getWidth(), warpedImage
                    .getHeight(), 6, cx - hGap - warpedImage.getHeight(), cy - warpHalfW,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(host.localizer.getText(47), cx
                    - hGap + digitW * 2, cy + fontH / 2, Graphics.BOTTOM | Graphics.RIGHT);
        } catch(Throwable t) {
            host.log("rotCanv paint " + t);
        }
    }

    // Direction codes: 0 = up, 1 = left, 2 = right, 3 = down
    public void keyPressed(int keyCode) {
        try {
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
        rebuildWarpImage();
        canvas.repaint();
    }

    private void rebuildWarpImage() {
        try {
            int sensitivity = Math.min(canvas.getWidth(), canvas.getHeight()) / 3;
            int distance = Math.max(sourceImage.getWidth(), sourceImage.getHeight());
            warpedImage = null;
            // scale factor in 9-bit fixed point
            warpedImage = ImageScaler.scaleImage(sourceImage, 0,
                    (distance << 9) / sensitivity,
                    9, host.loadState);
        } catch (Throwable t) {}
    }
}
