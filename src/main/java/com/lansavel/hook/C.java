/*
 * Turns a raw, marker-delimited dump of commits into immutable commit records. parse splits the
 * text on binary BEGIN/END markers, reads "name value" header lines up to a HEADERS-END line, and
 * keeps the rest of the head as the message. The text after the END marker is the path list.
 * buildResult hands these pieces to the constructor, which strips markers and decorations from the
 * commit id, splits the parents, parses the author time and tidies the paths.
 */
package com.lansavel.hook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class C {

	final String commitId;

	final boolean isBoundary;

	final String decorations;

	final String treeId;

	final Set<String> parents;
	
	final long authorTimeUnixSeconds;

	final String author;
	final String committer;

	final String msg;

	final Set<String> paths;

	enum Mode {

		HEADERS, MSG, PATHS;

	}

	/**
	 * commitId and paths must be non-null. Example: "- abc123 (HEAD -> main)" loses its '-', so
	 * isBoundary is true, decorations becomes "(HEAD -> main)" and commitId becomes "abc123". A
	 * '(' at index 0 is not taken as decorations.
	 */
	public C(final String commitId, final String treeId, String parents, String authorDate, String author, String committer, String msg, final String[] paths) {
		if (parents == null) parents = "";
		String c = commitId.trim();
		final char firstChar = c.length() > 0 ?
		  c.charAt(0) : (char)0;
		if (firstChar == '<' || firstChar == '>' || firstChar == '-') {
			c = c.substring(1).trim();
		}
		isBoundary = firstChar == '-';
		int decStart = c.indexOf('(');
		if (decStart > 0) {
			decorations = c.substring(decStart);
			c = c.substring(0, decStart).trim();
		} else {
			decorations = "";
		}
		this.commitId = c;
		this.treeId = treeId;
		// A null or empty parents string splits to a single "" token, so a root commit gets
		// parents {""}: size 1, not a merge.
		final String[] toks = parents.split("[ \\t\\n\\x0B\\f\\r,;\\|]+");
		this.parents = new LinkedHashSet<>();
		for (String tok : toks) {
			tok = tok.trim().toLowerCase(Locale.ENGLISH);
			this.parents.add(tok);
		}
		// A null or non-numeric atime makes parseLong throw NumberFormatException, leaving the
		// time at 0.
		long time = 0;
		try {
			time = Long.parseLong(authorDate);
		} catch (NumberFormatException e) {
		}
		this.authorTimeUnixSeconds = time;
		this.author = author;
		this.committer = committer;
		this.msg = msg;
		this.paths = new LinkedHashSet<>();
		// Whitespace-only entries are dropped. Kept entries lose only one trailing "\r" and one
		// trailing "\n", so inner and leading spaces survive. Duplicates collapse in first-seen
		// order.
		for (String p : paths) {
			final String trimmed = p.trim();
			if (!"".equals(trimmed)) {
				if (p.endsWith("\r")) p = p.substring(0, p.length() - 1);
				if (p.endsWith("\n")) p = p.substring(0, p.length() - 1);
				this.paths.add(p);
			}
		}
	}

	@Override
	public String toString() {
		return "\nboundary=" + isBoundary + " " + commitId + " DECS:[" + decorations + "] AUTHOR=" + author + " COMMITTER=" + committer + " TREE=" + treeId + " PARENTS=" + parents + "\nMSG=[" + msg + "]\npaths:"
		  + paths + "\n\n";
	}

	/**
	 * Cuts after the last '>', so "Ann <a@x> extra" becomes "Ann <a@x>". A null input, or one with
	 * no '>' past index 0, gets the placeholder suffix instead.
	 */
	private static String extractAuthor(final String a) {
		String s = (a != null ? a.trim() : "");
		final int emailEnd = s.lastIndexOf('>');
		if (emailEnd > 0) {
			s = s.substring(0, emailEnd + 1);
		} else {
			s = s + " <bit-booster-control-freak-email-address-parse-failure>";
		}
		return s;
	}

	/**
	 * Each chunk before the END marker is the head, and the text after it holds the paths. A chunk
	 * without an END marker gets no paths. A repeated header name keeps its last value. Lines with
	 * no space after the first character are ignored, and every line after HEADERS-END belongs to
	 * the message.
	 */
	public static List<C> parse(String raw) {
		final List<C> result = new ArrayList<>();
		final String[] commits = raw.split("[\\x00]BEGIN[\\x02][\\x03][\\x04]");
		for (String c : commits) {
			if ("".equals(c.trim())) {
				continue;
			}
			final String[] parts = c.split("[\\x04][\\x03][\\x02]END[\\x00][\\n]?");
			final String head = parts[0];
			String body = "";
			if (parts.length > 1) {
				body = parts[1];
			}
			final Map<String, String> headers = new HashMap<>();
			final StringReader sr = new StringReader(head);
			final BufferedReader br = new BufferedReader(sr);
			String line;
			Mode m = Mode.HEADERS;
			final StringBuilder msgBuf = new StringBuilder(1000);
			try {
				while ((line = br.readLine()) != null) {
					switch (m) {
					case HEADERS:
						if ("HEADERS-END".equals(line)) {
							m = Mode.MSG;
							break;
						}
						final int sep = line.indexOf(' ');
						if (sep > 0) {
							final String header = line.substring(0, sep);
							final String value = line.substring(sep + 1).trim();
							headers.put(header, value);
						}
						break;
					case MSG:
						msgBuf.append(line).append('\n');
						break;
					}
				}
			} catch (IOException e) {
			}
			result.add(buildResult(headers, msgBuf, body));
		}
		return result;
	}


	/**
	 * Strips HEAD from a decoration list, so "(HEAD -> main, tag: x)" becomes "(main, tag: x)" and
	 * "(HEAD, main)" becomes "(main)". "HEAD -> " is removed first so that the standalone-HEAD
	 * patterns only match a bare HEAD.
	 */
	public static String cleanHead( String decs ) {
		decs = decs.replace("HEAD -> ", "").trim();
		decs = decs.replace("(HEAD)", "()").trim();
		decs = decs.replace(", HEAD)", ")").trim();
		decs = decs.replace("(HEAD, ", "(").trim();
		decs = decs.replace(", HEAD, ", ", ").trim();
		return decs;
	}
	private static C buildResult(final Map<String, String> headers, final StringBuilder msgBuf, final String pathString) {
		final String commit = headers.get("commit");
		final String tree = headers.get("tree");
		final String parents = headers.get("parent");
		final String author = headers.get("author");
		final String committer = headers.get("committer");
		// Each line ending, "\n" or "\r\n", ends a path. The resulting empty entries are
		// dropped by the constructor.
		return new C(commit, tree, parents, headers.get("atime"), extractAuthor(author), extractAuthor(committer), msgBuf.toString().trim(), pathString.split("\\r?\\n"));
	}

	/**
	 * Turns the checked IOException into a RuntimeException so callers can read lines without a
	 * try block.
	 */
	public static String readLine(final BufferedReader br) {
		try {
			return br.readLine();
		} catch (IOException ioe) {
			throw new RuntimeException("impossible ioe: " + ioe, ioe);
		}
	}

	/**
	 * True only with two or more parent tokens.
	 */
	public boolean isMergeCommit() {
		return parents != null && parents.size() > 1;
	}

}
