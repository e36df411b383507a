/*
 * Diagnostic helpers that run git commands for a repository. The git version is cached in a static
 * field after the first successful lookup. Commit counts are cached per repository id, and the
 * whole map is wiped once a day has passed since the last wipe. countCommits stores a placeholder
 * before running rev-list, so other callers asking meanwhile get the placeholder text instead of a
 * count.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.io.SingleLineOutputHandler;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.util.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ControlFreakDebug {

	/**
	 * Milliseconds in a day: 1000*60*60*24 = 86,400,000.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	private static volatile String 					            GIT_VERSION = null;
	private static final Map<Integer, String> 	            lastCount = new ConcurrentHashMap<>();
	private static volatile Long                                lastRun = null;

	/**
	 * Throws if the SCM reports no version; nothing is cached in that case.
	 */
	public static String gitVersion(final GitScm gitScm) {
		if (GIT_VERSION != null) {
			return GIT_VERSION;
		}
		final Optional<Version> gitVersion = gitScm.getVersion();
		if (gitVersion.isPresent()) {
			String s = gitVersion.get().toString();
			s = Strings.stripLeadingNonNumeric(s);
			GIT_VERSION =  s;
			return GIT_VERSION;
		}
		throw new RuntimeException("Could not determine Git Version: gitVersion.isPresent() == false");
	}

	/**
	 * Runs "git count-objects -v -H" and returns its whole output.
	 */
	public static String countGitObjects(final GitCommandBuilderFactory gitBuilderFactory, final Repository r) {

		// count-objects
		final GitScmCommandBuilder countObjectsCmdBuilder =
			gitBuilderFactory.builder(
				r
			).command("count-objects");

		final List<String> args = new ArrayList<>();
		args.add("-v");
		args.add("-H");

		final GitCommand<String> gitCmd = ControlFreakHook.build(countObjectsCmdBuilder, args, new MyStringOutputHandler());
		// The timer starts before the command runs and is closed right after it returns.
		final Took took = Took.println(ControlFreakHook.class, "countGitObjects()", "count-objects", args);
		final String countObjects = gitCmd.call();
		took.done(r);
		return countObjects;
	}

	public static String countCommits(final GitCommandBuilderFactory gitBuilderFactory, final Repository r) {
		// cached commit counts are cleared once a day
		synchronized (lastCount) {
			// Only the daily reset is under the lock; the cache get and put below run outside it.
			if (lastRun != null) {
				long timeSinceLastRun = System.currentTimeMillis() - lastRun;
				if (timeSinceLastRun > ONE_DAY) {
					lastRun = null;
				}
			}
			if (lastRun == null) {
				lastCount.clear();
				lastRun = System.currentTimeMillis();
			}
		}

		int repositoryId = r.getId();

		String prevCount = lastCount.get(repositoryId);
		if (prevCount != null) {
			return prevCount;
		}
		// If call() throws, the placeholder stays cached until the next daily wipe.
		lastCount.put(repositoryId, "commit-count-in-progress (separate thread)...");

		// git rev-list --all --count
		final GitScmCommandBuilder gitRevListBuilder =
			gitBuilderFactory.builder(
				r
			).command("rev-list");

		final List<String> args = new ArrayList<>();
		args.add("--all");
		args.add("--count");

		// rev-list
		final GitCommand<String> gitCmd = ControlFreakHook.build(gitRevListBuilder, args, new SingleLineOutputHandler());
		final Took took = Took.println(ControlFreakHook.class, "countCommits()", "rev-list", args);
		final String countCommits = gitCmd.call();
		took.done(r);
		lastCount.put(repositoryId, countCommits);
		return countCommits;
	}

}
