package de.bravania.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MimeTypeIconsTest {

	private static final String DIRECTORY = "/icons/16x16/mimetypes/";

	/**
	 * The program ships only application-pdf.png and unknown.png, so the fallback icons are put in
	 * a temporary folder that a fresh class loader sees behind the program's classes.
	 */
	@Test
	void resolvesExactNamedAndGenericIconsElseUnknown(@TempDir Path icons) throws Exception {
		Path directory = Files.createDirectories(icons.resolve(DIRECTORY.substring(1)));
		Files.createFile(directory.resolve("x-office-spreadsheet.png"));
		Files.createFile(directory.resolve("image-x-generic.png"));
		URL classes = MimeTypeIcons.class.getProtectionDomain().getCodeSource().getLocation();
		try (var loader = new URLClassLoader(new URL[] { classes, icons.toUri().toURL() }, null)) {
			Method resourcePath = loader.loadClass(MimeTypeIcons.class.getName()).getMethod("resourcePath", String.class);

			assertEquals(DIRECTORY + "application-pdf.png", resourcePath.invoke(null, " Application/PDF; charset=utf-8"));
			assertEquals(DIRECTORY + "x-office-spreadsheet.png",
					resourcePath.invoke(null, MimeTypeIcons.mimeTypeForExtension("XLSX")));
			assertEquals(DIRECTORY + "image-x-generic.png", resourcePath.invoke(null, "image/webp"));
			// A named fallback without an icon, and a type without a slash, end at unknown.png.
			assertEquals(DIRECTORY + "unknown.png", resourcePath.invoke(null, "application/gzip"));
			assertEquals(DIRECTORY + "unknown.png", resourcePath.invoke(null, "directory"));
		}
	}
}
