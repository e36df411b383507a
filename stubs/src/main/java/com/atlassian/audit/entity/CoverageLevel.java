// Stand-in for the host's API: audit coverage levels.
package com.atlassian.audit.entity;

public enum CoverageLevel { BASE }
