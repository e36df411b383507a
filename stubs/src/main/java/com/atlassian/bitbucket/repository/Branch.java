// Stand-in for the host's API: a branch.
package com.atlassian.bitbucket.repository;

public interface Branch extends Ref {
}
