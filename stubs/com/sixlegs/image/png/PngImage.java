// Stand-in for the Sixlegs PNG decoder 1.x (com.sixlegs.image.png.PngImage), which no
// registry serves. Only what ImageUpdater calls: new PngImage(InputStream) as an
// ImageProducer. The decoding is handed on to javax.imageio.ImageIO.
package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class PngImage extends MemoryImageSource  {

	public PngImage(InputStream in) throws IOException  {
		this(decode(in));
	}

	private PngImage(BufferedImage image)  {
		super(image.getWidth(), image.getHeight(),
			image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()),
			0, image.getWidth());
	}

	private static BufferedImage decode(InputStream in) throws IOException  {
		BufferedImage image = ImageIO.read(in);
		if (image == null)
			throw new IOException("Not a readable image");
		return image;
	}
}
