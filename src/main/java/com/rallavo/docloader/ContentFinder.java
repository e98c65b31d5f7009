/*
 * Splits text into lines and picks out the main body as one run of lines, judged by how the
 * average line length changes around each line. getContent runs findContent on its first call and
 * keeps the range in m_first and m_last, where m_last is exclusive. When no body is found, the
 * whole text is returned. findContentOrig and evalWindow hold a second search that counts lines of
 * at least 40 characters in a sliding window. main extracts each path argument with DocLoader,
 * squeezes its whitespace and prints it with separator lines at the chosen bounds.
 */
package com.rallavo.docloader;

import java.io.ByteArrayOutputStream;

public class ContentFinder {
	private String m_orig;
	private static final int WINDOW_LINES = 8;
	private static final int FULL_LINE_CHARS = 40;
	private static final float WINDOW_GOOD_CONTENT = 0.6f;
	private String[] m_lines;
	private int m_first = -1, m_last = -1;

	public ContentFinder(String orig) {
		m_orig = orig;
		// String.split drops trailing empty strings, so blank lines at the very end are not
		// counted in m_lines.
		m_lines = m_orig.split("\n"); // Keep blank lines
	}

	public String getOriginalText() {
		return m_orig;
	}
	public String getContent() {
		if (m_first < 0)
			findContent();
		// Returning the original keeps its exact text, including trailing newlines that split
		// discarded.
		if (m_first == 0 && m_last == m_lines.length)
			return getOriginalText();

		StringBuilder sb = new StringBuilder();
		// Each line is re-ended with '\n', so a trimmed result always ends in a newline.
		for (int i = m_first; i < m_last; ++i) {
			sb.append(m_lines[i]);
			sb.append('\n');
		}

		return sb.toString();
	}

	private void findContentOrig() {
		m_last = m_first = -1;
		int last = m_lines.length - WINDOW_LINES;
		if (last <= 0) {
			m_first = 0;
			m_last = m_lines.length;
			return;
		}
		int window_lines = WINDOW_LINES;
		float good_ratio = WINDOW_GOOD_CONTENT;
		do {
			int num_bad = 0;
			for (int i = 0; i < last && m_last < 0; ++i) {
				boolean bGood = evalWindow(i, window_lines, good_ratio);
				if (m_first < 0) {
					if (bGood) {
						m_first = i;
					}
				} else if (m_last < 0) {
					if (!bGood) {
						++num_bad;
						if (num_bad >= window_lines) {
							// Steps back over the bad windows, then adds one full window so the
							// last good window's lines stay in range.
							m_last = i - num_bad + WINDOW_LINES;
							if (m_last > m_lines.length)
								m_last = m_lines.length;
						}
					} else {
						num_bad = 0;
					}
				}
			}
			window_lines /= 2;
		} while (m_first < 0 && window_lines > 1);
		if (m_first < 0) {
			m_first = 0;
		}
		if (m_last < 0) {
			m_last = m_lines.length;
		}
	}

	private void findContent() {
		m_last = m_first = -1;
		// Texts under 16 lines are too short for the window averages to mean anything.
		if (m_lines.length < 2 * WINDOW_LINES) {
			// Too short, just return the whole thing
			m_first = 0;
			m_last = m_lines.length;
			return;
		}

		int[] avglengths = new int[m_lines.length];
		for (int i = 0; i < m_lines.length; ++i) {
			// With a window of 8, each entry averages lines i-4 through i+3, clipped at both ends
			// of the text.
			avglengths[i] = computeAverageLineLengths(i, WINDOW_LINES);
		}
		int pre = -1;
		for (int i = 1; i < m_lines.length; ++i) {
			// first large interval followed by slowly decreasing further lens
			int dlen = avglengths[i] - avglengths[i-1];
			// A jump of more than 10 characters, e.g. from an average of 20 to 35, marks a
			// candidate start.
			if (dlen > 10) {
				pre = i;
				int j;
				// The next up to three averages may not fall below 80% of the one before; 35 then
				// 27 fails, since 27 < 28.
				for (j = i + 1; j < (i + 4) && j < m_lines.length; ++j) {
					if (avglengths[j] < avglengths[j-1] * 8 / 10) {
						pre = -1;
						break;
					}
				}
				// The last average checked must be at least twice the level before the jump; i
				// starts at 1, so pre-1 is never negative.
				if (pre >= 0 && avglengths[j - 1] >= 2 * avglengths[pre-1]) {
					m_first = pre;
					break;
				}
			}
		}
		if (m_first >= 0) {
			// find body's end 
			for (int i = m_first + 2; i < m_lines.length; ++i) {
				// The body ends at the first line, from two past the start, whose average is back
				// within 120% of the pre-jump level, e.g. 24 for a level of 20.
				if (avglengths[i] <= avglengths[pre-1] * 6 / 5) {
					m_last = i;
					break;
				}
			}
		}
		if (m_first < 0) {
			m_first = 0;
		}
		if (m_last < 0) {
			m_last = m_lines.length;
		}
	}
	private int computeAverageLineLengths(int start, int window_size) {
		int sum = 0;
		int cnt = 0;
		for (int i = start - window_size / 2; i < start + window_size / 2; ++i) {
			if (i < 0 || i >= m_lines.length)
				continue;
			++cnt;
			sum += m_lines[i].length();
		}
		// cnt is never zero for a start inside the text, since the line at start itself is
		// counted.
		return sum / cnt;
	}
	private boolean evalWindow(int pos, int window, float ratio) {
		int usable_lines = 0;
		for (int i = pos; i < pos + window && i < m_lines.length; ++i) {
			if (m_lines[i].length() >= FULL_LINE_CHARS) {
				++usable_lines;
			}
		}
		// With window 8 and ratio 0.6, five lines are needed, since 4.8 rounds up in the
		// comparison.
		return (usable_lines >= window * ratio);
	}

	public void dump() {
		for (int i = 0; i < m_lines.length; ++i) {
			// The separator prints before m_first and before m_last. When m_last equals the line
			// count, no closing separator appears.
			if (m_first==i || m_last==i)
				System.out.println("--------------------------------------------------------------------------------");
			System.out.println(m_lines[i]);

		}
	}

	public static void main(String[] args) throws Exception {
		DocLoader dl = new DocLoader();
		for (int i = 0; i < args.length; ++i) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dl.process_text(args[i], baos, null, null);
			String txt = baos.toString();
			// Strips indentation and drops blank lines by folding whitespace around each newline
			// into one newline.
			txt = txt.replaceAll("\\s*\\n\\s+", "\n");
			txt = txt.replaceAll(" {2,}", " ");
			ContentFinder cf = new ContentFinder(txt);
			cf.getContent();
			System.out.println("\n\n\n" + args[i] + "\n--------------------------------------------------------------------");
			cf.dump();
		}
	}

}
