/*
 * Reads and writes single-line comma-separated lists. csvify quotes a value that is empty, padded,
 * or holds a quote or comma, and escapes each quote as backslash-quote. An instance is its own
 * iterator: hasNext has fetchNext parse the next cell into a buffer, and next hands it out and
 * clears it. pos only moves forward, so an instance can be read once.
 */
package com.lansavel.hook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CSVUtil implements Iterable<String>, Iterator<String> {
	private String s;
	private int pos = 0;
	private StringBuilder next;
	private boolean insideQuotes = false;

	public CSVUtil(String s) {
		this.s = s != null ? s.trim() : "";
	}

	public CSVUtil(String[] s) {
		// Only the first array element is parsed.
		this(s != null && s.length > 0 ? s[0] : null);
	}

	/**
	 * Needs at least one element, because an empty collection makes deleteCharAt(-1) throw.
	 */
	public static String csvify(final Collection<String> c) {
		final StringBuilder buf = new StringBuilder(c.size() * 8);
		for (final String s : c) {
			buf.append(csvify(s)).append(',');
		}
		buf.deleteCharAt(buf.length() - 1);
		return buf.toString();
	}

	public static String csvify(String s) {
		s = s != null ? s : "";
		boolean needsQuotes =
		  "".equals(s) || // emptys are valid CSV elements before & after commas
		  !s.equals(s.trim()); // quoting keeps padded cell contents intact

		if (!needsQuotes) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == ',') {
					needsQuotes = true;
					break;
				}
			}
		}
		// Example: ab"c becomes "ab\"c" with surrounding quotes, and "" becomes a pair of quotes.
		return !needsQuotes ?
		  s :
		  '"' + s.replace("\"", "\\\"") + '"';
	}

	public List<String> toList() {
		final ArrayList<String> list = new ArrayList<String>(50);
		while (hasNext()) {
			list.add(next());
		}
		return list;
	}

	@Override
	public Iterator<String> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		if ("".equals(s)) {
			next = null;
			return false;
		}
		fetchNext();
		return next != null;
	}

	@Override
	public String next() {
		if (next != null) {
			final String nextString = next.toString();
			next = null;
			return nextString;
		}
		throw new NoSuchElementException();
	}

	/**
	 * Commas and whitespace before a cell are skipped, so "a,,b" gives only a and b. Only a quoted
	 * "" yields an empty cell. The end of the string is found when charAt throws. The catch keeps
	 * any partial cell, so 'a, "b\"c" ,d' gives a, b"c and d.
	 */
	private void fetchNext() {
		boolean wasInsideQuotes = false;

		if (next == null) {
			next = new StringBuilder();

			try {
				char c = s.charAt(pos);
				for (; c == ',' || Character.isWhitespace(c); c = s.charAt(++pos)) ;

				if (c == '"') {
					insideQuotes = true;
					wasInsideQuotes = true;
					c = s.charAt(++pos);
				}

				if (insideQuotes) {
					while (c != '"') {
						if (c == '\\' && s.length() > pos + 1 && s.charAt(pos + 1) == '"') {
							next.append('"');
							c = s.charAt(++pos);
							c = s.charAt(++pos);
						} else {
							next.append(c);
							c = s.charAt(++pos);
						}
					}
					insideQuotes = false;
					for (c = s.charAt(++pos); c == ',' || Character.isWhitespace(c); c = s.charAt(++pos)) ;
				} else {
					while (c != ',') {
						next.append(c);
						c = s.charAt(++pos);
					}
					for (; c == ',' || Character.isWhitespace(c); c = s.charAt(++pos)) ;
					next = new StringBuilder(next.toString().trim());
				}

			} catch (StringIndexOutOfBoundsException sioobe) {
				if (next.length() <= 0 && !wasInsideQuotes) {
					next = null;
				} else if (!wasInsideQuotes) {
					next = new StringBuilder(next.toString().trim());
				}
			}
		}
	}
}
