package com.lansavel.hook;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the results of an activity probe query and wraps
 * some helper methods around that ugly Object[].
 * @see AllReposQuery Loads repoId --> RepoData and projId --> ProjData mapping.
 * @see ActivityComparators Provides comparator with null handling.*/
public class ProbeHolder
				implements Comparable<ProbeHolder>{
	/** Cache repoData and projData mappings. */
	private AllReposQuery.RepoData repoData;
	private AllReposQuery.ProjData projData;

	@Override
	public String toString(){
		return Java2Json.format(toJsonMap());
	}

	public boolean isEmptyRepository(){
		// A null or -1 author time marks a repository with no commits.
		Long lastWrite= (Long) probeHit[ControlFreakRepoActivityServlet.AUTHOR_TIME];
		return lastWrite==null || -1==lastWrite;
	}
	private void lazyInit(){
		// Only non-null results stay cached, so a lookup that returns null is repeated on every
		// later call.
		if( repoData==null ){
			repoData= AllReposQuery.getRepoData(repoId);
		}
		if( projData==null ){
			projData= AllReposQuery.getProjData(projId);
		}
	}
	public String getRepoName(){
		lazyInit();
		return repoData!=null? repoData.name :null;
	}
	public String getProjKey(){
		lazyInit();
		return projData!=null? projData.projKey :null;
	}
	public String getRepoSlug(){
		return RepositoryUtil.nameToSlug( getRepoName() );
	}

	public final Integer repoId;
	public final Integer projId;

	public final Object[] probeHit;

	public Map<String, Object> toJsonMap(){
		LinkedHashMap<String, Object> m= new LinkedHashMap<>();
		if( isEmptyRepository() ){
			m.put("empty", Boolean.TRUE );
		}else{
			m.put("size", probeHit[ControlFreakRepoActivityServlet.REPO_SIZE] );
			m.put("write", getLastWrite() );
			m.put("last180", probeHit[ControlFreakRepoActivityServlet.LAST_180_DAYS_COUNT] );
			m.put("committer", Strings.safeForHTML( getCommitter() ) );
		}
		return m;
	}

	public ProbeHolder(Integer repoId, Integer projId, Object[] hit){
		this.repoId= repoId;
		this.projId= projId;
		this.probeHit= hit;
	}

	@Override
	public boolean equals(Object other){
		ProbeHolder h= (ProbeHolder) other;
		if( h!=null ){
			return NullSafe.equals(this.repoId, h.repoId);
		}
		return false;
	}

	@Override
	public int hashCode(){
			// This unboxes repoId, so a holder with a null repoId cannot be hashed. Equality
			// likewise looks only at repoId.
			return this.repoId;
	}

	public Long getLastWrite(){
			// A null or -1 value falls back: the author time to Long.MIN_VALUE, the committer time
			// to the author time. Author -1 with committer 500 gives 500; author 300 with
			// committer -1 gives 300; both missing gives null.
			Long authorLast= (Long) probeHit[ControlFreakRepoActivityServlet.AUTHOR_TIME];
			if( authorLast==null || authorLast==-1 ){
				authorLast= Long.MIN_VALUE;
			}
			Long committerLast= (Long) probeHit[ControlFreakRepoActivityServlet.COMMITTER_TIME];
			if( committerLast==null || committerLast==-1 ){
				committerLast= authorLast;
			}
			long latest= Math.max( authorLast, committerLast );
			return latest==Long.MIN_VALUE? null : latest;
	}

	public String getCommitter(){
			return buildCommitterCell(probeHit);
	}

	public static String buildCommitterCell(Object[] hit){
			/* author email and name; distinct author */
			/* committer email and name; distinct committer */
			Object aMail= hit[ControlFreakRepoActivityServlet.AUTHOR_EMAIL];
			Object aName= hit[ControlFreakRepoActivityServlet.AUTHOR_NAME];
			Object cMail= hit[ControlFreakRepoActivityServlet.COMMITTER_EMAIL];
			Object cName= hit[ControlFreakRepoActivityServlet.COMMITTER_NAME];
			return buildAuthor(true, aMail, aName, cMail, cName);
	}

	/**
	 * Render author string based on values being distinct.<br>
	 * The <code>committerOnly</code> parameter
	 * indicates whether a distinct committer replaces the author
	 * instead of being appended to it.
	 * @return render String
	 */
	public static String buildAuthor(boolean committerOnly, Object authorMail, Object authorName
		, Object committerMail, Object committerName){
			String aMail= authorMail!=null? ((String)authorMail).trim() : "" ;
			String aName= authorName!=null? ((String)authorName).trim() : "" ;
			String cMail= (String)committerMail;
			String cName= (String)committerName;
			StringBuilder buf= new StringBuilder(32);
			String s;
			buf.append(aName).append(" <").append(aMail).append(">");
			// With an empty name and mail the buffer holds " <>", which trims to "<>".
			s= buf.toString().trim();
			if( "<>".equals(s) ){ //edge case where name and mail are empty
				s= "";	// return empty value not bare delimiters
			}
			// A committer counts only when both name and mail are present. It is treated as the
			// author when either the name or the mail matches, ignoring case. For example, author
			// "Ann <a>" and committer "Bob <b>" give "Bob <b>" when committerOnly, else "Ann <a> &
			// Bob <b>".
			if( cName!=null && cMail!=null ){
				if( aName.equalsIgnoreCase(cName) ||
						aMail.equalsIgnoreCase(cMail) ){
					/* they are the same as the author so don't bother. */
					return s;
				}else if(committerOnly){
					buf= new StringBuilder(32);
					buf.append(cName).append(" <").append(cMail).append(">");
					s= buf.toString().trim();
					if( "<>".equals(s) ){ //edge case where name and mail are empty
						s= ""; // return empty value not bare delimiters
					}
				}else{
					buf.append(" & ");
					buf.append(cName).append(" <").append(cMail).append(">");
					s= buf.toString().trim();
				}
			}
			return s;
	}

	@Override
	public int compareTo(ProbeHolder other){
		return BY_REPO.compare(this, other);
	}


 // <editor-fold defaultstate="collapsed" desc="sort order strings">
	public static final Map<Character, Comparator<ProbeHolder>> SORT_MAP= new HashMap<>();
	public static final Character BY_LAST_COMMIT_CHAR='c';
	public static final Character BY_LAST_180_DAYS_CHAR='a';
	public static final Character BY_SIZE_CHAR='z';
	public static final Character BY_REPO_CHAR='r';
	public static final Character BY_COMMITTER_CHAR='w';

	/**
	 * Each letter runs a full stable sort, so the last letter is the primary key and earlier
	 * letters break its ties. A lowercase letter reverses its comparator. An unknown letter sorts
	 * nothing but still counts as the last letter. An empty string leaves the list as it is.
	 */
	public static void sort(List<ProbeHolder> list, String sort){
		char lastChar= 'r';
		for( int i=0; i<sort.length(); i++ ){
			char c= sort.charAt(i);
			lastChar= c;
			char cLower= Character.toLowerCase(c);
			boolean isUpper= cLower!=c;
			Comparator<ProbeHolder> comparator= SORT_MAP.get(cLower);
			if( comparator!=null ){
				if( !isUpper ){
					comparator= Collections.reverseOrder( comparator );
				}
				Collections.sort(list, comparator);
			}
		}
		/* NOTE: If last sort is not the _default, then 'EmptyAlwaysLast'
		 * */
		if( lastChar!='r' && lastChar!='R' ){
			// This pass is stable and returns 0 between non-empty repositories, so it only moves
			// empty ones to one end and keeps the order set above.
			Collections.sort(list, ProbeHolder.EMPTY_ALWAYS_BIGGER);
		}
	}

	public static final Comparator<ProbeHolder> BY_LAST_COMMIT= (o1, o2) -> {
			if( NullSafe.anyObjectIsNull(o1, o2) ){
				return NullSafe.compare(o1, o2);
			}
			return ActivityComparators.BY_LAST_COMMIT.compare(o1.probeHit, o2.probeHit);
	};
	public static final Comparator<ProbeHolder> BY_SIZE= (o1, o2) -> {
			if( NullSafe.anyObjectIsNull(o1, o2) ){
				return NullSafe.compare(o1, o2);
			}
			return ActivityComparators.BY_SIZE.compare(o1.probeHit, o2.probeHit);
	};
	public static final Comparator<ProbeHolder> BY_LAST_180_DAYS= (o1, o2) -> {
			if( NullSafe.anyObjectIsNull(o1, o2) ){
				return NullSafe.compare(o1, o2);
			}
		return ActivityComparators.BY_LAST_180_DAYS.compare(o1.probeHit, o2.probeHit);
	};
	public static final Comparator<ProbeHolder> BY_COMMITTER= (o1, o2) -> {
			if( NullSafe.anyObjectIsNull(o1, o2) ){
				return NullSafe.compare(o1, o2);
			}
			// nullOrEmpty returns 2 when neither side is empty; any other value already places the
			// empty side.
			int c= ActivityComparators.nullOrEmpty(o1.probeHit, o2.probeHit);
			if( c!=2 ){
				return c;
			}
			/* CASE-INSENSITIVE BY COMMITTER >>> */
			String c1= buildCommitterCell(o1.probeHit);
			String c2= buildCommitterCell(o2.probeHit);
			c=  c1.compareToIgnoreCase(c2);
			/* >>> untie case-insensitive comparison with case sensive comparison */
			if( c==0 ){
				// The case-sensitive tie-break stops "abc" and "ABC" from comparing equal, so
				// their order does not depend on input order.
				c= c1.compareTo(c2);
			}
			return c;
	};
	public static final Comparator<ProbeHolder> EMPTY_ALWAYS_BIGGER= (o1, o2) -> {
			if( NullSafe.anyObjectIsNull(o1, o2) ){
				return NullSafe.compare(o1, o2);
			}
			int c= ActivityComparators.nullOrEmpty(o1.probeHit, o2.probeHit);
			if( c==2 ){
				return 0; /* neither are empty, so not our business. */
			}
			return c;
	};
	/** Always sort Alphanumerically by name, not slug. */
	public static final Comparator<ProbeHolder> BY_REPO_ALPHANUMERIC= (o1, o2) -> {
			if( NullSafe.anyObjectIsNull(o1, o2) ){
				return NullSafe.compare(o1, o2);
			}
			/* CASE-INSENSITIVE BY REPO NAME >>> */
			String r1= o1.getRepoName();
			String r2= o2.getRepoName();
			if( NullSafe.anyObjectIsNull(r1, r2) ){
				return NullSafe.compare(r1, r2);
			}
			int c= r1.compareToIgnoreCase(r2);
			/* >>> untie case-insensitive comparison with case sensive comparison */
			if( c==0 ){
				c= r1.compareTo(r2);
			}
			return c;
	};
	/** Sort by ProjKey DESC, ProjId DESC, RepoName DESC */
	public static final Comparator<ProbeHolder> BY_REPO= (o1, o2) -> {
			// Both ids must resolve through getRepoData and getProjData, because their fields are
			// read without null checks. The sign is flipped with Integer.compare(0, c) rather than
			// -c, so a result of Integer.MIN_VALUE still reverses.
			if( NullSafe.anyObjectIsNull(o1, o2) ){
				return NullSafe.compare(o1, o2);
			}
			AllReposQuery.RepoData rd1= AllReposQuery.getRepoData(o1.repoId);
			AllReposQuery.RepoData rd2= AllReposQuery.getRepoData(o2.repoId);
			int p1= rd1.projId;
			int p2= rd2.projId;
			AllReposQuery.ProjData pd1= AllReposQuery.getProjData(p1);
			AllReposQuery.ProjData pd2= AllReposQuery.getProjData(p2);
			String k1= pd1.projKey;
			String k2= pd2.projKey;
			/* natural Alphanumeric order by default >>> */
			int c= NullSafe.compareVersionNumbersLite(k1, k2);
			/* next by PROJECT ID when the key matches */
			if( c==0 ){
				c= NullSafe.compare(p1, p2);
				/* natural alphanumeric order again, by repo name */
				if( c==0 ){
					String r1= rd1.name;
					String r2= rd2.name;
					c= NullSafe.compareVersionNumbersLite(r1, r2);
				}
			}
		/* reversed, so every key sorts descending */
		return Integer.compare( 0, c);
	};

	static{
		SORT_MAP.put( BY_LAST_180_DAYS_CHAR, BY_LAST_180_DAYS);
		SORT_MAP.put( BY_LAST_COMMIT_CHAR, BY_LAST_COMMIT);
		SORT_MAP.put( BY_REPO_CHAR, BY_REPO);
		SORT_MAP.put( BY_SIZE_CHAR, BY_SIZE);
		SORT_MAP.put( BY_COMMITTER_CHAR, BY_COMMITTER);
	}
 // </editor-fold>
}
