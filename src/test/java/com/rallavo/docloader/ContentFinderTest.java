/*
 * Tests ContentFinder on a built article in which a block of long body lines sits between short
 * menu lines and short footer lines. The tests check that main prints the path and dashed marks
 * around the body, that getContent trims to that region while keeping the original text, and that
 * text which is too short or has no long-line block comes back as the same object.
 */
package com.rallavo.docloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentFinderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String DASHES = "--------------------------------------------------------------------------------";

	// Ten short menu lines, twelve long body lines, ten short footer lines, joined by sep.
	static String article(String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 10; ++i)
			sb.append("Menu " + i + sep);
		for (int i = 1; i <= 12; ++i)
			sb.append(i + " This is a long paragraph of body text that goes on and on for quite a while,"
					+ " much longer than any menu line could ever be, so it stands out." + sep);
		for (int i = 1; i <= 10; ++i)
			sb.append("Foot " + i + sep);
		return sb.toString();
	}

	@Test
	public void mainMarksBodyInCleanedLines() throws Throwable {
		File f = new File(tmp.getRoot(), "article.txt");
		// The separator adds blank and indented lines, so the expected rows show that main prints
		// the cleaned lines one per row.
		Files.write(f.toPath(), article("\n\n   ").getBytes(StandardCharsets.UTF_8));
		String out = DocLoaderTest.captureOut(() -> ContentFinder.main(new String[] { f.getPath() }));
		assertTrue(out.contains(f.getPath() + "\n------------------------------------------------"));
		assertTrue(out.contains("Menu 7\n" + DASHES + "\nMenu 8\n"));
		assertTrue(out.contains("Foot 4\n" + DASHES + "\nFoot 5\n"));
		assertTrue(out.contains("Menu 1\nMenu 2\n"));
	}

	@Test
	public void contentIsBodyBounds() {
		ContentFinder cf = new ContentFinder(article("\n"));
		String content = cf.getContent();
		assertTrue(content.startsWith("Menu 8\nMenu 9\nMenu 10\n1 This"));
		assertTrue(content.endsWith("Foot 3\nFoot 4\n"));
		assertEquals(article("\n"), cf.getOriginalText());
	}

	@Test
	public void wholeTextBackWhenShortOrNoBody() {
		String shortText = "one\ntwo\nthree";
		ContentFinder cf = new ContentFinder(shortText);
		assertSame(shortText, cf.getContent());
		// Every long line becomes a short one, which leaves no body, and assertSame proves that
		// the input object itself is returned.
		String flat = article("\n").replaceAll("(?m)^.*long paragraph.*$", "Body line");
		assertSame(flat, new ContentFinder(flat).getContent());
	}
}
