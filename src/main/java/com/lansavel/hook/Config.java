/*
 * Stores and resolves the hook's settings in a PluginSettings store at three scopes: a global
 * entry under each full key, a project entry with "_" and the project id appended, and a
 * repository entry with "_r_" and the repository id appended. getEffectiveValue reads the
 * repository entry first, then the project entry, then the global one, and checks the value
 * against the static ALLOWED_VALS table, falling back to DEFAULT_VALS. Keys are grouped into
 * override sections, and a project or repository only keeps its own entries for keys whose "o_"
 * override flag is submitted. putSettings turns an HTTP form submission into those entries, while
 * getContext and handleOverrides build the value and flag map that the configuration page or a
 * JSON reply shows. The remaining helpers format user and group lists as JSON-like text and
 * convert between form arrays and plain maps.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All state lives in the static tables, which the static initializer at the bottom fills when the
 * class loads, so every helper sees them complete.
 */
public class Config {
    /**
     * Separator between a full key and a project id for project-level entries; for example, banner
     * in project 3 is stored under CONFIG_ROOT + "banner_3".
     */
    public static final String P_KEY = "_";
    /**
     * Separator between a full key and a repository id for repository-level entries; for example,
     * banner in repository 12 is stored under CONFIG_ROOT + "banner_r_12".
     */
    public static final String R_KEY = "_r_";

    /**
     * Canonical letter order for bitmap settings: coalesceBitmap keeps only these letters, in this
     * order, and letter case matters.
     */
    public static final String FULL_BITMAP = "Hdpbfhrto";
    /**
     * The same letters without 't', used as the default for COMMIT_POLICY_NO_FOXTROTS_ON.
     */
    public static final String FULL_BITMAP_NO_TAGS = "Hdpbfhro";

    /**
     * Prefix of every full key, which simpleKey strips to get form and context names. It contains
     * no '_', and neither does any simple name, which getValue(String, PluginSettings) relies on
     * when it cuts a scoped key back at its first '_'.
     */
    private static final String CONFIG_ROOT = "com.bit-booster.hook.config.";
    /**
     * Full setting names used as global PluginSettings keys; after simpleKey they double as HTML
     * form field names and context keys.
     */
    public static final String CONFIG_VERSION = CONFIG_ROOT + "configVersion";
    public static final String BRANCH_PATH_WHITELIST_JSON = CONFIG_ROOT + "branchPathWhitelistJson";
    public static final String HOOK_ENABLED_FOR_REGULARS = CONFIG_ROOT + "hookEnabledForRegulars";
    public static final String HOOK_ENABLED_FOR_EMPTIES = CONFIG_ROOT + "hookEnabledForEmpties";
    public static final String HOOK_ENABLED_FOR_FORKS = CONFIG_ROOT + "hookEnabledForForks";
    public static final String HOOK_ENABLED_FOR_PERSONALS = CONFIG_ROOT + "hookEnabledForPersonals";
    public static final String HOOK_ENABLED_FOR_PERSONAL_FORKS = CONFIG_ROOT + "hookEnabledForPersonalForks";
    public static final String HOOK_LOCKED_FOR_PROJECTS = CONFIG_ROOT + "lockedForProjects";
    public static final String HOOK_LOCKED_FOR_REGULARS = CONFIG_ROOT + "lockedForRegulars";
    public static final String HOOK_LOCKED_FOR_FORKS = CONFIG_ROOT + "lockedForForks";
    public static final String HOOK_LOCKED_FOR_PERSONAL_PROJECTS = CONFIG_ROOT + "lockedForPersonalProjects";
    public static final String HOOK_LOCKED_FOR_PERSONALS = CONFIG_ROOT + "lockedForPersonals";
    public static final String HOOK_LOCKED_FOR_PERSONAL_FORKS = CONFIG_ROOT + "lockedForPersonalForks";
    public static final String HOOK_EXEMPT_ALL_SERVICE_ACCOUNTS = CONFIG_ROOT + "hookExemptAllServiceAccounts";
    public static final String HOOK_EXEMPTIONS_USERS = CONFIG_ROOT + "hookExemptionsUsers";
    public static final String HOOK_EXEMPTIONS_GROUPS = CONFIG_ROOT + "hookExemptionsGroups";
    public static final String BANNER = CONFIG_ROOT + "banner";
    public static final String COMMIT_MESSAGE_MAX_LENGTH = CONFIG_ROOT + "commitMessageMaxLength";
    public static final String COMMIT_POLICY_BLOCK_LARGE = CONFIG_ROOT + "commitPolicyBlockLarge";
    public static final String COMMIT_POLICY_MAX_SIZE = CONFIG_ROOT + "commitPolicyMaxSize";
    public static final String COMMIT_POLICY_PATTERN_SIZE = CONFIG_ROOT + "commitPolicyPatternSize";
    public static final String COMMIT_POLICY_BLOCK_PATTERN_ENABLED = CONFIG_ROOT + "commitPolicyBlockPatternEnabled";
    public static final String COMMIT_POLICY_BLOCK_PATTERN = CONFIG_ROOT + "commitPolicyBlockPattern";
    public static final String COMMIT_POLICY_MENTION_LFS = CONFIG_ROOT + "commitPolicyMentionLFS";
    public static final String AUTHOR_VALIDATE = CONFIG_ROOT + "authorValidate";
    public static final String VALIDATE_EMAIL_ONLY = CONFIG_ROOT + "validateEmailOnly";
    public static final String COMMITTER_VALIDATE = CONFIG_ROOT + "committerValidate";
    public static final String COMMITTER_IS_CURRENT_USER = CONFIG_ROOT + "committerIsCurrentUser";
    public static final String TAG_CREATES_ALLOWED = CONFIG_ROOT + "tagCreatesAllowed";
    public static final String TAG_DELETES_ALLOWED = CONFIG_ROOT + "tagDeletesAllowed";
    public static final String TAG_CREATES_MATCH_REGEX = CONFIG_ROOT + "tagCreatesMatchRegex";
    public static final String TAG_CREATES_WHO = CONFIG_ROOT + "tagCreatesWho";
    public static final String TAG_DELETES_WHO = CONFIG_ROOT + "tagDeletesWho";
    public static final String TAG_EDITS_WHO = CONFIG_ROOT + "tagEditsWho";
    public static final String TAG_CREATES_BLOCK_CASE_INSENSITIVES = CONFIG_ROOT + "tagCreatesBlockCaseInsensitive";
    public static final String TAG_REGEX = CONFIG_ROOT + "tagRegex";
    public static final String TAG_TYPES = CONFIG_ROOT + "tagTypes";
    public static final String TAG_ALLOW_NON_COMMIT = CONFIG_ROOT + "tagAllowNonCommit";
    public static final String BRANCH_CREATES_MATCH_JIRA = CONFIG_ROOT + "branchCreatesMatchJira";
    public static final String BRANCH_CREATES_MATCH_JIRA_DEEP = CONFIG_ROOT + "branchCreatesMatchJiraDeep";
    public static final String BRANCH_CREATES_MATCH_JIRA_EXCEPT_RELEASE = CONFIG_ROOT + "branchCreatesMatchJiraExceptRelease";
    public static final String BRANCH_CREATES_MATCH_MODEL = CONFIG_ROOT + "branchCreatesMatchModel";
    public static final String BRANCH_CREATES_MATCH_REGEX = CONFIG_ROOT + "branchCreatesMatchRegex";
    public static final String BRANCH_CREATES_REGEX = CONFIG_ROOT + "branchCreatesRegex";
    public static final String BRANCH_CREATES_WHITELIST = CONFIG_ROOT + "branchCreatesWhitelist";
    public static final String BRANCH_CREATES_BLOCK_CASE_INSENSITIVES = CONFIG_ROOT + "branchCreatesBlockCaseInsensitive";
    public static final String BRANCH_CREATES_BLOCK_NON_ADMINS = CONFIG_ROOT + "branchCreatesBlockNonAdmins";
    public static final String COMMIT_POLICY_JIRAS_ON = CONFIG_ROOT + "commitPolicyJirasOn";
    public static final String COMMIT_POLICY_JIRAS_ON_REGEX = CONFIG_ROOT + "commitPolicyJirasOnRegex";
    public static final String COMMIT_POLICY_JIRAS_ON_REGEX_ENABLED = CONFIG_ROOT + "commitPolicyJirasOnRegexEnabled";
    public static final String COMMIT_POLICY_NO_FOXTROTS_PUSH_OR_MERGE = CONFIG_ROOT + "commitPolicyNoFoxtrotsPushOrMerge";
    public static final String COMMIT_POLICY_NO_FOXTROTS_ON = CONFIG_ROOT + "commitPolicyNoFoxtrotsOn";
    public static final String COMMIT_POLICY_NO_EMPTIES_ON = CONFIG_ROOT + "commitPolicyNoEmptiesOn";
    public static final String MERGE_POLICY_FF_ON = CONFIG_ROOT + "mergePolicyFFOn";
    public static final String MERGE_POLICY_SQUASH_ON = CONFIG_ROOT + "mergePolicySquashOn";
    public static final String MERGE_POLICY_APPROVALS_ENABLED = CONFIG_ROOT + "mergePolicyApprovalsEnabled";
    public static final String MERGE_POLICY_APPROVALS_ON = CONFIG_ROOT + "mergePolicyApprovalsOn";
    public static final String MERGE_POLICY_APPROVALS_ALL = CONFIG_ROOT + "mergePolicyApprovalsAll";
    public static final String MERGE_POLICY_APPROVALS_MIN = CONFIG_ROOT + "mergePolicyApprovalsMin";
    public static final String MERGE_POLICY_APPROVALS_IGNORE_SELF = CONFIG_ROOT + "mergePolicyApprovalsIgnoreSelf";
    public static final String MERGE_POLICY_APPROVALS_IGNORE_RO = CONFIG_ROOT + "mergePolicyApprovalsIgnoreRO";
    public static final String MERGE_POLICY_DISAPPROVALS_ENABLED = CONFIG_ROOT + "mergePolicyDisapprovalsEnabled";
    public static final String MERGE_POLICY_DISAPPROVALS_ON = CONFIG_ROOT + "mergePolicyDisapprovalsOn";
    public static final String MERGE_POLICY_DISAPPROVALS_MIN = CONFIG_ROOT + "mergePolicyDisapprovalsMin";
    public static final String MERGE_POLICY_DISAPPROVALS_IGNORE_RO = CONFIG_ROOT + "mergePolicyDisapprovalsIgnoreRO";
    public static final String PUSH_POLICY_NO_DELETES_ON = CONFIG_ROOT + "pushPolicyNoDeletesOn";
    public static final String PUSH_POLICY_NO_REWRITES_ON = CONFIG_ROOT + "pushPolicyNoRewritesOn";
    public static final String PUSH_POLICY_PRS_ONLY_ON = CONFIG_ROOT + "pushPolicyPRsOnlyOn";
    public static final String PUSH_POLICY_NEW_BRANCH_EXCEPTION_ENABLED = CONFIG_ROOT + "pushPolicyNewBranchExceptionEnabled";
    public static final String PUSH_POLICY_NEW_BRANCH_EXCEPTION_USER = CONFIG_ROOT + "pushPolicyNewBranchExceptionUser";
    public static final String PUSH_POLICY_MULTI_REWRITES_ALLOWED = CONFIG_ROOT + "pushPolicyMultiRewritesAllowed";
    public static final String JIRAS_EXIST = CONFIG_ROOT + "jirasExist";
    public static final String JIRAS_IN_BRACKETS = CONFIG_ROOT + "jirasInBrackets";
    public static final String JIRAS_IN_FIRST_LINE = CONFIG_ROOT + "jirasInFirstLine";
    public static final String JIRA_IMPERSONATOR = CONFIG_ROOT + "jiraImpersonator";
    public static final String JIRA_IMPERSONATOR_WHEN = CONFIG_ROOT + "jiraImpersonatorWhen";
    public static final String JIRAS_HAVE_VALID_STATUS = CONFIG_ROOT + "jirasHaveValidStatus";
    public static final String JIRAS_MATCH_AUTHOR = CONFIG_ROOT + "jirasMatchAuthor";
    public static final String JIRAS_MATCH_JQL = CONFIG_ROOT + "jirasMatchJQL";
    public static final String JIRAS_JQL = CONFIG_ROOT + "jirasJQL";
    public static final String JIRAS_STATUS_BLACKLIST = CONFIG_ROOT + "jirasStatusBlacklist";
    public static final String JIRAS_PROJECT_BLACKLIST = CONFIG_ROOT + "jirasProjectBlacklist";
    public static final String JIRAS_PROJECT_WHITELIST = CONFIG_ROOT + "jirasProjectWhitelist";
    public static final String COMMIT_IGNORE_MERGES = CONFIG_ROOT + "commitIgnoreMerges";
    public static final String COMMIT_IGNORE_REBASES = CONFIG_ROOT + "commitIgnoreRebases";
    public static final String COMMIT_IGNORE_SUBMODULES = CONFIG_ROOT + "commitIgnoreSubmodules";
    public static final String COMMIT_IGNORE_PATTERN = CONFIG_ROOT + "commitIgnorePattern";
    public static final String COMMIT_IGNORE_PATTERN_IS_PREFIX = CONFIG_ROOT + "commitIgnorePatternIsPrefix";
    public static final String COMMIT_IGNORE_PATTERN_TEXT = CONFIG_ROOT + "commitIgnorePatternText";
    public static final String COMMIT_MUST_MATCH_REGEX = CONFIG_ROOT + "commitMustMatchRegex";
    public static final String COMMIT_MUST_REF_JIRA = CONFIG_ROOT + "commitMustRefJira";
    public static final String COMMIT_MESSAGE_REGEX = CONFIG_ROOT + "commitRegex";
    public static final String COMMIT_MESSAGE_REGEX_MISS = CONFIG_ROOT + "commitRegexMiss";

    /**
     * Group override flags: OVERRIDE_GROUPS maps each one to its member keys, and a submitted
     * group flag sets the per-element "o_" flag of every member in putSettings.
     */
    public static final String O_ENABLED = "o_enabled";
    public static final String O_LOCKED = "o_locked";
    public static final String O_EXEMPTIONS = "o_exemptions";
    public static final String O_GENERAL = "o_general";
    public static final String O_MERGE = "o_merge";
    public static final String O_BRANCH = "o_branch";
    public static final String O_BRANCH_NAMING = "o_branchNaming";
    public static final String O_TAG_NAMING = "o_tagNaming";
    public static final String O_JIRA = "o_jira";
    public static final String O_JIRA_ADVANCED = "o_jiraAdvanced";
    public static final String O_JIRA_REF_POLICY = "o_jiraRef";
    public static final String O_JIRA_WHITELIST = "o_jiraWhitelist";

    /**
     * Maps a full key to its allowed lowercase values, or to a single "<TEXT>" or "<BITMAP>"
     * marker meaning free text or a bitmap of FULL_BITMAP letters.
     */
    private static final Map<String,Set<String>> ALLOWED_VALS = new TreeMap<String,Set<String>>();
    /**
     * Fallback value per full key. Its key set drives the loops in getContext and putSettings, so
     * a key missing here is neither shown nor saved.
     */
    private static final Map<String,String> DEFAULT_VALS = new TreeMap<String,String>();
    /**
     * Maps a group flag such as O_GENERAL to the full keys it governs.
     */
    public static final Map<String,Set<String>> OVERRIDE_GROUPS = new TreeMap<String,Set<String>>();
    /**
     * The same groups with member keys reduced to simple names.
     */
    public static final Map<String,Set<String>> OVERRIDE_GROUPS_SIMPLE_NAMES = new TreeMap<String,Set<String>>();
    /**
     * Maps each member full key back to its group flag. Keys outside every group, such as
     * CONFIG_VERSION and BRANCH_PATH_WHITELIST_JSON, have no entry, so handleOverrides and
     * extractMissingKeys never visit them.
     */
    public static final Map<String,String> OVERRIDE_GROUPS_INVERTED = new TreeMap<String,String>();

    private static final Set<String> REPO_TYPES;

    /**
     * Returns a sorted TreeSet, so duplicates collapse and a null array gives an empty set; for
     * example, setOf("yes", "no", "no") is [no, yes].
     */
    public static Set<String> setOf(String ... args) {
        Set<String> set = new TreeSet<String>();
        if (args != null) {
            for (String s : args) {
                set.add(s);
            }
        }
        return set;
    }

    /**
     * Case-insensitive: "Both" and "MERGE" give true, while null, "no" and "push" give false.
     */
    public static boolean allowsMerge(String s) {
        return (s != null) && (s.equalsIgnoreCase("both") || s.equalsIgnoreCase("merge"));
    }

    /**
     * Counterpart of allowsMerge: "both" or "push" in any case give true, while null, "no" and
     * "merge" give false.
     */
    public static boolean allowsPush(String s) {
        return (s != null) && (s.equalsIgnoreCase("both") || s.equalsIgnoreCase("push"));
    }

    /**
     * Passes a null context so the overload below creates a fresh LinkedHashMap.
     */
    public static Map<String,Object> getContext(PluginSettings settings, Project p, Repository r) {
        return getContext(null, settings, p, r);
    }

    /**
     * Writes the effective value of every DEFAULT_VALS key under its simple name, replacing any
     * entry the caller's map already has. A new LinkedHashMap keeps the sorted order of
     * DEFAULT_VALS' keys.
     */
    public static Map<String,Object> getContext(Map<String,Object> context, PluginSettings settings, Project p, Repository r) {
        if (context == null) {
            context = new LinkedHashMap<String,Object>();
        }
        for (String k : DEFAULT_VALS.keySet()) {
            context.put(simpleKey(k), getEffectiveValue(k, p, r, settings));
        }

        // Cannot be null: JIRA_IMPERSONATOR has a default, and getEffectiveValue turns a missing
        // value into "".
        String jiraImpersonator = (String) context.get(simpleKey(JIRA_IMPERSONATOR));
        if (! jiraImpersonator.contains("@")) {
            context.put(simpleKey(JIRA_IMPERSONATOR), "<email>"); // must look like valid email to be valid for HTML form
        }
        return context;
    }

    /**
     * True when the default is empty, "no" in any case, or missing. For example, BANNER ("") and
     * AUTHOR_VALIDATE ("no") give true, while HOOK_ENABLED_FOR_REGULARS ("yes") and
     * BRANCH_CREATES_WHITELIST give false. For these keys, removing an entry reads back as the
     * same negative value.
     */
    private static boolean hasNegativeDefault(String k) {
        String v = DEFAULT_VALS.get(k);
        v = (v != null) ? v.trim() : "";
        return "".equals(v) || "no".equalsIgnoreCase(v);
    }

    /**
     * For "<TEXT>" and "<BITMAP>" keys, "<EMPTY>" is returned, which coalesce turns back into "".
     * Keys whose allowed set contains "no" get "no". Anything else, such as TAG_TYPES, gets null.
     */
    private static String getAllowedNegative(String k) { // value that stands for an empty / negative setting of this key
        Set<String> set = ALLOWED_VALS.get(k);
        if (set.size() == 1) {
            String pop = set.iterator().next();
            if ("<TEXT>".equals(pop) || "<BITMAP>".equals(pop)) {
                return "<EMPTY>";
            }
        }
        if (set.contains("no")) {
            return "no";
        }
        return null;
    }

    /**
     * Writes at repository level (2); putSetting takes the project from the repository itself.
     */
    public static void putRepoSetting(String k, String v, Repository r, PluginSettings settings) {
        putSetting(2, k, v, r, null, settings);
    }

    /**
     * level 0 writes the global key, 1 the project key and 2 the repository key. A level whose
     * scope object is missing, such as 2 with r null, writes nothing.
     */
    public static void putSetting(int level, String k, String v, Repository r, Project p, PluginSettings settings) {
        String rootKey = k;
        boolean isRemoval = false;
        // A blank or "no" value on a key with a negative default removes the entry, so reads fall
        // through to the next outer scope. For example, "" for BANNER at repository level lets the
        // project or global banner show.
        if ((v == null) || "".equals(v) || Strings.isNo(v)) { // put default negative
            if (hasNegativeDefault(k)) {
                isRemoval = true;
            }
        }
        // Any other blank is stored as an explicit negative so it hides outer scopes: "" for
        // HOOK_ENABLED_FOR_REGULARS (default "yes") stores "no". A literal "no" on such a key is
        // not blank and is stored unchanged.
        if (! isRemoval && ((v == null) || "".equals(v.trim()))) {
            // erase setting back to all negative default
            v = getAllowedNegative(k);
        }
        // Lets a project-level write (level 1) work when only the repository was given.
        if ((p == null) && (r != null)) {
            p = r.getProject();
        }
        // Both scoped names use the full key, matching how getEffectiveValue and getRepoKeyVal
        // read them back.
        String pKey = (p != null) ? (k + P_KEY + p.getId()) : null;
        String rKey = (r != null) ? (k + R_KEY + r.getId()) : null;
        if ((level == 2) && (rKey != null)) { // repo level
            if (isRemoval) {
                settings.remove(rKey);
            } else {
                settings.put(rKey, v);
            }
        } else if ((level == 1) && (pKey != null)) { // project level
            if (isRemoval) {
                settings.remove(pKey);
            } else {
                settings.put(pKey, v);
            }
        } else if (level == 0) { // global level
            if (isRemoval) {
                settings.remove(rootKey);
            } else {
                settings.put(rootKey, v);
            }
        }
    }

    public static void putSettings(Map<String,String[]> httpData, Project p, Repository r, PluginSettings settings) {

        Map<String,String> m = new TreeMap<String,String>();
        // Iterating a sorted copy lets the loop add "o_" entries to httpData without a
        // ConcurrentModificationException and gives a fixed order. Entries added here are not
        // revisited by this loop.
        TreeMap<String,String[]> tm = new TreeMap<String,String[]>(httpData); // handle in TreeMap deterministic order
        for (Map.Entry<String,String[]> entry : tm.entrySet()) {
            String k = entry.getKey();
            String[] vArr = entry.getValue();
            if (vArr != null) { // key appears in HTML
                String v = vArr[0];
                // A group flag such as "o_general" sends "yes" to every member's "o_<simpleName>"
                // when Strings.isYes accepts its value, and "no" otherwise. This replaces any
                // per-element flag the form sent. Per-element flags such as "o_banner" are not
                // group keys, so groupKeys is null for them.
                if (k.startsWith("o_")) { // allow config page to set all of a group's child values when set
                    boolean isYes = Strings.isYes(v);
                    Set<String> groupKeys = OVERRIDE_GROUPS.get(k);
                    if (groupKeys != null) {
                        for (String gk : groupKeys) {
                            gk = simpleKey(gk);
                            httpData.put("o_" + gk, new String[] { isYes ? "yes" : "no" });
                        }
                    }
                }
            }
        }

        // HTML5 validation requires a working email address for the impersonator input,
        // so anything without an '@' is treated as empty.
        String[] vals = httpData.get(simpleKey(JIRA_IMPERSONATOR));
        if ((vals != null) && (! vals[0].contains("@"))) {
            vals[0] = "";
            httpData.put(simpleKey(JIRA_IMPERSONATOR), vals);
        }

        // Builds m under full key names; a field absent from the form yields null for its key.
        for (String key : DEFAULT_VALS.keySet()) {
            String k = simpleKey(key);
            String[] v = httpData.get(k);
            String val = (v != null) ? coalesceHttpFormValues(v) : null;
            // k is the simple name here, which is why REPO_TYPES also holds simple names: any
            // submitted value other than "no" for a hook-enabled field is normalized to "yes".
            if ((val != null) && (! Strings.isNo(val)) && REPO_TYPES.contains(k)) {
                val = "yes";
            }

            //sanitize numerics
            switch (key) {
                case COMMIT_MESSAGE_MAX_LENGTH:
                case COMMIT_POLICY_MAX_SIZE:
                case COMMIT_POLICY_PATTERN_SIZE:
                    // A result below zero, such as the -1 fallback handed to Strings.parseLong,
                    // clears the field, so only non-negative numbers are kept.
                    Long l = Strings.parseLong(val, -1L);
                    if (l < 0L) {
                        val = ""; // invalid or negative numbers are cleared
                    }
                    break;
            }

            m.put(key, val);
            // At global scope no override flags are collected, so the storing loop below writes
            // every key.
            if ((r == null) && (p == null)) { // only set globals and repo/project overrides
                continue;
            }
            // The flag is kept in m under "o_" plus the full key, which is the name the storing
            // loop looks up.
            String[] override = httpData.get("o_" + k);
            if (override != null) {
                m.put("o_" + key, override[0]);
            }
        }

        if (r != null) { // hooks must be enabled in either people repos or regular repos
            // Only the first matching branch runs. If regulars is "yes", personals becomes "yes"
            // whatever the others say. If regulars is off and forks is "yes", personal forks
            // becomes "yes". These writes are stored only for keys whose override flag was
            // submitted.
            if (Strings.isYes(m.get(HOOK_ENABLED_FOR_REGULARS))) {
                m.put(HOOK_ENABLED_FOR_PERSONALS, "yes");
            } else if (Strings.isYes(m.get(HOOK_ENABLED_FOR_FORKS))) {
                m.put(HOOK_ENABLED_FOR_PERSONAL_FORKS, "yes");
            } else if (Strings.isYes(m.get(HOOK_ENABLED_FOR_PERSONALS))) {
                m.put(HOOK_ENABLED_FOR_REGULARS, "yes");
            } else if (Strings.isYes(m.get(HOOK_ENABLED_FOR_PERSONAL_FORKS))) {
                m.put(HOOK_ENABLED_FOR_FORKS, "yes");
            }
        }
        // The form's "creates" choice allows creates only; "yes" allows creates and deletes, and
        // any other value neither.
        String deletesAllowed = m.get(TAG_DELETES_ALLOWED);
        // "creates" is not among TAG_DELETES_ALLOWED's allowed values, so it must be translated
        // here before anything is stored.
        if ("creates".equals(deletesAllowed)) {
            m.put(TAG_DELETES_ALLOWED, "no");
            m.put(TAG_CREATES_ALLOWED, "yes");
        } else {
            // TAG_DELETES_ALLOWED keeps its submitted value in this branch; TAG_CREATES_ALLOWED
            // follows it.
            m.put(TAG_CREATES_ALLOWED, Strings.isYes(deletesAllowed) ? "yes" : "no");
        }
        // Storing pass: each real key goes to the narrowest scope given, with a repository taking
        // precedence over a project.
        for (Map.Entry<String,String> entry : m.entrySet()) {
            String k = entry.getKey();
            if (k.startsWith("o_")) { // override values are read together with their keys
                continue;
            }
            String rootKey = k;
            String pKey = (p != null) ? (k + P_KEY + p.getId()) : null;
            String rKey = (r != null) ? (k + R_KEY + r.getId()) : null;
            if (rKey != null) { // repo level
                k = rKey;
            } else if (pKey != null) { // project level
                k = pKey;
            }
            String override = m.get("o_" + rootKey);

            // At project or repository scope, keys without an "o_" flag are left untouched, so
            // they keep inheriting from outer scopes.
            if (((r == null) && (p == null)) || (override != null)) { // only set globals and repo/project overrides
                // Only the exact lowercase "no" clears the scoped entry; any other flag value
                // stores the form value.
                if ("no".equals(override)) { // repo override not in effect - remove changes
                    settings.remove(k);
                    continue;
                }

                String v = entry.getValue();
                // An absent global value on a key with a negative default is removed rather than
                // stored, matching putSetting's removal rule.
                if ((v == null) && (r == null) && (p == null) && hasNegativeDefault(rootKey)) { // global level
                    settings.remove(k);
                    continue;
                }
                // At project or repository scope, even an absent value is stored as the key's
                // negative marker, so it hides outer scopes while its override is on.
                if ((v == null) || "".equals(v.trim())) {
                    v = getAllowedNegative(rootKey);
                }
                settings.put(k, v);
            }
        }
    }

    /**
     * Null or zero-length arrays give null, and a single value is returned as sent, untrimmed.
     * Several values are trimmed and concatenated without the blanks, so ["", " yes "] gives "yes"
     * and all-blank input gives "".
     */
    private static String coalesceHttpFormValues(String[] v) {
        if ((v == null) || (v.length == 0)) {
            return null;
        }

        if (v.length == 1) {
            return v[0];
        }

        // HTML submits e.g. hook enable / disable with multiple values for the same key;
        // join the non-empty ones.
        StringBuilder buf = new StringBuilder();
        for (String s : v) {
            s = (s != null) ? s.trim() : "";
            if (! "".equals(s)) {
                buf.append(s);
            }
        }
        return buf.toString();
    }

    /**
     * For example, CONFIG_ROOT + "banner" becomes "banner", while names without the prefix, such
     * as "o_general", pass through unchanged.
     */
    public static String simpleKey(String fullKey) {
        return (fullKey.startsWith(CONFIG_ROOT)) ? fullKey.substring(CONFIG_ROOT.length()) : fullKey;
    }

    /**
     * Returns 2 for a repository entry, 1 for an entry under the given project, 0 for a global
     * entry and -1 when nothing is stored. The project check uses p as passed, not r's project.
     * Checking the repository also runs getRepoKeyVal's legacy-key migration.
     */
    public static int level(String key, Project p, Repository r, PluginSettings settings) {
        String pKey = (p != null) ? (key + P_KEY + p.getId()) : null;
        String repoVal = (r != null) ? getRepoKeyVal(key, r, settings) : null;
        if (repoVal != null) {
            return 2;
        } else if ((pKey != null) && (settings.get(pKey) != null)) {
            return 1;
        } else if (settings.get(key) != null) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns the raw value stored at the narrowest scope given, with no fallback and no
     * validation: a repository with no own entry gives null even if its project has one. Only the
     * global path applies the allowed values and the default.
     */
    public static String getValue(String k, Project p, Repository r, PluginSettings settings) {
        String pKey = (p != null) ? (k + P_KEY + p.getId()) : null;
        if (r != null) {
            return getRepoKeyVal(k, r, settings);
        } else if (pKey != null) {
            return (String) settings.get(pKey);
        } else {
            return getValue(k, settings);
        }
    }

    /**
     * Returns a sorted set of every context key starting with "o_", which covers both group flags
     * and the per-element flags handleOverrides adds.
     */
    public static Set<String> extractOverrideKeys(Map<String,Object> context) {
        TreeSet<String> overrides = new TreeSet<String>();
        for (String key : context.keySet()) {
            if (key.startsWith("o_")) {
                overrides.add(key);
            }
        }
        return overrides;
    }

    /**
     * Returns the simple names of grouped keys that the context lacks, in sorted order.
     */
    public static Set<String> extractMissingKeys(Map<String, Object> context) {
        TreeSet<String> missing = new TreeSet<String>();
        for (String key : OVERRIDE_GROUPS_INVERTED.keySet()) {
            key = simpleKey(key);
            // tagCreatesAllowed is worked out of tagDeletesAllowed when saved.
            if (! context.containsKey(key) && ! key.equals(simpleKey(TAG_CREATES_ALLOWED))) {
                missing.add(key);
            }
        }
        return missing;
    }

    /**
     * For each grouped key, hasOverride is true when the narrowest scope given has its own entry.
     * With a repository, only the repository entry counts and project entries are ignored. At
     * global scope it is always false.
     */
    public static void handleOverrides(Project p, Repository r, PluginSettings settings, Map<String, Object> context, boolean forJsonGet) {
        for (Map.Entry<String,String> entry : OVERRIDE_GROUPS_INVERTED.entrySet()) {
            String k = entry.getKey();
            String simpleKey = simpleKey(k);
            String overrideKey = entry.getValue();

            String pKey = (p != null) ? (k + P_KEY + p.getId()) : null;
            Boolean hasOverride = (r != null) ? (getRepoKeyVal(k, r, settings)) != null : ((p != null) && (settings.get(pKey) != null));
            if (context != null) {
                // On the JSON path at project or repository scope, inherited values are dropped,
                // so the reply carries only locally overridden values. At global scope nothing is
                // removed.
                if (forJsonGet) {
                    if (((r != null) || (p != null)) && (! hasOverride)) {
                        context.remove(simpleKey);
                    }
                } else {
                    // On the page path, every grouped key gets its own Boolean flag named
                    // "o_<simpleName>".
                    context.put("o_" + simpleKey, hasOverride); // has override for this particular element
                }

                // The group flag ends up true if any element of the group is overridden. Otherwise
                // it is absent on the page path and false on the JSON path.
                if (hasOverride || (forJsonGet && ! Boolean.TRUE.equals(context.get(overrideKey)))) {
                    context.put(overrideKey, hasOverride); // has override for entire override group
                }
            }
        }
    }

    /**
     * Removes the project-level entry of every member of the group, so the project inherits global
     * values again. Repository entries are left alone, and a null project does nothing.
     */
    public static void cancelOverride(String overrideKey, Project p, PluginSettings settings) {
        if (p != null) {
            for (String key : OVERRIDE_GROUPS.get(overrideKey)) {
                String pKey = key + P_KEY + p.getId();
                settings.remove(pKey);
            }
        }
    }

    /**
     * True as soon as any member of the group has a project-level entry; repository entries are
     * not checked.
     */
    public static boolean hasOverride(String overrideKey, Project p, PluginSettings settings) {
        if (p == null) {
            return false;
        }
        for (String key : OVERRIDE_GROUPS.get(overrideKey)) {
            String pKey = key + P_KEY + p.getId();
            if (settings.get(pKey) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies Strings.isYes to the resolved value, so missing and invalid values follow the key's
     * default.
     */
    public static boolean getEffectiveBoolean(String key, Project p, Repository r, PluginSettings settings) {
        return Strings.isYes(getEffectiveValue(key, p, r, settings));
    }

    /**
     * The narrowest scope that has any stored value is chosen first and only then validated. An
     * invalid value therefore falls to the default, not to the next scope: a project "yes" with a
     * repository "maybe" for AUTHOR_VALIDATE resolves to "no". The result is trimmed, and "" is
     * returned when no value results.
     */
    public static String getEffectiveValue(String key, Project p, Repository r, PluginSettings settings) {
        Set<String> ALLOWED = ALLOWED_VALS.get(key);
        String DEFAULT = DEFAULT_VALS.get(key);

        String pKey = (p != null) ? (key + P_KEY + p.getId()) : null;
        String globalVal = (String) settings.get(key);
        String projectVal = (pKey != null) ? ((String) settings.get(pKey)) : null;
        String repoVal = (r != null) ? (getRepoKeyVal(key, r, settings)) : null;
        String val;
        if (repoVal != null) {
            val = coalesce(ALLOWED, DEFAULT, repoVal);
        } else if (projectVal != null) {
            val = coalesce(ALLOWED, DEFAULT, projectVal);
        } else {
            val = coalesce(ALLOWED, DEFAULT, globalVal);
        }

        return (val != null) ? val.trim() : "";
    }

    /**
     * Accepts a global or a scoped key. The tables are looked up under the part before the first
     * '_', while the entry is read under the whole key. For example, CONFIG_ROOT +
     * "authorValidate_r_12" validates against authorValidate's rules and reads the repository 12
     * entry. Null and unknown keys give null.
     */
    public static String getValue(String key, PluginSettings settings) {
        String fullKey = key;
        if (key == null) {
            return null;
        }
        int x = key.indexOf('_');
        if (x >= 0) {
            key = key.substring(0, x);
        }
        Set<String> ALLOWED = ALLOWED_VALS.get(key);
        if (ALLOWED == null) {
            return null;
        }
        String DEFAULT = DEFAULT_VALS.get(key);
        String val = (String) settings.get(fullKey);
        return coalesce(ALLOWED, DEFAULT, val);
    }

    /**
     * A null value returns the default as is. Enumerated keys are compared after trimming and
     * lowercasing, and the normalized form is returned: " Yes " gives "yes", while "maybe" gives
     * the default. Text values come back as stored, untrimmed and with their case, except
     * "<EMPTY>", which gives "".
     */
    private static String coalesce(Set<String> allowedVals, String defaultVal, String val) {
        if (val == null) {
            return defaultVal;
        }
        String v = val.trim().toLowerCase(Locale.ENGLISH);        
        if (allowedVals.size() == 1) {
            String allowed = allowedVals.iterator().next();
            if ("<TEXT>".equals(allowed)) {
                if ("<EMPTY>".equals(val)) {
                    return "";
                }
                return val;
            } else if ("<BITMAP>".equals(allowed)) {
                return coalesceBitmap(val);
            }
        }
        if (allowedVals.contains(v)) {
            return v;
        }
        return defaultVal;
    }

    /**
     * Keeps the letters that appear in FULL_BITMAP, in its order, and drops duplicates and all
     * other characters: "rdHx d" becomes "Hdr". A lowercase 'h' is a separate letter from 'H'.
     * "<EMPTY>" gives "".
     */
    private static String coalesceBitmap(String bitmap) {
        if ("<EMPTY>".equals(bitmap)) {
            return "";
        }
        HashSet<Character> bits = new HashSet<Character>();
        for (Character c : bitmap.toCharArray()) {
            bits.add(c);
        }
        StringBuilder buf = new StringBuilder();
        for (Character c : FULL_BITMAP.toCharArray()) { // orders the bits using a straight-up copy from our template
            if (bits.contains(c)) {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * The legacy name is the project key plus "_" and the repository id, for example CONFIG_ROOT +
     * "banner_3_12". When present, it is moved to CONFIG_ROOT + "banner_r_12", replacing any entry
     * there, before the read. Every read through here can therefore write to settings.
     */
    private static String getRepoKeyVal(String key, Repository r, PluginSettings settings) {
        Project p = r.getProject();
        String pKey = key + P_KEY + p.getId();
        String rKey = key + R_KEY + r.getId();

        String legacyRepoKey = pKey + "_" + r.getId(); // legacy key format, migrated to rKey on read
        Object o = settings.get(legacyRepoKey);
        if (o != null) {
            settings.remove(legacyRepoKey);
            settings.put(rKey, o);
        }
        return (String) settings.get(rKey);
    }

    /**
     * Returns the sorted, de-duplicated group names from a JSON array that userService reports as
     * existing. A JSONException at any point ends the scan and keeps the groups already added, so
     * malformed text gives an empty set.
     */
    public static Set<String> extractValidGroups(String groupsJson, UserService userService) {
        Set<String> set = new TreeSet<String>();
        try {
            JSONArray groups = new JSONArray(groupsJson);
            for (int i = 0; i < groups.length(); i++) {
                String group = groups.getString(i);
                boolean exists = userService.existsGroup(group);
                if (exists) {
                    set.add(group);
                }
            }
        } catch (JSONException e) {
            // eat it
        }
        return set;
    }

    /**
     * Builds text shaped as {users:[...], groups:[...]} with unquoted property names. Each user
     * carries an id, name, display name and avatar URL, with strings passed through
     * JSONUtil.safeForJSON.
     */
    public static String getUsersAndGroupsJSON(String userData, String groupData, UserService userService, AvatarService avatarService, String baseUrl) {
        // Entries that Integer.parseInt rejects are skipped, including ones with spaces:
        // "12,abc,7" keeps 7 and 12, while "12, 7" keeps only 12. The TreeSet also drops repeated
        // ids.
        String[] ids = userData.split(",");
        TreeSet<Integer> set = new TreeSet<Integer>();
        for (String id : ids) {
            try {
                set.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                // eat it
            }
        }
        StringBuilder buf = new StringBuilder(1000);
        buf.append("{users:[");
        Set<ApplicationUser> users = new HashSet<ApplicationUser>();
        // With no valid ids, userService is not called and the user list stays empty.
        if (! set.isEmpty()) {
            users = userService.getUsersById(set);
        }
        for (ApplicationUser u : users) {
            // Asks for a 32-pixel avatar, secure when baseUrl starts with "https".
            AvatarRequest ar = new AvatarRequest(baseUrl.startsWith("https"), 32);
            String url = avatarService.getUrlForPerson(u, ar);
            buf.append("{id:").append(u.getId()).append(",");
            buf.append("name:\"").append(JSONUtil.safeForJSON(u.getName())).append("\",");
            buf.append("displayName:\"").append(JSONUtil.safeForJSON(u.getDisplayName())).append("\",");
            buf.append("avatarUrl:\"").append(JSONUtil.safeForJSON(url)).append("\"},");
        }
        // Turns the last trailing comma into the closing bracket. An empty list ends in '['
        // instead, so ']' is appended and gives "[]".
        char c = buf.charAt(buf.length() - 1);
        if (c == ',') {
            buf.setCharAt(buf.length() - 1, ']');
        } else {
            buf.append(']');
        }
        buf.append(",\ngroups:[");
        for (String group : extractValidGroups(groupData, userService)) {
            buf.append("\"").append(JSONUtil.safeForJSON(group)).append("\",");
        }
        // Same closing step for the group list.
        c = buf.charAt(buf.length() - 1);
        if (c == ',') {
            buf.setCharAt(buf.length() - 1, ']');
        } else {
            buf.append(']');
        }
        buf.append("\n}");
        return buf.toString();
    }

    /**
     * Converts a plain map into the String[]-valued form that putSettings reads, keeping the
     * input's iteration order. Strings are wrapped as one-element arrays, Numbers and Booleans go
     * through toString, and any other type throws IllegalArgumentException.
     */
    public static Map<String,String[]> arrayifyMap(Map m) {
        Map<String,String[]> result = new LinkedHashMap<String,String[]>();

        for (Object o : m.entrySet()) {
            Map.Entry<String,Object> entry = (Map.Entry<String,Object>) o;
            String k = entry.getKey();
            Object v = entry.getValue();
            // Keys starting with "_" are left out of the result.
            if (k.startsWith("_")) {
                continue;
            }
            if (v != null) {
                if (v instanceof String) {
                    result.put(k, new String[] { (String) v });
                } else if ((v instanceof Number) || (v instanceof Boolean)) {
                    result.put(k, new String[] { v.toString() });
                } else {
                    throw new IllegalArgumentException("Cannot understand: " + v.getClass() + " toString()=" + v);
                }
            } else {
                // A null value becomes a null array, which putSettings treats like a field absent
                // from the form.
                result.put(k, null);
            }
        }
        return result;
    }

    /**
     * Parses an integer, ignoring anything from a '?' (past the first character) onward; returns -1 on failure.
     */
    public static int toInt(String s) {
        s = (s != null) ? s.trim() : "";
        int i = s.indexOf('?');
        // i > 0 leaves a leading '?' in place, so "?5" fails to parse and gives -1, while "42?x=1"
        // gives 42 and " 7 " gives 7.
        if (i > 0) {
            s = s.substring(0, i).trim();
        }
        if ("".equals(s)) {
            return -1; // really don't want exceptions being thrown here
        }
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String firstElement(String[] s) {
        if ((s != null) && (s.length > 0)) {
            return s[0];
        }
        return null;
    }

    static {
        // Enumerated keys list their allowed values in lowercase, because coalesce lowercases
        // stored values before comparing them.
        ALLOWED_VALS.put(CONFIG_VERSION, setOf("0", "1", "2", "3", "4", "5"));
        ALLOWED_VALS.put(BANNER, setOf("<TEXT>"));
        ALLOWED_VALS.put(BRANCH_PATH_WHITELIST_JSON, setOf("<TEXT>"));
        ALLOWED_VALS.put(HOOK_ENABLED_FOR_REGULARS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_ENABLED_FOR_EMPTIES, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_ENABLED_FOR_FORKS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_ENABLED_FOR_PERSONALS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_ENABLED_FOR_PERSONAL_FORKS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_LOCKED_FOR_PROJECTS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_LOCKED_FOR_PERSONAL_PROJECTS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_LOCKED_FOR_REGULARS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_LOCKED_FOR_FORKS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_LOCKED_FOR_PERSONALS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_LOCKED_FOR_PERSONAL_FORKS, setOf("yes", "no"));
        ALLOWED_VALS.put(HOOK_EXEMPT_ALL_SERVICE_ACCOUNTS, setOf("yes", "no", "no_but"));
        ALLOWED_VALS.put(HOOK_EXEMPTIONS_GROUPS, setOf("<TEXT>"));
        ALLOWED_VALS.put(HOOK_EXEMPTIONS_USERS, setOf("<TEXT>"));
        ALLOWED_VALS.put(AUTHOR_VALIDATE, setOf("yes", "no"));
        ALLOWED_VALS.put(VALIDATE_EMAIL_ONLY, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_MESSAGE_MAX_LENGTH, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_POLICY_BLOCK_LARGE, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_POLICY_BLOCK_PATTERN_ENABLED, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_POLICY_BLOCK_PATTERN, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_POLICY_PATTERN_SIZE, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_POLICY_MAX_SIZE, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_POLICY_MENTION_LFS, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMITTER_VALIDATE, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMITTER_IS_CURRENT_USER, setOf("yes", "no"));
        ALLOWED_VALS.put(TAG_CREATES_ALLOWED, setOf("yes", "no"));
        ALLOWED_VALS.put(TAG_DELETES_ALLOWED, setOf("yes", "no"));
        ALLOWED_VALS.put(TAG_CREATES_MATCH_REGEX, setOf("yes", "no"));
        ALLOWED_VALS.put(TAG_REGEX, setOf("<TEXT>"));
        ALLOWED_VALS.put(TAG_TYPES, setOf("annotated", "lightweight", "both"));
        ALLOWED_VALS.put(TAG_ALLOW_NON_COMMIT, setOf("yes", "no"));
        ALLOWED_VALS.put(TAG_CREATES_WHO, setOf("admins", "writers"));
        ALLOWED_VALS.put(TAG_DELETES_WHO, setOf("admins", "writers"));
        ALLOWED_VALS.put(TAG_EDITS_WHO, setOf("admins", "writers", "disabled"));
        ALLOWED_VALS.put(TAG_CREATES_BLOCK_CASE_INSENSITIVES, setOf("yes", "no"));
        ALLOWED_VALS.put(BRANCH_CREATES_MATCH_JIRA, setOf("yes", "no"));
        ALLOWED_VALS.put(BRANCH_CREATES_MATCH_JIRA_DEEP, setOf("yes", "no"));
        ALLOWED_VALS.put(BRANCH_CREATES_MATCH_JIRA_EXCEPT_RELEASE, setOf("yes", "hot_only", "hot_and_release", "no"));
        ALLOWED_VALS.put(BRANCH_CREATES_MATCH_MODEL, setOf("yes", "no"));
        ALLOWED_VALS.put(BRANCH_CREATES_MATCH_REGEX, setOf("yes", "no"));
        ALLOWED_VALS.put(BRANCH_CREATES_REGEX, setOf("<TEXT>"));
        ALLOWED_VALS.put(BRANCH_CREATES_WHITELIST, setOf("<TEXT>"));
        ALLOWED_VALS.put(BRANCH_CREATES_BLOCK_CASE_INSENSITIVES, setOf("yes", "no"));
        ALLOWED_VALS.put(BRANCH_CREATES_BLOCK_NON_ADMINS, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_POLICY_JIRAS_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(COMMIT_POLICY_JIRAS_ON_REGEX, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_POLICY_JIRAS_ON_REGEX_ENABLED, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_POLICY_NO_FOXTROTS_PUSH_OR_MERGE, setOf("no", "push", "merge", "both"));
        ALLOWED_VALS.put(COMMIT_POLICY_NO_FOXTROTS_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(COMMIT_POLICY_NO_EMPTIES_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(MERGE_POLICY_FF_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(MERGE_POLICY_SQUASH_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(MERGE_POLICY_APPROVALS_ENABLED, setOf("yes", "no"));
        ALLOWED_VALS.put(MERGE_POLICY_APPROVALS_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(MERGE_POLICY_APPROVALS_ALL, setOf("yes", "no"));
        ALLOWED_VALS.put(MERGE_POLICY_APPROVALS_MIN, setOf("1", "2", "3", "4", "5"));
        ALLOWED_VALS.put(MERGE_POLICY_APPROVALS_IGNORE_SELF, setOf("yes", "no"));
        ALLOWED_VALS.put(MERGE_POLICY_APPROVALS_IGNORE_RO, setOf("yes", "no"));
        ALLOWED_VALS.put(MERGE_POLICY_DISAPPROVALS_ENABLED, setOf("yes", "no"));
        ALLOWED_VALS.put(MERGE_POLICY_DISAPPROVALS_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(MERGE_POLICY_DISAPPROVALS_MIN, setOf("1", "2", "3", "4", "5"));
        ALLOWED_VALS.put(MERGE_POLICY_DISAPPROVALS_IGNORE_RO, setOf("yes", "no"));
        ALLOWED_VALS.put(PUSH_POLICY_NO_DELETES_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(PUSH_POLICY_NO_REWRITES_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(PUSH_POLICY_PRS_ONLY_ON, setOf("<BITMAP>"));
        ALLOWED_VALS.put(PUSH_POLICY_NEW_BRANCH_EXCEPTION_ENABLED, setOf("yes", "no"));
        ALLOWED_VALS.put(PUSH_POLICY_NEW_BRANCH_EXCEPTION_USER, setOf("admin", "user"));
        ALLOWED_VALS.put(PUSH_POLICY_MULTI_REWRITES_ALLOWED, setOf("yes", "no"));
        ALLOWED_VALS.put(JIRAS_EXIST, setOf("yes", "no"));
        ALLOWED_VALS.put(JIRAS_IN_BRACKETS, setOf("yes", "no"));
        ALLOWED_VALS.put(JIRAS_IN_FIRST_LINE, setOf("yes", "no"));
        ALLOWED_VALS.put(JIRAS_MATCH_AUTHOR, setOf("yes", "no"));
        ALLOWED_VALS.put(JIRAS_MATCH_JQL, setOf("yes", "no"));
        ALLOWED_VALS.put(JIRAS_HAVE_VALID_STATUS, setOf("yes", "no"));
        ALLOWED_VALS.put(JIRAS_JQL, setOf("<TEXT>"));
        ALLOWED_VALS.put(JIRAS_STATUS_BLACKLIST, setOf("<TEXT>"));
        ALLOWED_VALS.put(JIRA_IMPERSONATOR, setOf("<TEXT>"));
        ALLOWED_VALS.put(JIRA_IMPERSONATOR_WHEN, setOf("always", "never", "for_service_accounts"));
        ALLOWED_VALS.put(JIRAS_PROJECT_BLACKLIST, setOf("<TEXT>"));
        ALLOWED_VALS.put(JIRAS_PROJECT_WHITELIST, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_IGNORE_MERGES, setOf("yes", "no", "merges_only"));
        ALLOWED_VALS.put(COMMIT_IGNORE_REBASES, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_IGNORE_SUBMODULES, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_IGNORE_PATTERN, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_IGNORE_PATTERN_IS_PREFIX, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_IGNORE_PATTERN_TEXT, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_MUST_MATCH_REGEX, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_MUST_REF_JIRA, setOf("yes", "no"));
        ALLOWED_VALS.put(COMMIT_MESSAGE_REGEX, setOf("<TEXT>"));
        ALLOWED_VALS.put(COMMIT_MESSAGE_REGEX_MISS, setOf("<TEXT>"));

        // Defaults are returned by coalesce without validation, so each must already be in
        // canonical form: lowercase enum values and bitmap letters in FULL_BITMAP order.
        DEFAULT_VALS.put(CONFIG_VERSION, "0");
        DEFAULT_VALS.put(BANNER, "");
        DEFAULT_VALS.put(BRANCH_PATH_WHITELIST_JSON, "");
        DEFAULT_VALS.put(HOOK_ENABLED_FOR_REGULARS, "yes");
        DEFAULT_VALS.put(HOOK_ENABLED_FOR_EMPTIES, "no");
        DEFAULT_VALS.put(HOOK_ENABLED_FOR_FORKS, "yes");
        DEFAULT_VALS.put(HOOK_ENABLED_FOR_PERSONALS, "no");
        DEFAULT_VALS.put(HOOK_ENABLED_FOR_PERSONAL_FORKS, "no");
        DEFAULT_VALS.put(HOOK_LOCKED_FOR_PROJECTS, "no");
        DEFAULT_VALS.put(HOOK_LOCKED_FOR_PERSONAL_PROJECTS, "no");
        DEFAULT_VALS.put(HOOK_LOCKED_FOR_REGULARS, "no");
        DEFAULT_VALS.put(HOOK_LOCKED_FOR_FORKS, "no");
        DEFAULT_VALS.put(HOOK_LOCKED_FOR_PERSONALS, "no");
        DEFAULT_VALS.put(HOOK_LOCKED_FOR_PERSONAL_FORKS, "no");
        DEFAULT_VALS.put(HOOK_EXEMPT_ALL_SERVICE_ACCOUNTS, "no");
        DEFAULT_VALS.put(HOOK_EXEMPTIONS_GROUPS, "");
        DEFAULT_VALS.put(HOOK_EXEMPTIONS_USERS, "");
        DEFAULT_VALS.put(AUTHOR_VALIDATE, "no");
        DEFAULT_VALS.put(VALIDATE_EMAIL_ONLY, "no");
        DEFAULT_VALS.put(COMMIT_MESSAGE_MAX_LENGTH, "");
        DEFAULT_VALS.put(COMMIT_POLICY_BLOCK_LARGE, "no");
        DEFAULT_VALS.put(COMMIT_POLICY_MAX_SIZE, "");
        DEFAULT_VALS.put(COMMIT_POLICY_BLOCK_PATTERN_ENABLED, "no");
        DEFAULT_VALS.put(COMMIT_POLICY_BLOCK_PATTERN, "");
        DEFAULT_VALS.put(COMMIT_POLICY_PATTERN_SIZE, "");
        DEFAULT_VALS.put(COMMIT_POLICY_MENTION_LFS, "yes");
        DEFAULT_VALS.put(COMMITTER_VALIDATE, "no");
        DEFAULT_VALS.put(COMMITTER_IS_CURRENT_USER, "no");
        DEFAULT_VALS.put(TAG_CREATES_ALLOWED, "yes");
        DEFAULT_VALS.put(TAG_DELETES_ALLOWED, "yes");
        DEFAULT_VALS.put(TAG_CREATES_MATCH_REGEX, "no");
        DEFAULT_VALS.put(TAG_REGEX, "");
        DEFAULT_VALS.put(TAG_CREATES_BLOCK_CASE_INSENSITIVES, "yes");
        DEFAULT_VALS.put(TAG_TYPES, "both");
        DEFAULT_VALS.put(TAG_ALLOW_NON_COMMIT, "no");
        DEFAULT_VALS.put(TAG_CREATES_WHO, "writers");
        DEFAULT_VALS.put(TAG_DELETES_WHO, "writers");
        DEFAULT_VALS.put(TAG_EDITS_WHO, "writers");
        DEFAULT_VALS.put(BRANCH_CREATES_MATCH_JIRA, "no");
        DEFAULT_VALS.put(BRANCH_CREATES_MATCH_JIRA_DEEP, "no");
        DEFAULT_VALS.put(BRANCH_CREATES_MATCH_JIRA_EXCEPT_RELEASE, "yes");
        DEFAULT_VALS.put(BRANCH_CREATES_MATCH_MODEL, "no");
        DEFAULT_VALS.put(BRANCH_CREATES_MATCH_REGEX, "no");
        DEFAULT_VALS.put(BRANCH_CREATES_REGEX, "");
        DEFAULT_VALS.put(BRANCH_CREATES_WHITELIST, "master, main, primary,\nprod, production, trunk,\ndev, develop, secondary");
        DEFAULT_VALS.put(BRANCH_CREATES_BLOCK_CASE_INSENSITIVES, "yes");
        DEFAULT_VALS.put(BRANCH_CREATES_BLOCK_NON_ADMINS, "no");
        DEFAULT_VALS.put(COMMIT_POLICY_JIRAS_ON, "");
        DEFAULT_VALS.put(COMMIT_POLICY_JIRAS_ON_REGEX, "");
        DEFAULT_VALS.put(COMMIT_POLICY_JIRAS_ON_REGEX_ENABLED, "no");
        DEFAULT_VALS.put(COMMIT_POLICY_NO_FOXTROTS_PUSH_OR_MERGE, "push");
        DEFAULT_VALS.put(COMMIT_POLICY_NO_FOXTROTS_ON, Config.FULL_BITMAP_NO_TAGS);
        DEFAULT_VALS.put(COMMIT_POLICY_NO_EMPTIES_ON, "");
        DEFAULT_VALS.put(MERGE_POLICY_FF_ON, "");
        DEFAULT_VALS.put(MERGE_POLICY_SQUASH_ON, "");
        DEFAULT_VALS.put(MERGE_POLICY_APPROVALS_ENABLED, "no");
        DEFAULT_VALS.put(MERGE_POLICY_APPROVALS_ON, "");
        DEFAULT_VALS.put(MERGE_POLICY_APPROVALS_ALL, "no");
        DEFAULT_VALS.put(MERGE_POLICY_APPROVALS_MIN, "1");
        DEFAULT_VALS.put(MERGE_POLICY_APPROVALS_IGNORE_SELF, "no");
        DEFAULT_VALS.put(MERGE_POLICY_APPROVALS_IGNORE_RO, "no");
        DEFAULT_VALS.put(MERGE_POLICY_DISAPPROVALS_ENABLED, "no");
        DEFAULT_VALS.put(MERGE_POLICY_DISAPPROVALS_ON, "");
        DEFAULT_VALS.put(MERGE_POLICY_DISAPPROVALS_MIN, "1");
        DEFAULT_VALS.put(MERGE_POLICY_DISAPPROVALS_IGNORE_RO, "no");
        DEFAULT_VALS.put(PUSH_POLICY_NO_DELETES_ON, "Hdpr");
        DEFAULT_VALS.put(PUSH_POLICY_NO_REWRITES_ON, "Hdpr");
        DEFAULT_VALS.put(PUSH_POLICY_PRS_ONLY_ON, "");
        DEFAULT_VALS.put(PUSH_POLICY_NEW_BRANCH_EXCEPTION_ENABLED, "no");
        DEFAULT_VALS.put(PUSH_POLICY_NEW_BRANCH_EXCEPTION_USER, "admin");
        DEFAULT_VALS.put(PUSH_POLICY_MULTI_REWRITES_ALLOWED, "no");
        DEFAULT_VALS.put(JIRAS_EXIST, "yes");
        DEFAULT_VALS.put(JIRAS_IN_BRACKETS, "yes");
        DEFAULT_VALS.put(JIRAS_IN_FIRST_LINE, "yes");
        DEFAULT_VALS.put(JIRAS_MATCH_AUTHOR, "no");
        DEFAULT_VALS.put(JIRAS_MATCH_JQL, "no");
        DEFAULT_VALS.put(JIRAS_HAVE_VALID_STATUS, "yes");
        DEFAULT_VALS.put(JIRAS_JQL, "");
        DEFAULT_VALS.put(JIRA_IMPERSONATOR, "");
        DEFAULT_VALS.put(JIRA_IMPERSONATOR_WHEN, "never");
        DEFAULT_VALS.put(JIRAS_STATUS_BLACKLIST, "CANCELLED, CLOSED, COMPLETED,\nDONE, RESOLVED, WONTFIX,");
        DEFAULT_VALS.put(JIRAS_PROJECT_BLACKLIST, "AES, GMT, ISO, RFC, SHA, UTC, UTF,");
        DEFAULT_VALS.put(JIRAS_PROJECT_WHITELIST, "");
        DEFAULT_VALS.put(COMMIT_IGNORE_MERGES, "no");
        DEFAULT_VALS.put(COMMIT_IGNORE_REBASES, "yes");
        DEFAULT_VALS.put(COMMIT_IGNORE_SUBMODULES, "no");
        DEFAULT_VALS.put(COMMIT_IGNORE_PATTERN, "no");
        DEFAULT_VALS.put(COMMIT_IGNORE_PATTERN_IS_PREFIX, "yes");
        DEFAULT_VALS.put(COMMIT_IGNORE_PATTERN_TEXT, "[NO-JIRA]");
        DEFAULT_VALS.put(COMMIT_MUST_MATCH_REGEX, "no");
        DEFAULT_VALS.put(COMMIT_MUST_REF_JIRA, "yes");
        DEFAULT_VALS.put(COMMIT_MESSAGE_REGEX, "");
        DEFAULT_VALS.put(COMMIT_MESSAGE_REGEX_MISS, "");

        // Each group lists the full keys that a single "o_" group flag turns on or off together at
        // project or repository scope.
        OVERRIDE_GROUPS.put(O_ENABLED, setOf(HOOK_ENABLED_FOR_REGULARS, HOOK_ENABLED_FOR_FORKS, HOOK_ENABLED_FOR_PERSONALS, HOOK_ENABLED_FOR_EMPTIES, HOOK_ENABLED_FOR_PERSONAL_FORKS, BANNER));
        OVERRIDE_GROUPS.put(O_LOCKED, setOf(HOOK_LOCKED_FOR_PROJECTS, HOOK_LOCKED_FOR_PERSONAL_PROJECTS, HOOK_LOCKED_FOR_REGULARS, HOOK_LOCKED_FOR_FORKS, HOOK_LOCKED_FOR_PERSONALS, HOOK_LOCKED_FOR_PERSONAL_FORKS));
        OVERRIDE_GROUPS.put(O_EXEMPTIONS, setOf(HOOK_EXEMPT_ALL_SERVICE_ACCOUNTS, HOOK_EXEMPTIONS_USERS, HOOK_EXEMPTIONS_GROUPS));

        OVERRIDE_GROUPS.put(O_GENERAL, setOf(AUTHOR_VALIDATE, COMMITTER_VALIDATE, COMMITTER_IS_CURRENT_USER, VALIDATE_EMAIL_ONLY,
                COMMIT_MESSAGE_MAX_LENGTH, COMMIT_POLICY_NO_FOXTROTS_PUSH_OR_MERGE, COMMIT_POLICY_NO_EMPTIES_ON, COMMIT_POLICY_NO_FOXTROTS_ON,
                PUSH_POLICY_MULTI_REWRITES_ALLOWED,
                COMMIT_POLICY_BLOCK_LARGE, COMMIT_POLICY_MAX_SIZE,
                COMMIT_POLICY_BLOCK_PATTERN_ENABLED, COMMIT_POLICY_BLOCK_PATTERN, COMMIT_POLICY_PATTERN_SIZE,
                COMMIT_POLICY_MENTION_LFS));

        OVERRIDE_GROUPS.put(O_BRANCH_NAMING, setOf(BRANCH_CREATES_MATCH_JIRA, BRANCH_CREATES_MATCH_JIRA_DEEP, BRANCH_CREATES_MATCH_JIRA_EXCEPT_RELEASE,
            BRANCH_CREATES_MATCH_MODEL, BRANCH_CREATES_MATCH_REGEX, BRANCH_CREATES_REGEX, BRANCH_CREATES_WHITELIST,
            BRANCH_CREATES_BLOCK_CASE_INSENSITIVES, BRANCH_CREATES_BLOCK_NON_ADMINS));
        OVERRIDE_GROUPS.put(O_TAG_NAMING, setOf(TAG_CREATES_ALLOWED, TAG_DELETES_ALLOWED, TAG_CREATES_MATCH_REGEX, TAG_REGEX,
                TAG_CREATES_BLOCK_CASE_INSENSITIVES, TAG_CREATES_WHO, TAG_DELETES_WHO, TAG_EDITS_WHO, TAG_TYPES, TAG_ALLOW_NON_COMMIT));

        OVERRIDE_GROUPS.put(O_MERGE, setOf(MERGE_POLICY_FF_ON, MERGE_POLICY_SQUASH_ON,
                MERGE_POLICY_APPROVALS_ENABLED, MERGE_POLICY_APPROVALS_ON, MERGE_POLICY_APPROVALS_MIN, MERGE_POLICY_APPROVALS_IGNORE_SELF, MERGE_POLICY_APPROVALS_IGNORE_RO,
                MERGE_POLICY_DISAPPROVALS_ENABLED, MERGE_POLICY_DISAPPROVALS_ON, MERGE_POLICY_DISAPPROVALS_MIN, MERGE_POLICY_DISAPPROVALS_IGNORE_RO,
                MERGE_POLICY_APPROVALS_ALL));
        OVERRIDE_GROUPS.put(O_BRANCH, setOf(PUSH_POLICY_NO_DELETES_ON, PUSH_POLICY_NO_REWRITES_ON, PUSH_POLICY_PRS_ONLY_ON,
                PUSH_POLICY_NEW_BRANCH_EXCEPTION_ENABLED, PUSH_POLICY_NEW_BRANCH_EXCEPTION_USER));

        OVERRIDE_GROUPS.put(O_JIRA, setOf(COMMIT_POLICY_JIRAS_ON, COMMIT_POLICY_JIRAS_ON_REGEX, COMMIT_POLICY_JIRAS_ON_REGEX_ENABLED,
                COMMIT_MUST_REF_JIRA, COMMIT_MUST_MATCH_REGEX, COMMIT_IGNORE_MERGES, COMMIT_IGNORE_REBASES, COMMIT_IGNORE_SUBMODULES,
                COMMIT_IGNORE_PATTERN, COMMIT_IGNORE_PATTERN_IS_PREFIX, COMMIT_IGNORE_PATTERN_TEXT,
                COMMIT_MESSAGE_REGEX, COMMIT_MESSAGE_REGEX_MISS));
        OVERRIDE_GROUPS.put(O_JIRA_REF_POLICY, setOf(JIRAS_EXIST, JIRAS_MATCH_JQL, JIRAS_JQL, JIRAS_MATCH_AUTHOR, JIRAS_HAVE_VALID_STATUS, JIRAS_STATUS_BLACKLIST));
        OVERRIDE_GROUPS.put(O_JIRA_WHITELIST, setOf(JIRAS_PROJECT_WHITELIST));
        OVERRIDE_GROUPS.put(O_JIRA_ADVANCED, setOf(JIRAS_IN_FIRST_LINE, JIRA_IMPERSONATOR, JIRA_IMPERSONATOR_WHEN, JIRAS_IN_BRACKETS, JIRAS_PROJECT_BLACKLIST));

        // Derives the inverted and simple-name maps from OVERRIDE_GROUPS, so a key added to a
        // group above is picked up by handleOverrides, extractMissingKeys and the page
        // automatically.
        for (Map.Entry<String,Set<String>> entry : OVERRIDE_GROUPS.entrySet()) {
            String key = entry.getKey();
            Set<String> simpleNames = new TreeSet<String>();
            for (String val : entry.getValue()) {
                simpleNames.add(simpleKey(val));
                OVERRIDE_GROUPS_INVERTED.put(val, key);
            }
            OVERRIDE_GROUPS_SIMPLE_NAMES.put(key, simpleNames);
        }
        // hook-enabled keys (full and simple names); any submitted non-"no" value for them is stored as "yes"
        REPO_TYPES = new TreeSet<String>();
        REPO_TYPES.add(HOOK_ENABLED_FOR_REGULARS);
        REPO_TYPES.add(HOOK_ENABLED_FOR_FORKS);
        REPO_TYPES.add(HOOK_ENABLED_FOR_PERSONALS);
        REPO_TYPES.add(HOOK_ENABLED_FOR_PERSONAL_FORKS);
        REPO_TYPES.add(HOOK_ENABLED_FOR_EMPTIES);
        // Iterates a copy because it adds to REPO_TYPES while looping over its members.
        for (String s : new ArrayList<String>(REPO_TYPES)) {
            REPO_TYPES.add(simpleKey(s));
        }
    }
}
