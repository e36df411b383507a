/*
 * Builds a snapshot of one repository's branch model and uses it to classify branch names and to
 * produce git ref selectors. The constructor reads the model from the service and the default
 * branch from the ref service. When development or production is still unknown, it reads the
 * stored configuration reflectively under ADMIN permission and keeps the result as a fallback
 * prefix model. The classification methods first ask the model's classifier, then the fallback
 * prefixes, then fixed prefixes such as "release/". Several methods read a letter-coded string:
 * 'H' default, 'd' development, 'p' production, 'b' bugfix, 'f' feature, 'h' hotfix, 'r' release,
 * 't' tags, 'o' other.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.branch.model.BranchClassifier;
import com.atlassian.bitbucket.branch.model.BranchModel;
import com.atlassian.bitbucket.branch.model.BranchModelService;
import com.atlassian.bitbucket.branch.model.BranchType;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.MinimalRef;
import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.SimpleMinimalRef;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.scope.RepositoryScope;
import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Operation;
import com.atlassian.sal.api.component.ComponentLocator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class BranchModelUtil {
    /**
     * Names of configured branches known only from the fallback configuration, or from a
     * NoDefaultBranchException; null when the normal lookup found them.
     */
    public final String missingProd, missingDev, missingDefault;
    /**
     * Short branch names from the branch model and the default-branch lookup; each is null when
     * that branch could not be resolved.
     */
    public final String production, development, defaultBranch;
    /**
     * Latest commit ids of the three branches above, null whenever the matching name is null.
     */
    public final String productionId, developmentId, defaultId;
    /**
     * Prefixes taken from the model's branch types; a type with a blank prefix, or no model at
     * all, leaves the field null.
     */
    private String bugPrefix, featurePrefix, hotfixPrefix, releasePrefix;

    /**
     * Null when the service threw while fetching the model, which sends every classification to
     * the fallbacks.
     */
    final public BranchModel bm;
    /**
     * Ids of the model's branch types. bitStringAppliesToBranch checks this set to decide whether
     * the fixed prefixes such as "bugfix/" may stand in for a type that the model does not define.
     */
    final Set<String> knownTypes = new HashSet<>();

    /**
     * Set only when the constructor's reflective fallback ran and returned; otherwise null.
     */
    BT projectModel = null;
    /**
     * Immutable pair of development and production names plus four type prefixes, all stripped of
     * refs/heads/ or refs/tags/, used to classify names without a BranchClassifier.
     */
    private static class BT {
        public final String dev, prod, bugfixPrefix, featurePrefix, hotfixPrefix, releasePrefix;
        public BT(String d, String p, String b, String f, String h, String r) {
            dev = cleanBranch(d);
            prod = cleanBranch(p);
            bugfixPrefix = cleanBranch(b);
            featurePrefix = cleanBranch(f);
            hotfixPrefix = cleanBranch(h);
            releasePrefix = cleanBranch(r);
        }
        /**
         * Prefixes are tried before exact names, in the order release, bugfix, feature, hotfix.
         * Example with release prefix "release/" and dev "develop": "release/1.0" gives 'R',
         * "develop" gives 'D', and "master" gives 'h' unless it equals the production name, which
         * wins with 'P'. Null or unmatched input gives '0'.
         */
        public char getChar(String branch) {
            branch = cleanBranch(branch);    // Done already -- but still ... never sure.

            if (branch == null) {
                return '0';
            }
            // Prefixes are null when the branch type has no prefix configured
            if (releasePrefix != null && branch.startsWith(releasePrefix)) {
                return 'R';
            }
            if (bugfixPrefix != null && branch.startsWith(bugfixPrefix)) {
                return 'B';
            }
            if (featurePrefix != null && branch.startsWith(featurePrefix)) {
                return 'F';
            }
            if (hotfixPrefix != null && branch.startsWith(hotfixPrefix)) {
                return 'H';
            }
            if (branch.equals(dev)) {
                return 'D';
            }
            if (branch.equals(prod)) {
                return 'P';
            }
            if (branch.equals("master")) {
                return 'h';
            }

            return '0';
        }
        @Override
        public String toString() {
            return "dev="+dev+", prod="+prod+", bugfix="+bugfixPrefix+", feature="+featurePrefix+", hotfix="+hotfixPrefix+", release="+releasePrefix;
        }
    }


    /**
     * Null-tolerant overload that turns the model's Branch objects into display ids before
     * building the BT.
     */
    private BT prefixes(Branch dev, Branch prod, Collection<BranchType> types) {
            String d = (dev != null ? dev.getDisplayId() : null),
                   p = (prod != null ? prod.getDisplayId() : null);
            return prefixes(d, p, types);
        }

    /**
     * Reads each type's prefix by calling a "getPrefix" method declared on the concrete class. The
     * type is then routed by the first letter of its id, so ids starting with B, F, H or R fill
     * those slots and any other id is dropped. A later type whose id has the same first letter
     * overwrites an earlier one.
     */
    private BT prefixes(String dev, String prod, Collection<BranchType> types) {
        String b = null, f = null, h = null, r = null;

        for (BranchType bt : types) {

            Class btc = bt.getClass();

            try {
                Method m = btc.getDeclaredMethod("getPrefix");
                String prefix = (String)m.invoke(bt);

                // Blank prefixes become null, so that BT.getChar and asArgs treat them as "no
                // prefix configured".
                if ((prefix == null) || ("".equals(prefix.trim()))) {
                    prefix = null;
                }

                // Example: id "feature" yields 'F'. An empty id makes substring throw, and the
                // catch below skips that type.
                char c = bt.getId().substring(0,1).toUpperCase(Locale.ENGLISH).charAt(0);

                switch (c) {
                    case 'B': b = prefix; break;
                    case 'F': f = prefix; break;
                    case 'H': h = prefix; break;
                    case 'R': r = prefix; break;
                    default: // Unknown -- just ignore?
                }

            } catch (Exception e) {
                System.out.println("Control-Freak failed to obtain branch-model prefixes: " + e);
            }
        }

        return new BT(dev, prod, b, f, h, r);
    }

    /**
     * Upper-case type ids compared against knownTypes and against classifier results.
     */
    private static final String BUGFIX ="BUGFIX", FEATURE="FEATURE", HOTFIX="HOTFIX", RELEASE="RELEASE";

    // Get the default/development/production branches of the branch-model for the specified repository.
    public BranchModelUtil(
        final SecurityService ss,
        final BranchModelService bms,
        final Repository repo) {
        String d = null, dId = null, p = null, pId = null;
        RefService rs = ComponentLocator.getComponent(RefService.class);

        // A null model sends dev and prod to the reflective fallback below.
        bm = getBranchModelOrNull(bms, repo);

        if (bm != null) {
            for (BranchType t : bm.getTypes()) {
                knownTypes.add(t.getId());
            }

            BT bt = prefixes(bm.getDevelopment(), bm.getProduction(), bm.getTypes());
            bugPrefix = bt.bugfixPrefix;
            featurePrefix = bt.featurePrefix;
            hotfixPrefix = bt.hotfixPrefix;
            releasePrefix = bt.releasePrefix;

            // Development name and commit come from the model, and production is optional, so p
            // and pId may stay null.
            d = bt.dev;
            dId = bm.getDevelopment().getLatestCommit();

            if (bm.getProduction() != null) {
                p = bt.prod;
                pId = bm.getProduction().getLatestCommit();
            }
        }

        String dfMissing = null;
        Branch dfBranch = null;
        // When the configured default branch does not exist, the exception still carries its name.
        // That name is stored in missingDefault with refs/heads/ removed so it can be compared
        // with pushed short names, for example "refs/heads/main" becomes "main".
        try {
            dfBranch = rs.getDefaultBranch(repo);
        } catch (NoDefaultBranchException ndbe) {
            dfMissing = ndbe.getBranchName();

            if (dfMissing.startsWith("refs/heads/")) {
                dfMissing = dfMissing.substring("refs/heads/".length());
            }
        }

        if (dfBranch != null) {
            defaultBranch = dfBranch.getDisplayId();
            defaultId = dfBranch.getLatestCommit();
        } else {
            defaultBranch = null;
            defaultId = null;
        }

        production = p;
        productionId = pId;

        development = d;
        developmentId = dId;

        String prodMissing = null, devMissing = null;

        final Map<String, String> results = new HashMap<>();
        final RepositoryScope scope = new RepositoryScope(repo);

        // The fallback runs whenever either name is unknown, which includes the case where there
        // is no model at all.
        if ((p == null) || (d == null)) {
            // Walks the service reflectively: getWrappedObject, then getConfiguration(scope), then
            // development, production and types. Ref ids are read with getRefId, and the Method
            // found on the development object is reused for production.
            Operation<BT[], Exception> op = new Operation<BT[], Exception>() {
                @Override
                public BT[] perform() throws Exception {
                    Method m;
                    Object o;
                    Class c;

                    c = bms.getClass();
                    m = c.getMethod("getWrappedObject");
                    o = m.invoke(bms);

                    c = o.getClass();
                    m = c.getMethod("getConfiguration", Scope.class);

                    o = m.invoke(o, scope);

                    c = o.getClass();
                    Method    getDev = c.getMethod("getDevelopment");
                    Method    getProd = c.getMethod("getProduction");
                    Method    getTypes = c.getMethod("getTypes");

                    Object oD = getDev.invoke(o);
                    Object oP = getProd.invoke(o);
                    Set<Object> oT = (Set<Object>)getTypes.invoke(o);

                    m = oD.getClass().getMethod("getRefId");                   // Returns String
                    String devMissing = (String)m.invoke(oD);

                    String prodMissing = null;
                    if (oP != null) {
                        prodMissing = (String)m.invoke(oP);
                    }

                    BT bt = prefixes(devMissing, prodMissing, (Collection)oT);

                    return new BT[] {bt};
                }
            };

            try {
                // Runs with ADMIN permission. Any failure, including a missing reflective method,
                // is rethrown unchecked, so construction fails rather than continuing with partial
                // data.
                BT[] result = ss.withPermission(Permission.ADMIN, "ControlFreakGetBranchModel").call(op);
                BT bt = result[0];
                // On success the fallback model is kept, and its cleaned names become missingDev
                // and missingProd.
                if (bt != null) {
                    // These were missing -- but now they're set/found.
                    projectModel = bt;
                    devMissing = bt.dev;
                    prodMissing = bt.prod;
                }
            } catch (Exception e) {
                throw new RuntimeException("Control-Freak failed to determine branch-model " + e, e);
            }
        }

        // All final fields are assigned here, after both the normal and the fallback lookup.
        missingDefault = dfMissing;
        missingDev = devMissing;
        missingProd = prodMissing;
    }

    /**
     * Strips a single leading refs/heads/ or refs/tags/, for example "refs/tags/v1" becomes "v1".
     * Other strings and null come back unchanged.
     */
    public static String cleanBranch(String branch) {
        if (branch != null) {
            if (branch.startsWith("refs/heads/")) {
                branch = branch.substring("refs/heads/".length());
            } else if (branch.startsWith("refs/tags/")) {
                branch = branch.substring("refs/tags/".length());
            }
        }
        return branch;
    }

    /**
     * Keeps the order default, development, production and collapses duplicates, so a default
     * branch that is also development appears once.
     */
    public Set<String> importantBranches() {
        Set<String> set = new LinkedHashSet<>();

        if (defaultBranch != null) {
            set.add(defaultBranch);
        }
        if (development != null) {
            set.add(development);
        }
        if (production != null) {
            set.add(production);
        }

        return set;
    }

    /**
     * Take a regex string and transform it into a SET of branches that
     * presently exist within the Repository being passed; i.e., the regex is run against
     * the set of "branches" that are currently present -- instead of ...
     *
     * ... applying the regex to the branch-names that are being pushed
     */
    public Set<String> regexToExistingBranches(GitCommandBuilderFactory f, Repository r, String regex) {
        // The flags are added together into one mask. matches() below requires the whole short
        // name to match.
        Pattern regexPattern = Pattern.compile(regex, Pattern.DOTALL + Pattern.MULTILINE);
        GitScmCommandBuilder ferBuilder = f.builder(r).command("for-each-ref");
        List<String> args = new ArrayList<>();

        // for-each-ref [--points-at <object>]
        //     [--format=<format>] [--sort=<key>]
        //     [< quoting style >] [--count=<count>]
        //     [--contains [<commit>]] [--no-contains [<commit>]]
        //     [--merged [<commit>]] [--no-merged [<commit>]]
        //     [<pattern>…​]
        //
        args.add("--count=333");
        args.add("--sort=-committerdate");
        args.add("--format=%(refname)");    // The full name of the reference

        // Example: refs/heads/master
        args.add("refs/heads");

        // Raw output of the command, split below into one full ref name per line.
        String s = "";

        GitCommand<String> branchesCmd = ControlFreakHook.build(ferBuilder,
                                             args,
                                             new MyStringOutputHandler());

        Took took = Took.println(BranchModelUtil.class, "regexToBranches()", "for-each-ref", args);
        s = branchesCmd.call();
        took.done(r);

        // TreeSet returns the matches in sorted order.
        Set<String> matchingBranches = new TreeSet<>();

        for (String branch : Strings.intoLines(s)) {
            // Each line is a full ref name, e.g.:
            // refs/heads/feature/example-branch

            if (branch.startsWith("refs/heads/")) {
                branch = branch.substring("refs/heads/".length());
            }

            // Whole-name match: regex "release/.*" matches "release/2.0" but not
            // "hotfix/release/2.0".
            boolean regexMatches = regexPattern.matcher(branch).matches();

            if (regexMatches) {
                matchingBranches.add(branch);
            }
        }

        return matchingBranches;
    }

    public Set<String> alreadyProcessed(String branchModelBitString, Set<String> regexBranches) {
        Set<String> set = new LinkedHashSet<>();
        boolean hasDefault = branchModelBitString.indexOf('H') >= 0;
        boolean hasDev = branchModelBitString.indexOf('d') >= 0;
        boolean hasProd = branchModelBitString.indexOf('p') >= 0;
        boolean hasTags = branchModelBitString.indexOf('t') >= 0;

        if (hasDefault && (defaultBranch != null)) {
            set.add(defaultBranch);
        }
        if (hasDev && (development != null)) {
            set.add(development);
        }
        if (hasProd && (production != null)) {
            set.add(production);
        }
        if ((regexBranches != null) && (!regexBranches.isEmpty())) {
            set.addAll(regexBranches);
        }

        boolean hasBugfix = branchModelBitString.indexOf('b') >= 0;
        boolean hasFeature = branchModelBitString.indexOf('f') >= 0;
        boolean hasHotfix = branchModelBitString.indexOf('h') >= 0;
        boolean hasRelease = branchModelBitString.indexOf('r') >= 0;

        // Fixed prefixes are used when the model set none; note that projectModel prefixes are not
        // consulted here.
        String bugfix = (bugPrefix != null ? bugPrefix : "bugfix/");
        String feature = (featurePrefix != null ? featurePrefix : "feature/");
        String hotfix = (hotfixPrefix != null ? hotfixPrefix : "hotfix/");
        String release = (releasePrefix != null ? releasePrefix : "release/");

        if (hasBugfix) {
            set.add("--branches=" + bugfix + "*");
        }
        if (hasFeature) {
            set.add("--branches=" + feature + "*");
        }
        if (hasHotfix) {
            set.add("--branches=" + hotfix + "*");
        }
        if (hasRelease) {
            set.add("--branches=" + release + "*");
        }
        if (hasTags) {
            set.add("--tags");
        }

        return set;
    }

    /**
     * Decides whether one pushed name falls in any category that the letter string selects. Null,
     * blank or "tag:"-only input returns false.
     */
    public boolean bitStringAppliesToBranch(String branchModelBitString, String branchName) {
        if (branchName == null) {
            return false;
        }

        // Special case for a couple of strange situations
        boolean isTagRef = false;

        boolean startsWithTagColon = branchName.startsWith("tag:");
        boolean startsWithRefsTags = branchName.startsWith("refs/tags/");

        // Both "tag:" and "refs/tags/" forms are reduced to the bare name and marked as a tag, so
        // the classifier below is skipped.
        if (startsWithTagColon || startsWithRefsTags) {
            // A few webhooks won't (for example) pass "tag:dfd8f6ed5c5aa4496f0259fd4fb6fe180b66354d" but will
            // instead merely pass the same "dfd8f6ed5c5aa4496f0259fd4fb6fe180b66354d" thing.
            // Thus the result is that we don't "care" that we have the "tag:" prefix or not.
            if (startsWithTagColon) {
                branchName = branchName.substring("tag:".length()).trim();
            }
            if (branchName.startsWith("refs/tags/")) {
                branchName = branchName.substring("refs/tags/".length()).trim();
            }

            isTagRef = true;
        }

        String branchCleaned = cleanBranch(branchName);
        // b is the trimmed name before cleaning. The fixed-prefix checks below test b, while the
        // name comparisons use branchCleaned.
        String b = (branchName != null ? branchName.trim() : "");

        if ("".equals(b)) {
            return false;
        }

        // At this point -- the passed-in "branchName" is ONLY whatever would be passed by one of the
        // "git-hooks" that would start out as "branch-a/branch-b" and not "refs/heads/branch-a/branch-b"
        //
        // In other words -- we need to modify the code to create a temporary "refs/heads/" string when we seek
        // to information from the BranchModel "bm" class because those expect a "refs/heads" prefix!
        char btChar;

        // If this is a BranchModel style git commit hash such as "tag:7845aea3b0b0e95f5e6cb1195530eab738f4e844"
        // or if the value starts with "refs/tags/" -- then the classifier.getType() method does not seem to work.
        if (isTagRef || branchName.startsWith("refs/tags/")) {
            btChar = 't';
        } else {

            // The classifier needs a full ref id, so a synthetic refs/heads/ ref is built. The
            // type id's first letter, upper-cased, becomes btChar; an unclassified name yields 'N'
            // from "NULL", which matches no category.
            if (bm != null) {
                BranchClassifier bc = bm.getClassifier();
                MinimalRef ref = new SimpleMinimalRef.Builder()
                        .type(StandardRefType.BRANCH)
                        .id("refs/heads/" + branchCleaned) // <----- Note!!!
                        .displayId(branchCleaned)
                        .build();
                BranchType bt = bc.getType(ref);

                String btId = (bt != null ? bt.getId().toUpperCase(Locale.ENGLISH) : "NULL");

                btChar = btId.charAt(0);
            } else if (projectModel != null) {
                btChar = projectModel.getChar(branchCleaned);
            } else {
                btChar = '0';
            }

        }

        boolean hasDefault = branchModelBitString.indexOf('H') >= 0;
        boolean hasDev = branchModelBitString.indexOf('d') >= 0;
        boolean hasProd = branchModelBitString.indexOf('p') >= 0;
        boolean hasBugfix = branchModelBitString.indexOf('b') >= 0;
        boolean hasFeature = branchModelBitString.indexOf('f') >= 0;
        boolean hasHotfix = branchModelBitString.indexOf('h') >= 0;
        boolean hasRelease = branchModelBitString.indexOf('r') >= 0;
        boolean hasTag = branchModelBitString.indexOf('t') >= 0;
        boolean hasOther = branchModelBitString.indexOf('o') >= 0;

        // There are times when "development" is null but when "defaultBranch" is not null
        String d = (development == null ? defaultBranch : development);

        boolean isTag = btChar == 't';

        // To ensure that "classification" is possible when a new branch-model is created from an
        // existing FLat-branch-model, we ADDITIONALLY try to classify the branchName based on the prefixes
        // that have been set up.
        // BUT!!!!! -- if the PROD-model is not branch based but instead is based on one of the other
        // criteria, then we should fail if the PROD-model would break things.

        boolean isDefault = (btChar == 'h' || ((defaultBranch != null) && (defaultBranch.equals(branchCleaned))));
        boolean isDev = (btChar == 'D' || ((d != null) && (d.equals(branchCleaned))));
        boolean isProd = (btChar == 'P' || ((production != null) && (production.equals(branchCleaned))));
        // The fixed prefixes apply only when the model lacks that type id. With no model,
        // knownTypes is empty, so they always apply.
        boolean isBugfix = ('B' == btChar || (knownTypes.contains(BUGFIX) == false && b.startsWith("bugfix/")));
        boolean isFeature = ('F' == btChar || (knownTypes.contains(FEATURE) == false && b.startsWith("feature/")));
        boolean isHotfix = ('H' == btChar || (knownTypes.contains(HOTFIX) == false && b.startsWith("hotfix/")));
        boolean isRelease = ('R' == btChar || (knownTypes.contains(RELEASE) == false && b.startsWith("release/")));

        boolean directMatch =
                ((hasDefault && isDefault) || (hasDev && isDev) ||
                        (hasProd && isProd) || (hasTag && isTag) ||
                        (hasBugfix && isBugfix) || (hasFeature && isFeature) ||
                        (hasHotfix && isHotfix) || (hasRelease && isRelease));

        // 'o' matches names in none of the named categories. isTag is not in this list, so tags
        // also count as "other". Example: "do" with development "develop" matches "wip" and
        // "develop", but not "feature/x".
        boolean indirectMatch = hasOther && !(isDefault || isDev || isProd || isBugfix || isFeature || isHotfix || isRelease);

        return (directMatch || indirectMatch);
    }

    /**
     * Classifier first, then fallback prefixes, then the fixed "release/" prefix when neither
     * exists.
     */
    public boolean isReleaseBranch(String newBranch) {
        MinimalRef ref = new SimpleMinimalRef.Builder()
                .type(StandardRefType.BRANCH)
                .id("refs/heads/" + newBranch) // <----- Note!!!
                .displayId(newBranch)
                .build();

        if (bm != null) {
            BranchType bt = bm.getClassifier().getType(ref);
            return bt != null && RELEASE.equalsIgnoreCase(bt.getId());
        } else if (projectModel != null) {
            return projectModel.getChar(newBranch) == 'R';
        } else {
            return newBranch.startsWith("release/");
        }
    }

    /**
     * Same three-tier lookup as isReleaseBranch, for the hotfix type and the fixed "hotfix/"
     * prefix.
     */
    public boolean isHotFixBranch(String newBranch) {
        MinimalRef ref = new SimpleMinimalRef.Builder()
                .type(StandardRefType.BRANCH)
                .id("refs/heads/" + newBranch) // <----- Note!!!
                .displayId(newBranch)
                .build();

        if (bm != null) {
            BranchType bt = bm.getClassifier().getType(ref);
            return bt != null && HOTFIX.equalsIgnoreCase(bt.getId());
        } else if (projectModel != null) {
            return projectModel.getChar(newBranch) == 'H';
        } else {
            return newBranch.startsWith("hotfix/");
        }
    }

    /**
     * With a model, a name complies if the classifier assigns it any type or it equals a
     * configured base branch that does not yet exist. With only the fallback model, any recognised
     * prefix or name complies, including "master". With neither, nothing complies.
     */
    public boolean newBranchComplies(String b) {
        MinimalRef ref = new SimpleMinimalRef.Builder()
            .type(StandardRefType.BRANCH)
            .id("refs/heads/" + b) // <----- Note!!!
            .displayId(b)
            .build();

        if (bm != null) {
            BranchType bt = bm.getClassifier().getType(ref);

            return
                        (bt) != null // Normal classification
                        ||
                        //
                        // Whatever-name is being pushed if one of these base branches
                        //

                        (b.equals(missingDefault)) ||
                        (b.equals(missingDev)) ||
                        (b.equals(missingProd));

        } else if (projectModel != null) {
            return projectModel.getChar(b) != '0';
        } else {
            return false;
        }
    }

    private static String appendStarIfNecessary(String s) {
        return (s.endsWith("/") ? s+"*" : s);
    }

    /**
     * Sorted union of the resolved important branches and the missing names plus prefix patterns.
     */
    public Set<String> fullArgs() {
        Set<String> args = new TreeSet<>();

        args.addAll(importantBranches());
        args.addAll(asArgs());

        return args;
    }

    /**
     * Lists missing base branch names first, then one pattern per type. For each type the model's
     * prefix wins over the fallback model's.
     */
    public Set<String> asArgs() {
        Set<String> set = new LinkedHashSet<>();

        if (missingDefault != null) {
            set.add(missingDefault);
        }
        if (missingDev != null) {
            set.add(missingDev);
        }
        if (missingProd != null) {
            set.add(missingProd);
        }
        if (bugPrefix != null) {
            set.add(appendStarIfNecessary(bugPrefix));
        } else if ((projectModel != null) && (projectModel.bugfixPrefix != null)) {
            set.add(appendStarIfNecessary(projectModel.bugfixPrefix));
        }

        if (featurePrefix != null) {
            set.add(appendStarIfNecessary(featurePrefix));
        } else if ((projectModel != null) && (projectModel.featurePrefix != null)) {
            set.add(appendStarIfNecessary(projectModel.featurePrefix));
        }

        if (hotfixPrefix != null) {
            set.add(appendStarIfNecessary(hotfixPrefix));
        } else if ((projectModel != null) && (projectModel.hotfixPrefix != null)) {
            set.add(appendStarIfNecessary(projectModel.hotfixPrefix));
        }

        if (releasePrefix != null) {
            set.add(appendStarIfNecessary(releasePrefix));
        } else if ((projectModel != null) && (projectModel.releasePrefix != null)) {
            set.add(appendStarIfNecessary(projectModel.releasePrefix));
        }

        return set;
    }

    /**
     * Comma-separated form of asArgs, in the same order; it is empty when nothing is configured.
     */
    public String asString() {
        StringBuilder buf = new StringBuilder(128);

        for (String s : asArgs()) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(s);
        }

        return buf.toString();
    }

    /**
     * Any exception from the service is turned into null, and the constructor then relies on the
     * fallback path.
     */
    private static BranchModel getBranchModelOrNull(BranchModelService bms, Repository repo) {
        try {
            return bms.getModel(repo);
        } catch (Exception e) {
            return null;
        }
    }
}
