package com.lansavel.hook;

import java.util.Comparator;

/**
 * Orders activity probe rows, each an Object[] read by the slot names of
 * ControlFreakRepoActivityServlet. The author time holds a Long, and -1 there counts like a
 * missing value.
 */
public class ActivityComparators {
	
	/**
	 * Returns 0, 1 or -1 when nulls or -1 settle the order, and these rows sort last. Returns 2
	 * when neither row is settled. 2 is not a comparison result, so callers must test for it
	 * first.
	 */
	public static int nullOrEmpty(Object[] o1, Object[] o2) {
		if ( o1 == null &&  o2 == null)  {
			return 0;
		}
		if ( o1 == null ) {
			return 1; // o1 bigger
		}
		if ( o2 == null ) {
			return -1; // o1 smaller
		}
		Long a1 = (Long) o1[ControlFreakRepoActivityServlet.AUTHOR_TIME];
		Long a2 = (Long) o2[ControlFreakRepoActivityServlet.AUTHOR_TIME];
		if ( a1 == null &&  a2 == null) {
			return 0;
		}
		if ( a1 == null ) {
			return 1; // o1 bigger
		}
		if ( a2 == null ) {
			return -1; // o1 smaller
		}
		if ( a1.longValue() == -1L &&  a2.longValue() == -1L) {
			return 0;
		}
		if ( a1.longValue() == -1L) {
			return 1; // o1 bigger
		}
		if ( a2.longValue() == -1L) {
			return -1; // o1 smaller
		}
		return 2;			
	}

	/**
	 * The committer time falls back to the author time when null, and the later of the two is
	 * compared. For example, author 100 and committer 250 sort as 250.
	 */
	public static final Comparator<Object[]> BY_LAST_COMMIT = (o1, o2) -> {	
		int c = ActivityComparators.nullOrEmpty(o1, o2);
		if ( c != 2 ) {
			return c;
		}		
		Long a1 = (Long) o1[ControlFreakRepoActivityServlet.AUTHOR_TIME];
		Long a2 = (Long) o2[ControlFreakRepoActivityServlet.AUTHOR_TIME];
		Long c1 = (Long) o1[ControlFreakRepoActivityServlet.COMMITTER_TIME];
		Long c2 = (Long) o2[ControlFreakRepoActivityServlet.COMMITTER_TIME];
		if ( c1 == null ) {
			c1 = a1;
		}
		if ( c2 == null ) {
			c2 = a2;
		}
		long t1 = Math.max(a1.longValue(), c1.longValue());
		long t2 = Math.max(a2.longValue(), c2.longValue());
		return Long.compare(t1, t2);
	};

	public static final Comparator<Object[]> BY_LAST_180_DAYS = (o1, o2) -> {
		int c = ActivityComparators.nullOrEmpty(o1, o2);
		if ( c != 2 ) {
			return c;
		}		
		Long a1 = o1 != null ? (Long) o1[ControlFreakRepoActivityServlet.LAST_180_DAYS_COUNT] : null;
		Long a2 = o2 != null ? (Long) o2[ControlFreakRepoActivityServlet.LAST_180_DAYS_COUNT] : null;
		// A null 180-day count becomes Long.MIN_VALUE, so that row sorts ahead of every row with a
		// value.
		if ( a1 == null ) {
			a1 = Long.MIN_VALUE;
		}
		if ( a2 == null ) {
			a2 = Long.MIN_VALUE;
		}
		return Long.compare(a1, a2);
	};	

	public static final Comparator<Object[]> BY_SIZE = (o1, o2) -> {
		int c = ActivityComparators.nullOrEmpty(o1, o2);
		if ( c != 2 ) {
			return c;
		}		
		Long a1 = o1 != null ? (Long) o1[ControlFreakRepoActivityServlet.REPO_SIZE] : null;
		Long a2 = o2 != null ? (Long) o2[ControlFreakRepoActivityServlet.REPO_SIZE] : null;
		// A null size becomes Long.MIN_VALUE, so it sorts first.
		if ( a1 == null ) {
			a1 = Long.MIN_VALUE;
		}
		if ( a2 == null ) {
			a2 = Long.MIN_VALUE;
		}
		return Long.compare(a1, a2);
	};
	
}
