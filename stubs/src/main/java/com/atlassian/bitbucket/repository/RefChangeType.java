// Stand-in for the host's API: how a ref changed.
package com.atlassian.bitbucket.repository;

public enum RefChangeType { ADD, DELETE, UPDATE }
