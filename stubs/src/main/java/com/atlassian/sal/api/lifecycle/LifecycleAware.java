// Stand-in for the host's API: told when the plugin starts and stops.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();
    void onStop();
}
