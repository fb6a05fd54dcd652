/*
 * Draws a progress screen: a preview of the source image, scaled and turned by the editor's
 * rotation, sits below a localized title, with a horizontal progress bar between them. Callers set
 * maxProgress and report steps through setProgress, which repaints only the bar's rectangle. The
 * layout fields come from updateAnchors, which reads the screen size and the preview height, so
 * the preview has to exist before they are set. Releasing key code -11 sets the shared loadState's
 * reload, rebuild and redraw flags.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorkWarpCanvas extends Screen {
    private Font fontSmall;
    private Font fontMedium;
    private Font fontLarge;
    private Image previewImage;
    private int centerX;
    private int centerY;
    private int topY;
    /**
     * True while paint runs, so setProgress does not queue a repaint from inside a frame.
     */
    private boolean painting;

    /**
     * progress out of maxProgress fills the bar, which spans barLeft to barRight across and
     * barHeight pixels down from barTop, all set by updateAnchors.
     */
    public int maxProgress;
    public int progress;
    public int barLeft;
    public int barRight;
    public int barTop;
    public int barHeight;

    public WorkWarpCanvas(MainCanvas main, Image sourceImage) {
        int sourceW;
        int sourceH;

        canvas = main;
        commands = new CameraState();
        maxProgress = 1;
        progress = 0;
        topY = centerY = centerX = 0;

        try {
            // Each font falls back to the default font if the device rejects that face, style and
            // size.
            fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } catch (IllegalArgumentException ex) {
            fontSmall = Font.getDefaultFont();
        }

        try {
            fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } catch (IllegalArgumentException ex) {
            fontMedium = Font.getDefaultFont();
        }

        try {
            fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } catch (IllegalArgumentException ex) {
            fontLarge = Font.getDefaultFont();
        }

        previewImage = null;
        try {
            // rotations 1 and 2 swap width and height
            if ((canvas.app.editor.rotation == 1)
                    || (canvas.app.editor.rotation == 2)) {
                sourceW = sourceImage.getHeight();
                sourceH = sourceImage.getWidth();
            } else {
                sourceW = sourceImage.getWidth();
                sourceH = sourceImage.getHeight();
            }

            // Each target is a shrink ratio in 9-bit fixed point: source width against three
            // quarters of the screen width, and source height against half the screen height. With
            // a 640x480 source, rotation 0 and a 240x320 screen, targetW is (640 << 9) * 4 / 720 =
            // 1820 (about 3.55) and targetH is (480 << 9) * 2 / 320 = 1536 (3.0); the larger,
            // 1820, is passed, so width is the limiting side here.
            int targetW = ((sourceW << 9) * 4) / (canvas.getWidth() * 3);
            int targetH = ((sourceH << 9) * 2) / canvas.getHeight();
            previewImage = ImageScaler.scaleImage(sourceImage, canvas.app.editor.rotation,
                    Math.max(targetW, targetH), 9,
                    canvas.app.loadState);
        } catch(Throwable t) {
            // With no preview, paint falls back to a plain black background and updateAnchors to a
            // preview height of a third of the screen.
            previewImage = null;
            canvas.app.log("workWarpCanv constructor " + t);
        }

        // Has to run after the preview is built, since the title and bar positions depend on its
        // height.
        updateAnchors();
    }

    public void paint(Graphics graphics) {
        try {
            painting = true;
            int screenW = canvas.getWidth();
            int screenH = canvas.getHeight();

            graphics.setColor(0, 0, 0);
            // With a preview, only the areas around the bar and the image are cleared; both of
            // those rectangles are painted over afterwards.
            if (previewImage == null) {
                graphics.fillRect(0, 0, screenW, screenH);
            } else {
                int drawX = centerX - previewImage.getWidth() / 2;
                int drawY = centerY - previewImage.getHeight() / 2;

                // Kept in its own try so a failing fill does not stop the image from being drawn.
                try {
                    graphics.fillRect(0, 0, screenW, barTop);
                    graphics.fillRect(0, barTop, barLeft, barHeight);
                    graphics.fillRect(barRight, barTop, screenW - barRight, barHeight);
                    graphics.fillRect(0, barTop + barHeight, screenW, drawY - barTop - barHeight);
                    graphics.fillRect(0, drawY, drawX, previewImage.getHeight());
                    graphics.fillRect(drawX + previewImage.getWidth(), drawY, screenW - drawX
                            - previewImage.getWidth(), previewImage.getHeight());
                    graphics.fillRect(0, drawY + previewImage.getHeight(), screenW, screenH
                            - drawY - previewImage.getHeight());
                } catch (Throwable t) {}
                graphics.drawImage(previewImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(255, 255, 255);
            String warpText = canvas.app.localizer
                    .getText(11);
            // Picks the largest of the three fonts whose rendering of the title fits the screen
            // width; the small font is used even when it does not fit.
            if (fontLarge.stringWidth(warpText) <= screenW) {
                graphics.setFont(fontLarge);
            } else if (fontMedium.stringWidth(warpText) <= screenW) {
                graphics.setFont(fontMedium);
            } else {
                graphics.setFont(fontSmall);
            }
            graphics.drawString(warpText, centerX, topY, Graphics.BOTTOM | Graphics.HCENTER);

            // Example: a 240-pixel-wide screen gives barLeft 16 and barRight 223; with progress 1
            // of maxProgress 3 the filled part ends at 16 + 207 * 1 / 3 = 85, so orange covers 16
            // to 85 and dark grey 85 to 223. With the initial 0 of 1 the whole bar is grey.
            if ((maxProgress > 0) && (progress >= 0)) {
                int progressRight = barLeft + (((barRight - barLeft) * progress) / maxProgress);
                if (progressRight > barLeft) {
                    graphics.setColor(228, 86, 10);
                    graphics.fillRect(barLeft, barTop, progressRight - barLeft, barHeight);
                }
                if (progressRight < barRight) {
                    graphics.setColor(48, 48, 48);
                    graphics.fillRect(progressRight, barTop, barRight - progressRight, barHeight);
                }
            } else {
                // A non-positive maxProgress or a negative progress hides the bar by painting its
                // area black.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(barLeft, barTop, barRight - barLeft, barHeight);
            }
            painting = false;
        } catch (Throwable t) {
            canvas.app.log("workWarpCanv paint " + t);
        }
    }

    public void show() {
    }

    public void hide() {
    }

    public void sizeChanged(int width, int height) {
        updateAnchors();
        canvas.repaint();
    }

    /**
     * Only the bar rectangle is repainted, since nothing else depends on progress; while paint is
     * running no request is made.
     */
    public void setProgress(int progressValue) {
        progress = progressValue;
        if (!painting) {
            canvas.repaint(barLeft, barTop, barRight - barLeft, barHeight);
        }
    }

    public void keyReleased(int keyCode) {
        // Unlike RotateCanvas, redraw is set only for this key.
        try {
            // device-specific key code that requests a rebuild
            if (keyCode == -11) {
                canvas.app.loadState.reload    = true;
                canvas.app.loadState.rebuild   = true;
                canvas.app.loadState.redraw    = true;
            }
        } catch(Throwable t) {}
    }

    private void updateAnchors() {
        try {
            int screenW = canvas.getWidth();
            int screenH = canvas.getHeight();

            centerX = screenW / 2;
            // Layout is anchored on a centre two thirds down the screen; the bar is inset by a
            // fifteenth of the width on each side, and barRight is the last pixel column inside
            // it.
            centerY = canvas.getHeight() * 2 / 3;
            barLeft = screenW / 15;
            barRight = screenW - 1 - barLeft;
            barHeight = screenH / 15;
            int previewH = (previewImage == null) ? (screenH / 3) : previewImage.getHeight();
            // topY, the title's bottom edge, sits three quarters of a preview height above the
            // centre but never higher than an eighth of the screen; barTop centres the bar in the
            // gap between topY and the preview's top edge, at least one pixel below topY. Example:
            // a 240x320 screen with a 180-pixel preview gives centerY 213, topY max(40, 78) = 78,
            // barHeight 21 and barTop 78 + (213 - 90 - 78 - 21) / 2 = 90, so the bar ends at 111,
            // above the preview top at 123.
            topY = Math.max(screenH / 8, centerY - (previewH * 3) / 4);
            barTop = Math.max(topY + 1, topY + ((centerY - (previewH / 2) - topY - barHeight) / 2));
        } catch (Throwable t) {
            canvas.app.log("workWarpCanv updAnch " + t);
        }
    }
}
