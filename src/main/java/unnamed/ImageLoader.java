package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
	 public static Image createImage(byte[] data, int offset, int length) {
	    Image image = Image.createImage(data, offset, length);
	    preloadImage(image);
	    return image;
	 }

	 // Draws the image once onto a 1x1 image so it is fully decoded
	 private static void preloadImage(Image image) {
	    Image source = image;
	    image = Image.createImage(1, 1);
	    Graphics g = image.getGraphics();
	    g.drawImage(source, 0, 0, 20);
    }
}
