/*
 * Tests DocLoader over temporary files. The tests cover the layout of main's output and how
 * loadfile chooses between Tika parsing and plain decoding, by extension, by sniffed type and by
 * the rawinput property. They also cover the process and parse entry points and the file-name
 * helpers. Results are read from the returned Metadata and from getDocument, which each loadfile
 * call replaces. captureOut is shared with ContentFinderTest.
 */
package com.rallavo.docloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.sun.management.UnixOperatingSystemMXBean;

import org.apache.tika.metadata.Metadata;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class DocLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String HTML = "<html><head><title>T</title></head><body><p>Hello <b>html</b></p></body></html>";

	String write(String name, byte[] bytes) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), bytes);
		return f.getPath();
	}

	String write(String name, String text) throws Exception {
		return write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Swaps System.out for a UTF-8 buffer while r runs and restores it in finally, so a failing
	 * call cannot leave later tests writing into the buffer.
	 */
	static String captureOut(ThrowingRunnable r) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void mainPrintsMetadataStarsThenText() throws Throwable {
		String f = write("page.html", HTML);
		String out = captureOut(() -> DocLoader.main(new String[] { f }));
		// Two parts means the line of fifty stars appears exactly once, with the metadata before
		// it and the text after it.
		String[] parts = out.split("\\*{50}\n");
		assertEquals(2, parts.length);
		assertTrue(parts[0].contains("Content-Type=text/html"));
		assertTrue(parts[0].contains("title=T"));
		assertEquals("Hello html", parts[1].trim());
	}

	@Test
	public void loadfileDecodesTxtWithDetectedEncoding() throws Exception {
		DocLoader dl = new DocLoader();
		// The encoded U+FEFF becomes the FF FE mark, so UTF-16LE is detected and the mark is
		// dropped; the expected length 8 is the character count of the text, not the 18 bytes on
		// disk.
		byte[] utf16 = "\uFEFFHi there".getBytes(StandardCharsets.UTF_16LE);
		Metadata md = dl.loadfile(write("u16.txt", utf16));
		assertEquals("Hi there", dl.getDocument().toString());
		assertEquals("UTF-16LE", md.get(Metadata.CONTENT_TYPE));
		assertEquals("8", md.get(Metadata.CONTENT_LENGTH));
		assertEquals("u16.txt", md.get(Metadata.RESOURCE_NAME_KEY));

		String turkish = "Merhaba dünya. Şimdi çok güzel bir gün.\nIşık ve ağaç şığı, İstanbul'da öğle.\n";
		// With no mark present, this text goes to Tika's detector; the expected value shows that
		// the detected charset name is stored as the content type.
		md = dl.loadfile(write("tr.txt", turkish.getBytes(Charset.forName("ISO-8859-9"))));
		assertEquals(turkish, dl.getDocument().toString());
		assertEquals("ISO-8859-9", md.get(Metadata.CONTENT_TYPE));
	}

	@Test
	public void loadfileBranchesByExtensionAndContent() throws Exception {
		DocLoader dl = new DocLoader();
		// The file has no extension, yet the XML declaration alone yields application/xml, and the
		// text is kept verbatim.
		Metadata md = dl.loadfile(write("data", "<?xml version=\"1.0\"?><a>x</a>"));
		assertEquals("application/xml", md.get(Metadata.CONTENT_TYPE));
		assertEquals("<?xml version=\"1.0\"?><a>x</a>", dl.getDocument().toString());

		md = dl.loadfile(write("plain", "Just some words without an extension.\n"));
		assertTrue(md.get(Metadata.CONTENT_TYPE).startsWith("text/plain"));
		assertEquals("Just some words without an extension.", dl.getDocument().toString().trim());

		md = dl.loadfile(write("short.txt", "abc"));
		assertTrue(md.get(Metadata.CONTENT_TYPE).startsWith("text/plain"));
		assertEquals(null, md.get(Metadata.RESOURCE_NAME_KEY));

		// The name says htm, the bytes alone would not: the hint makes Tika parse it as HTML.
		md = dl.loadfile(write("page.htm", "<p>Hello <b>there</b></p>"));
		assertTrue(md.get(Metadata.CONTENT_TYPE).startsWith("text/html"));
		assertEquals("Hello there", dl.getDocument().toString().trim());

		File png = new File(tmp.getRoot(), "dot.png");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		md = dl.loadfile(png.getPath());
		assertEquals("image/png", md.get(Metadata.CONTENT_TYPE));
		assertEquals("", dl.getDocument().toString());

		// An empty zip gives no text and is no image: its own bytes are decoded, not the last file's.
		File zip = new File(tmp.getRoot(), "empty.zip");
		// An archive closed with no entries is still written, and it begins with the PK signature.
		new ZipOutputStream(new FileOutputStream(zip)).close();
		// Loading HTML first leaves a document in place, so the PK check proves that the zip's own
		// bytes replaced it.
		dl.loadfile(write("page.html", HTML));
		dl.loadfile(zip.getPath());
		assertTrue(dl.getDocument().toString().startsWith("PK"));
	}

	@Test
	public void loadfileFollowsRawInputSetting() throws Exception {
		DocLoader dl = new DocLoader();
		String f = write("page.html", HTML);
		dl.loadfile(f);
		assertEquals("Hello html", dl.getDocument().toString().trim());
		// rawinput is read on every call, so setting it between two loads of the same file
		// switches to verbatim decoding, with the detector's ISO-8859-1 recorded for this
		// ASCII-only page.
		System.setProperty("rawinput", "true");
		try {
			Metadata md = dl.loadfile(f);
			assertEquals(HTML, dl.getDocument().toString());
			assertEquals("ISO-8859-1", md.get(Metadata.CONTENT_TYPE));
		} finally {
			// Cleared in finally so the property cannot leak into other tests in the same JVM.
			System.clearProperty("rawinput");
		}
	}

	@Test
	public void processCallsGiveTextAndMetadata() throws Exception {
		DocLoader dl = new DocLoader();
		String f = write("page.html", HTML);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Metadata md = dl.process_text(f, out, "text/html", "UTF-8");
		assertEquals("Hello html", out.toString("UTF-8").trim());
		assertEquals("T", md.get("title"));

		md = dl.process_metadata(f);
		assertEquals("T", md.get("title"));

		out.reset();
		md = dl.loadfileold(f, out);
		assertEquals("Hello html", out.toString("UTF-8").trim());

		// Both calls close the file they open.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// The baseline is taken after the first calls, so five more rounds must leave the count
		// unchanged if each call closes its stream.
		long open = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 5; i++) {
			dl.process_text(f, out, null, null);
			dl.process_metadata(f);
		}
		assertEquals(open, os.getOpenFileDescriptorCount());
	}

	@Test
	public void parsetextSkipsByteOrderMark() throws Exception {
		DocLoader dl = new DocLoader();
		dl.parsetext("txt", write("bom.txt", "\uFEFFnaïve café"));
		assertEquals("naïve café", dl.getDocument().toString());
	}

	@Test
	public void extensionHelpers() {
		// Only a dot after the last slash or backslash starts an extension, only the final dot
		// counts, and a trailing dot gives an empty string.
		assertEquals("", DocLoader.getExtension("a.b/c"));
		assertEquals("gz", DocLoader.getExtension("dir/x.tar.gz"));
		assertEquals("", DocLoader.getExtension("x."));
		assertEquals("", DocLoader.getExtension("a.b\\c"));
		assertEquals(-1, DocLoader.indexOfExtension("noext"));
		// Index 5 is the backslash before d: the last separator of either kind wins.
		assertEquals(5, DocLoader.indexOfLastSeparator("a/b\\c\\d"));
	}

	@Test
	public void parseUsesSharedParserAndHandler() throws Exception {
		DocLoader dl = new DocLoader();
		dl.parse(new ByteArrayInputStream(HTML.getBytes(StandardCharsets.UTF_8)));
		// Reflection reaches the private handler field, where the text produced by parse is read.
		Field handler = DocLoader.class.getDeclaredField("handler");
		handler.setAccessible(true);
		assertEquals("Hello html", handler.get(dl).toString().trim());
	}
}
