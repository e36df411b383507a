// Stand-in for the host's API: marks a service handed in by the host.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
