package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedDraw {
    // Returns [x, y, w, h] — the intersection of two rectangles
    // Used by drawImageClipped to clip an image against the clip rect.
    private static int[] intersectRect(int clipX, int clipY, int clipW, int clipH, int imgX, int imgY, int imgW, int imgH) {
        int x1 = clipX > imgX ? clipX : imgX;
        int x2 = clipX + clipW < imgX + imgW ? clipX + clipW : imgX + imgW;
        int y1 = clipY > imgY ? clipY : imgY;
        int y2 = clipY + clipH < imgY + imgH ? clipY + clipH : imgY + imgH;
        return new int[]{x1, y1, x2 - x1, y2 - y1};
    }

    // Draws an image at (x, y). When the clip is 2 pixels or less wide or high,
    // only the part of the image inside the clip is drawn with drawRegion.
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int alignment) {
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clipW > 2 && clipH > 2) {
            g.drawImage(img, x, y, alignment);
        } else {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            // The anchor is turned into a top-left corner because drawRegion below uses TOP|LEFT.
            // A 20-wide image with HCENTER at x 50 starts at 40.
            x -= (alignment & Graphics.HCENTER) != 0 ? img.getWidth() >> 1 : (alignment & Graphics.RIGHT) != 0 ? img.getWidth() : 0;
            y -= (alignment & Graphics.VCENTER) != 0 ? img.getHeight() >> 1 : (alignment & Graphics.BOTTOM) != 0 ? img.getHeight() : 0;
            int[] rect = intersectRect(clipX, clipY, clipW, clipH, x, y, img.getWidth(), img.getHeight());
            if (rect[2] > 0 && rect[3] > 0) {
                // The clip is widened by one pixel only for this draw and restored right after.
                g.setClip(clipX, clipY, clipW + 1, clipH + 1);
                // The source offset is the overlap's position relative to the image's top-left.
                g.drawRegion(img, rect[0] - x, rect[1] - y, rect[2], rect[3], 0, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }
}
