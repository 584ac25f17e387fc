/*
 * Produces PNG stamp images. getStamp loads a template image from imagePath, draws the formatted
 * date and a serial number horizontally centered on it, and returns the encoded PNG bytes.
 * getPixelStamp returns the raw bytes of a second configured image unchanged. The shared
 * FastDateFormat is thread-safe, so one instance serves concurrent calls.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.service.StampProducer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TimeStampProducer implements StampProducer {
	
	@Value("${stamp.image.path}")
	private String imagePath;
	
	@Value("${stamp.image.pixel.path}")
	private String pixelImagePath;
	
	/**
	 * Day/month/year, a dash, then 24-hour time with seconds.
	 */
	static final FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy - HH:mm:ss");
	final static Logger logger = LoggerFactory.getLogger(TimeStampProducer.class);
	
	@Override
	public byte[] getPixelStamp() throws IOException {
		
		// The file is read from disk on every call; nothing is cached.
		try (InputStream inputStream = new FileInputStream(new File(pixelImagePath))) {
		
			return IOUtils.toByteArray(inputStream);
		}
	}
	
	@Override
	public byte[] getStamp(Date datetime, String serialnumber) throws IOException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedImage image = null;

		try {

			// The template is reloaded on each call, so drawing never changes an image shared
			// between calls.
			image = ImageIO.read(new File(imagePath));
			Graphics2D graphics = image.createGraphics();

			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

			// Date in bold blue on baseline y=45, serial in white on y=76; writeOntoImage centers
			// each line horizontally.
			writeOntoImage(image, graphics, dateFormat.format(datetime),
					new Font("Arial", Font.BOLD, 13), new Color(0, 96, 161), 45);
			writeOntoImage(image, graphics, serialnumber, new Font("Arial Black", Font.PLAIN, 14),
					Color.WHITE, 76);
			
			graphics.dispose();

			ImageIO.write(image, "png", baos);
			baos.flush();

			return baos.toByteArray();

		} finally {
			
			baos.close();
		}
	}
	
	// draws the text horizontally centered on the image at the given baseline
	private void writeOntoImage(BufferedImage image, Graphics2D graphics, String string, Font font, Color fontColor, int ystart){
		
		AttributedString as = new AttributedString(string);
		as.addAttribute(TextAttribute.FONT, font);
		as.addAttribute(TextAttribute.FOREGROUND, fontColor);
		
		// Metrics come from the same font placed in the attributed string, so the measured width
		// matches the drawn text.
		FontMetrics metrics = graphics.getFontMetrics(font);

		// For a 300-pixel-wide image and text 120 pixels wide, xstart = (300 - 120) / 2 = 90; text
		// wider than the image gives a negative start and is clipped on both sides.
		int xstart = (image.getWidth() - metrics.stringWidth(string))/2;
		
		graphics.drawString(as.getIterator(), xstart, ystart );

	}
}
