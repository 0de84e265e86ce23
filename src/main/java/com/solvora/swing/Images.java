/*
 * Loads images from the classpath and caches them by resource name, with a second cache of icons
 * built from those images. getIcon and setWindowIcons both go through getImage, so a resource is
 * read only once after it loads. A missing or unreadable resource yields null and is tried again
 * on the next request.
 */
package com.solvora.swing;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Images is a very simple class for loading, caching, and providing shared images (and associated
 * icons).
 */
public class Images {
	private static final Map<String,BufferedImage> images = new HashMap<String,BufferedImage>();
	private static final Map<String,ImageIcon> icons = new HashMap<String,ImageIcon>();

	public static BufferedImage getImage(final String name) {
		BufferedImage result = images.get(name);
		if (result == null) {
			// Names resolve as Class.getResourceAsStream does: a leading slash starts at the
			// classpath root; other names are relative to this class's package.
			InputStream stream = Images.class.getResourceAsStream(name);
			if (stream != null) {
				try {
					result = ImageIO.read(stream);
					images.put(name, result);
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					try {
						stream.close();
					} catch (IOException ex) {
						// Ah, whatever, let it go.
					}
				}
			} else {
				System.err.println("Missing image: " + name);
			}
		}
		return result;
	}

	public static Icon getIcon(final String name) {
		ImageIcon result = icons.get(name);
		if (result == null) {
			BufferedImage image = getImage(name);
			if (image != null) {
				result = new ImageIcon(image);
				icons.put(name, result);
			}
		}
		return result;
	}

	public static boolean setWindowIcons(Window window, String... availableNames) {
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		for (String name : availableNames) {
			BufferedImage image = getImage(name);
			if (image != null) {
				images.add(image);
			}
		}
		// Missing images are skipped; if none load, the window's icons stay unchanged and false is
		// returned.
		if (images.isEmpty()) {
			return false;
		}
		window.setIconImages(images);
		return true;
	}
}
