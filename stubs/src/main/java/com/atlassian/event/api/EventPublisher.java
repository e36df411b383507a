// Stand-in for the host's API: publishes events.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);
}
