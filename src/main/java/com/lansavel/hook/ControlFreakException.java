/*
 * A runtime exception whose message starts with the git command text, which is also kept in
 * gitCmd.
 */
package com.lansavel.hook;

public class ControlFreakException extends RuntimeException {

	private String gitCmd;

	public ControlFreakException(final String msg, final Throwable cause, final String gitCmd) {
		super("ControlFreakException GIT=[" + gitCmd + "] " + msg, cause);
		this.gitCmd = gitCmd;
	}

}
