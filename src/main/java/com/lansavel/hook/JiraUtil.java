/*
 * Looks up Jira issues for a Bitbucket project through the server's Jira application links and
 * parses the JSON replies. The constructor records the Jira links sorted by display URL, the
 * project's entity link keys and the base URL. query narrows the links with a static
 * project-to-link affinity map, may run under an impersonated user, posts one JQL search per link
 * in parallel and merges the replies. extractJiraKeys and extractJiraKeyToAssignee turn a reply
 * into key-to-status and key-to-assignee maps that also hold keys an issue had before a move.
 * Static helpers find issue keys in free text.
 */
package com.lansavel.hook;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.user.UserType;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraUtil {
    //XYZ-123   ...we don't want to match:  1-XYZ-123  OR  PROJ-XYZ-123
    private static final Pattern LOOSE_JIRA = Pattern.compile("[A-Z][A-Z0-9_]*-\\d+");  //e.g. PROJ-123 or XY2_ZED-42
    /**
     * Used only with matches(), so the whole string must be one uppercase key: "ABC-12" passes,
     * while "abc-12" and "ABC-12 x" fail.
     */
    private static final Pattern STRICT_JIRA = Pattern.compile("(?<!([A-Z]{1,10})-?)[A-Z][A-Z0-9_]*-\\d+");

    //cache is shared across CF instances
    private static Map<String, JiraUser> BITBUCKET_TO_JIRA_USERS = new ConcurrentHashMap<>();

    /**
     * Jira identity seen for one Bitbucket user; created is the lookup time in epoch milliseconds
     * and drives the one-day refresh in query.
     */
    private static class JiraUser {
        private final String user;
        private final String email;
        private final Long created;

        public JiraUser(String jiraUser, String jiraEmail) {
            created = System.currentTimeMillis();
            user = jiraUser;
            email = jiraEmail;
        }

        @Override
        public String toString() {
            return "ju=" + user + " jm=" + email + " cached=" + new Date(created);
        }
    }


    private final ApplicationLinkService applicationLinkService;
    private final EntityLinkService entityLinkService;
    private final ApplicationPropertiesService applicationPropertiesService;
    /**
     * Sorted by display URL, so the indexes used by byPosition, position and getDanceUrl stay
     * stable for the life of this instance.
     */
    private TreeMap<URI, ApplicationLink> jiraLinks = new TreeMap<>();
    /**
     * Static map from a Jira project prefix such as "ABC" to the display URL of the link that last
     * returned issues for it. It is written by queryAsync and pruned by filterByAffinities when a
     * link is gone.
     */
    private static Map<String, URI> projectAffinities = new ConcurrentHashMap<>();
    private String bitbucketUrl;
    private final ApplicationUser currentUser;
    private final ApplicationUser jiraImpersonator;
    private final String impersonateWhen;
    private final SecurityService securityService;

    /**
     * TreeSet keeps the keys sorted and unique, so getProjectLinksAsWhitelist lists them in a
     * fixed order.
     */
    private final Set<String> projectLinkKeys = new TreeSet<>();


    /**
     * Looks up the link and property services itself through ComponentLocator rather than taking
     * them as arguments.
     */
    public JiraUtil(ApplicationUser currentUser, UserService userService, SecurityService securityService, String jiraImpersonator, String impersonateWhen, Project p) {
        this.securityService = securityService;

        applicationPropertiesService = ComponentLocator.getComponent(ApplicationPropertiesService.class);
        applicationLinkService = ComponentLocator.getComponent(ApplicationLinkService.class);
        entityLinkService = ComponentLocator.getComponent(EntityLinkService.class);

        applicationLinkService.hashCode();
        entityLinkService.hashCode();

        this.currentUser = currentUser;
        this.impersonateWhen = impersonateWhen;

        ApplicationUser jiraImpersonatorUser = null;
        // The impersonator setting names a user by numeric id after "@". For example, "@42"
        // resolves user id 42. Any other form, a non-number or an unknown id leaves the
        // impersonator null, which turns impersonation off.
        if (jiraImpersonator.startsWith("@")) {
            String uId = jiraImpersonator.substring(1).trim();
            Long l = Numbers.toLong(uId);
            if (l != null) {
                ApplicationUser au = userService.getUserById(l.intValue(), true);
                if (au != null) {
                    jiraImpersonatorUser = au;
                }
            }
        }
        this.jiraImpersonator = jiraImpersonatorUser;

        for (EntityLink link : entityLinkService.getEntityLinks(p)) {
            projectLinkKeys.add(link.getKey());
        }

        for (ApplicationLink link : applicationLinkService.getApplicationLinks(JiraApplicationType.class)) {
            URI linkId = link.getDisplayUrl();
            jiraLinks.put(linkId, link);
        }
        bitbucketUrl = applicationPropertiesService.getBaseUrl().toASCIIString();
    }

    public ApplicationUser getCurrentUser() {
        return currentUser;
    }

    public ApplicationUser getJiraImpersonator() {
        return jiraImpersonator;
    }

    /**
     * The user whose identity Jira sees: the impersonator when doImpersonation says so, else the
     * current user.
     */
    public ApplicationUser getJiraUser() {
        return doImpersonation() ? jiraImpersonator : currentUser;
    }

    /**
     * Reads the cache entry that query stores for this user, so query must already have run and
     * filled it. Names and emails are trimmed and lower-cased before being compared.
     */
    public String getJiraConnectionInfo() {
        ApplicationUser bu = getJiraUser();
        JiraUser ju = BITBUCKET_TO_JIRA_USERS.get(bu.getName());
        String bMail = bu.getEmailAddress(), jMail = ju.email;
        String bUser = bu.getName(), jUser = ju.user;
        bMail = bMail != null ? bMail.trim().toLowerCase(Locale.ENGLISH) : "";
        jMail = jMail != null ? jMail.trim().toLowerCase(Locale.ENGLISH) : "";
        bUser = bUser != null ? bUser.trim().toLowerCase(Locale.ENGLISH) : "";
        jUser = jUser != null ? jUser.trim().toLowerCase(Locale.ENGLISH) : "";
        bMail = bUser + " <" + bMail + ">";
        jMail = jUser + " <" + jMail + ">";
        String as = doImpersonation() ? "impersonating" : "as";
        // For example, Bitbucket "bob <bob@x>" and Jira "bob <bob@x>" collapse into one bracket;
        // if either part differs, both identities are shown.
        if (bMail.equalsIgnoreCase(jMail)) {
            return "Queried Jira " + as + " [" + bMail + "].";
        } else {
            return "Queried Jira " + as + " Bitbucket user [" + bMail + "] and Jira user [" + jMail + "].";
        }
    }

    /**
     * With no impersonator this is false for any setting. Otherwise the setting must be never,
     * always or for_service_accounts, in any case, or this throws; for_service_accounts
     * impersonates only when the current user is of SERVICE type.
     */
    private boolean doImpersonation() {
        boolean doImpersonation;
        if (jiraImpersonator == null) {
            doImpersonation = false;
        } else if ("never".equalsIgnoreCase(impersonateWhen)) {
            doImpersonation = false;
        } else if ("always".equalsIgnoreCase(impersonateWhen)) {
            doImpersonation = true;
        } else if ("for_service_accounts".equalsIgnoreCase(impersonateWhen)) {
            doImpersonation = currentUser != null && UserType.SERVICE == currentUser.getType();
        } else {
            throw new RuntimeException("something not right with JIRA_IMPERSONATOR settings!");
        }
        return doImpersonation;
    }

    /**
     * Unlike doImpersonation, this never throws on an unknown setting; it just reports false.
     */
    public boolean impersonationEnabled() {
        boolean enabled = "always".equalsIgnoreCase(impersonateWhen) || "for_service_accounts".equalsIgnoreCase(impersonateWhen);
        return enabled && jiraImpersonator != null;
    }

    public boolean impersonationAlwaysEnabled() {
        return "always".equalsIgnoreCase(impersonateWhen) && jiraImpersonator != null;
    }

    public String getProjectLinksAsWhitelist() {
        if (projectLinkKeys.isEmpty()) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (String key : projectLinkKeys) {
            buf.append(key).append(", ");
        }
        // Removes the comma before the final space and trims it. For example, keys A and B build
        // "A, B, ", which becomes "A, B " and then "A, B".
        return buf.deleteCharAt(buf.length()-2).toString().trim();
    }

    /**
     * pos is an index into the URL-sorted links. The result points the user at the OAuth
     * login-dance page on this Bitbucket server for that link's id.
     */
    public String getDanceUrl(int pos) {
        URI uri = byPosition(pos);
        ApplicationLink link = jiraLinks.get(uri);
        String id = link.getId().toString();
        return bitbucketUrl + "/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID=" + id;
    }

    public boolean hasJiraLink() {
        return !jiraLinks.isEmpty();
    }

    public Map query(Set<String> issues) {
        return query(issues, null);
    }

    /**
     * Picks the links to ask, then runs the search either directly or inside an escalated context
     * as the impersonator. Both paths return the merged search reply.
     */
    public Map query(Set<String> issues, String additionalJQL) {
        HashSet<ApplicationLink> linksToTry = new HashSet<>(jiraLinks.values());
        Set<ApplicationLink> filtered = filterByAffinities(issues, linksToTry);
        if (doImpersonation()) {
            // The lambda cannot assign a local variable, so the reply is passed out through this
            // one-slot array.
            final Map[] map = new Map[1];
            final String reason = "control-freak-jira-connection-impersonating-" + jiraImpersonator.getEmailAddress();
            EscalatedSecurityContext esc = securityService.impersonating(jiraImpersonator, reason);
            esc.call(() -> {
                            Map m = query(filtered, issues, additionalJQL);
                            map[0] = m;
                            return true;
                    });
            return map[0];
        } else {
            return query(filtered, issues, additionalJQL);
        }
    }

    /**
     * Returns the text before the first '-', trimmed and upper-cased, or null when there is no '-'
     * or nothing precedes it. For example, " abc-12" gives "ABC".
     */
    private static String extractJiraProject(String s) {
        int x = s.indexOf('-');
        if (x >= 0) {
            String proj = s.substring(0, x).trim().toUpperCase(Locale.ENGLISH);
            if (!"".equals(proj)) {
                return proj;
            }
        }
        return null;
    }

    /**
     * With zero or one link there is nothing to choose. Otherwise, if every issue with a project
     * prefix has a remembered link that still exists, only those links are asked. Say ABC maps to
     * J1 and XYZ has no entry: then asking for ABC-1 and XYZ-2 uses all links. If no issue has a
     * prefix, or the set is empty, the result is an empty set.
     */
    private Set<ApplicationLink> filterByAffinities(Collection<String> issues, Set<ApplicationLink> linksToTry) {
        if (linksToTry.size() <= 1) {
            return linksToTry;
        }
        Set<ApplicationLink> filtered = new HashSet<>();
        boolean allHadAffinity = true;
        nextIssue:
        for (String issue : issues) {
            String proj = extractJiraProject(issue);
            // Issues without a prefix are skipped and do not force a query of every link.
            if (proj != null) {
                URI id = projectAffinities.get(proj);
                if (id != null) {
                    for (ApplicationLink link : linksToTry) {
                        URI uri = link.getDisplayUrl();
                        if (id.equals(uri)) {
                            filtered.add(link);
                            continue nextIssue;
                        }
                    }
                    //remembered link no longer exists
                    projectAffinities.remove(proj);
                }
                allHadAffinity = false;
            }
        }
        if (allHadAffinity) {
            return filtered;
        } else {
            return linksToTry;
        }
    }

    /**
     * Walks the URL-sorted links and returns the URL at index pos, or null when pos is out of
     * range.
     */
    private URI byPosition(int pos) {
        Iterator<Map.Entry<URI, ApplicationLink>> it = jiraLinks.entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry<URI, ApplicationLink> entry = it.next();
            if (pos == i) {
                return entry.getKey();
            }
            i++;
        }
        return null;
    }

    /**
     * Reverse of byPosition: the index of uri in sorted order, or -1 when it is not a current
     * link.
     */
    private int position(URI uri) {
        Iterator<Map.Entry<URI, ApplicationLink>> it = jiraLinks.entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry<URI, ApplicationLink> entry = it.next();
            URI u = entry.getKey();
            if (u.equals(uri)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Throws when the server has no Jira link at all, even if linksToTry is empty. Each link gets
     * one slot in result and errors, indexed by loop order, and one latch count. Every link either
     * records an error at once or runs queryAsync, which fills its slot and counts down.
     */
    private Map query(Set<ApplicationLink> linksToTry, Set<String> issues, String additionalJQL) {
        if (jiraLinks.isEmpty()) throw new RuntimeException("Missing Jira link");
        // Keys are trimmed, upper-cased and deduplicated, so " abc-1" and "ABC-1" count once
        // toward issueCount.
        Set<String> noDuplicates = new TreeSet<>();
        for (String issue : issues) {
            issue = issue.trim().toUpperCase(Locale.ENGLISH);
            noDuplicates.add(issue);
        }
        issues = noDuplicates;
        int issueCount = issues.size();

        additionalJQL = additionalJQL != null ? additionalJQL.trim() : "";
        int jiras = linksToTry.size();
        Map[] result = new Map[jiras];
        RuntimeException[] errors = new RuntimeException[jiras];
        CountDownLatch latch = new CountDownLatch(jiras);
        int position = 0;
        for (ApplicationLink link : linksToTry) {
            try {
                ApplicationLinkRequest req;
                try {
                    ApplicationLinkRequestFactory alrf = link.createAuthenticatedRequestFactory();
                    req = alrf.createRequest(Request.MethodType.POST, "/rest/api/2/search");
                    req.setSoTimeout(5 * 60 * 1000);
                    req.setConnectionTimeout(60 * 1000);
                } catch (CredentialsRequiredException cre) {
                    // The message shows the link's index in URL order, which is the index
                    // getDanceUrl takes, not the slot index. The latch is counted down here
                    // because no runnable will run for this link.
                    int pos = position(link.getDisplayUrl());
                    errors[position] = new RuntimeException("Missing Jira credentials (" + pos + ") " + cre);
                    latch.countDown();
                    continue;
                }

                req.setHeader("Content-Type", "application/json");
                // For example, issues {ABC-1, XYZ-2} and the extra clause status=Done give KEY
                // IN(ABC-1,XYZ-2)AND(status=Done), with the extra clause passed through
                // JSONUtil.safeForJSON first.
                StringBuilder jql = new StringBuilder(issues.size() * 10);
                jql.append("KEY IN(");
                for (String issue : issues) {
                    jql.append(issue).append(',');
                }
                jql.setCharAt(jql.length() - 1, ')');
                if (!"".equals(additionalJQL)) {
                    jql.append("AND(" + JSONUtil.safeForJSON(additionalJQL)).append(')');
                }
                //!\\ POST with raw JSON instead of literal structured JSON
                String jsonToSend = "{" + q("fields") + ":[" + q("status") + "," + q("assignee") + "],";
                // Asks for the status and assignee fields and for the changelog, which the extract
                // methods read for moved keys, with at most 99 issues per link.
                jsonToSend += q("validateQuery") + ":false,";
                jsonToSend += q("maxResults") + ":99,";
                jsonToSend += q("expand") + ":[" + q("changelog") + "],";
                jsonToSend += q("jql") + ":" + q(jql) + "}";

                // The identity lookup is keyed by the user Jira sees, so an impersonated call
                // caches the impersonator's Jira identity.
                ApplicationUser currentUser = getJiraUser();
                String cu = currentUser.getName();
                JiraUser ju = BITBUCKET_TO_JIRA_USERS.get(cu);
                Long lastLookup = ju != null ? ju.created : null;
                Long now = System.currentTimeMillis();
                // Refreshes when there is no entry or it is older than 86,400,000 ms, which is one
                // day. After one link stores a fresh entry, later links in the same loop skip the
                // lookup.
                if (lastLookup == null || now - lastLookup > (1000 * 60 * 60 * 24)) {
                    try {
                        ApplicationLinkRequestFactory alrf = link.createAuthenticatedRequestFactory();
                        //isAuthenticated
                        ApplicationLinkRequest alr = alrf.createRequest(Request.MethodType.GET, "/rest/auth/latest/session");
                        alr.setSoTimeout(5 * 60 * 1000);
                        alr.setConnectionTimeout(60 * 1000);
                        String jsonResponse = alr.execute();
                        Map<String, String> m = (Map<String, String>) Java2Json.parseToMap(jsonResponse);
                        String jiraUserName = m.get("name");
                        String selfRef = m.get("self");
                        // The email falls back to the Jira user name when there is no self link or
                        // the profile request fails.
                        String jiraEmail = jiraUserName;
                        if (selfRef != null) {
                            try {
                                alr = alrf.createRequest(Request.MethodType.GET, selfRef);
                                alr.setSoTimeout(5 * 60 * 1000);
                                alr.setConnectionTimeout(60 * 1000);
                                jsonResponse = alr.execute();
                                m = (Map<String, String>) Java2Json.parseToMap(jsonResponse);
                                jiraEmail = m.get("emailAddress");
                            } catch (CredentialsRequiredException cre) {
                                throw new RuntimeException("CredentialsRequiredException should be impossible here: " + cre);
                            } catch (ResponseException e) {
                                //failed to impersonate or to verify impersonator
                            }
                        }
                        // Reached only when the session lookup succeeded; a ResponseException from
                        // it leaves the cache as it was, and the search still goes ahead.
                        ju = new JiraUser(jiraUserName, jiraEmail);
                        BITBUCKET_TO_JIRA_USERS.put(cu, ju);
                    } catch (CredentialsRequiredException cre) {
                        throw new RuntimeException("CredentialsRequiredException should be impossible here: " + cre);
                    } catch (ResponseException e) {
                        //failed to impersonate or to verify impersonator
                    }
                }

                Runnable r = queryAsync(link, position, jsonToSend, req, result, errors, latch);
                // The last link runs on the calling thread and the others on new threads. With a
                // single link, no thread is started.
                if (position == jiras - 1) {
                    r.run();
                } else {
                    new Thread(r).start();
                }
            } finally {
                position++;
            }
        }
        try {
            // Blocks until every link has either recorded an error or finished its runnable.
            latch.await();
        } catch (InterruptedException ie) {
            throw new RuntimeException("Control-Freak latch countdown interrupted: " + ie, ie);
        }
        Map toReturn = null;
        // The first non-null reply is reused as the merged map: later replies append their issues
        // to its list and add their total. For example, totals 2 and 1 become 3.
        for (Map json : result) {
            if (json != null) {
                if (toReturn == null) {
                    toReturn = json;
                } else {
                    List list = (List) toReturn.get("issues");
                    List more = (List) json.get("issues");
                    list.addAll(more);
                    long total = (long) toReturn.get("total");
                    long moreTotal = (long) json.get("total");
                    toReturn.put("total", total + moreTotal);
                }
            }
        }
        long total = -1;
        if (toReturn != null) {
            total = (long) toReturn.get("total");
        }
        // Succeeds when the summed total reaches the number of distinct keys asked for, even if
        // another link failed. For example, 3 keys asked and 3 found.
        if (total >= issueCount) {
            //success, even if buggy jira host failed to respond later
            return toReturn;
        }
        // Otherwise the first error in slot order is thrown. With no errors, the partial merge, or
        // null when no link replied, is returned.
        for (RuntimeException re : errors) {
            if (re != null) {
                throw re;
            }
        }
        return toReturn;
    }

    /**
     * Posts the search body, parses the reply into the link's slot and learns affinities. Failures
     * become a RuntimeException in the same slot. The finally block counts the latch down on every
     * path, so the await in query cannot wait forever on this runnable.
     */
    private static Runnable queryAsync(ApplicationLink link, int position, String jsonToSend, ApplicationLinkRequest req, Map[] resultHolder, RuntimeException[] errorHolder, CountDownLatch latch) {
        return new Runnable() {
            public void run() {
                try {
                    String jsonResponse = null;
                    try {
                        req.setEntity(jsonToSend);
                        jsonResponse = req.execute();
                        Map m = Java2Json.parseToMap(jsonResponse);
                        Long total = (Long) m.get("total");
                        // Each returned key, including keys the issue had before a move, maps its
                        // project prefix to this link, so later queries for that project can skip
                        // other links.
                        if (total > 0) {
                            //TODO: split affinities by build or function   :/
                            Map<String, String> keys = extractJiraKeys(m);
                            for (String key : keys.keySet()) {
                                String proj = extractJiraProject(key);
                                projectAffinities.put(proj, link.getDisplayUrl());
                            }
                        }
                        resultHolder[position] = m;
                    } catch (ResponseStatusException rse) {
                        // A 401 is reported as bad credentials; any other status reports the code,
                        // the body sent and the body received.
                        Response r = rse.getResponse();
                        int code = r.getStatusCode();
                        try {
                            String result = r.getResponseBodyAsString();
                            if (code == 401) {
                                errorHolder[position] = new RuntimeException("Invalid Jira credentials (" + position + ") " + rse);
                            } else {
                                errorHolder[position] = new RuntimeException("Bad Jira HTTP POST=" + code + " SENT=" + jsonToSend + " RECV=" + result);
                            }
                        } catch (ResponseException re) {
                            errorHolder[position] = new RuntimeException("Bad Jira HTTP POST=" + code + " (and getBodyAsString() failed too)");
                        }
                    } catch (RuntimeException | ResponseException je) {
                        // A null response means the failure came before any reply arrived.
                        // Otherwise the reply arrived but could not be used, which includes a
                        // missing total.
                        if (jsonResponse == null) {
                            errorHolder[position] = new RuntimeException("JQL request to Jira failed: " + jsonToSend + " - " + je);
                        } else {
                            errorHolder[position] = new RuntimeException("Cannot parse JSON received from Jira: " + jsonResponse);
                        }
                    }
                } finally {
                    latch.countDown();
                }
            }
        };
    }

    public static Map<String, String> extractJiraKeys(Map json) {
        return extractJiraKeys(json, Collections.emptySet());
    }

    /**
     * Maps each issue key to its status name in reply order, skipping issues whose upper-cased
     * status is in statusBlacklist, so the blacklist must hold upper-case names. A null json gives
     * an empty map.
     */
    public static Map<String, String> extractJiraKeys(Map json, Set<String> statusBlacklist) {
        Map<String, String> result = new LinkedHashMap<>();
        if (json == null) {
            return result;
        }
        int i = 0;
        try {
            List<Map> list = (List<Map>) json.get("issues");
            for (Map issueJson : list) {
                String key = (String) issueJson.get("key");

                boolean isValid;
                String status;
                try {
                    Map statusObj = (Map) ((Map) issueJson.get("fields")).get("status");
                    status = (String) statusObj.get("name");
                    String STATUS = status.toUpperCase(Locale.ENGLISH);
                    isValid = !statusBlacklist.contains(STATUS);
                } catch (RuntimeException je) {
                    throw new RuntimeException("JSON failed - result.issues[" + i + "].fields.status.name - " + je, je);
                }

                if (isValid) {
                    result.put(key, status);

                    // Keys the issue held before or after a move are added too, with the same
                    // status, so a search by an old key still finds it.
                    for (String alias : allJiraKeyAliasesIncludingMoves(issueJson)) {
                        result.put(alias, status);
                    }
                }
                i++;
            }
        } catch (RuntimeException je) {
            throw new RuntimeException("JSON failed - result.issues[" + i + "].key - " + je, je);
        }
        return result;
    }

    /**
     * Collects fromString and toString of every changelog item whose field is "key", tolerating a
     * missing level. For example, a move from OLD-5 to NEW-9 gives {NEW-9, OLD-5}.
     */
    private static Set<String> allJiraKeyAliasesIncludingMoves(Map issueJson) {
        Set<String> jiraAliases = new TreeSet<>();
        Map changelog = (Map) issueJson.get("changelog");
        if (changelog != null) {
            List<Map> histories = (List<Map>) changelog.get("histories");
            if (histories != null) {
                for (Map history : histories) {
                    List<Map<String, String>> items = (List<Map<String, String>>) history.get("items");
                    if (items != null) {
                        for (Map<String, String> item : items) {
                            String field = item.get("field");
                            if ("key".equalsIgnoreCase(field)) {
                                String from = item.get("fromString");
                                String to = item.get("toString");
                                if (from != null) {
                                    jiraAliases.add(from);
                                }
                                if (to != null) {
                                    jiraAliases.add(to);
                                }
                            }
                        }
                    }
                }
            }
        }
        return jiraAliases;
    }

    /**
     * Maps each issue key, and its moved-key aliases, to the assignee's email. A missing or null
     * assignee, or one without an email, gives "Unassigned".
     */
    public Map<String, String> extractJiraKeyToAssignee(Map json) {
        Map<String, String> result = new LinkedHashMap<>();
        if (json == null) {
            return result;
        }
        int i = 0;
        try {
            List<Map> issues = (List<Map>) json.get("issues");
            for (Map issue : issues) {
                String key = (String) issue.get("key");
                String email = null;
                try {
                    Map fields = (Map) issue.get("fields");
                    if (fields.containsKey("assignee")) {
                        Map assignee = (Map) fields.get("assignee");
                        if (assignee != null) {
                            email = (String) assignee.get("emailAddress");
                        }
                    }
                    if (email == null) {
                        email = "Unassigned";
                    }
                } catch (RuntimeException je) {
                    throw new RuntimeException("JSON failed - result.issues[" + i + "].fields.assignee.emailAddress - " + je, je);
                }
                result.put(key, email);

                for (String alias : allJiraKeyAliasesIncludingMoves(issue)) {
                    result.put(alias, email);
                }
            }
        } catch (RuntimeException je) {
            throw new RuntimeException("JSON failed - result.issues[" + i + "].key - " + je, je);
        }
        return result;
    }

    /**
     * Adds the quotes only, with no escaping, so the value must already fit inside a JSON string.
     */
    private static String q(Object o) {
        return "\"" + o.toString() + "\"";
    }


    //--------------------------------------
    //----------------STATIC----------------
    //--------------------------------------
    public static boolean isJiraId(String s) {
        return STRICT_JIRA.matcher(s).matches();
    }

    /**
     * Finds a key anywhere in s, even inside a longer token: "x1-ABC-12" contains "ABC-12".
     */
    public static boolean containsJiraId(String s) {
        return LOOSE_JIRA.matcher(s).find();
    }

    /**
     * Returns every loose match in order of first appearance, without repeats. For example, "ABC-1
     * and ABC-1, XY_2-7" gives {ABC-1, XY_2-7}.
     */
    public static LinkedHashSet<String> extractJiraIds(String s) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Matcher m = LOOSE_JIRA.matcher(s);
        while (m.find()) {
            result.add(m.group());
        }
        return result;
    }

    /**
     * Takes a bracket group only when every token in it is a strict key. For example, "[ABC-1,
     * DEF-2] fix [ABC-3 foo]" gives {ABC-1, DEF-2}; the second group fails on "foo". An empty "[]"
     * gives nothing.
     */
    public static LinkedHashSet<String> extractJiraIdsInBrackets(String s) {
        LinkedHashSet<String> jiras = new LinkedHashSet<>();
        String[] toks = s.split("\\[");
        for (int i = 1; i < toks.length; i++) {
            String tok = toks[i];
            int x = tok.indexOf(']');
            if (x >= 0) {
                tok = tok.substring(0, x).trim();
                String[] subsplit = tok.split("[ \\t\\n\\x0B\\f\\r,;\\|]+"); //split by whitespace or , ; |
                List<String> subJiras = new ArrayList<>();
                for (String subtok : subsplit) {
                    if (!isJiraId(subtok)) {
                        subJiras.clear();   //not all were JiraID, jump out of this []
                        break;
                    }
                    subJiras.add(subtok);
                }
                jiras.addAll(subJiras);
            }
        }
        return jiras;
    }
}
