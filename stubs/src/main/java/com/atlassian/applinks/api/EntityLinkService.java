// Stand-in for the host's API: the entity links.
package com.atlassian.applinks.api;

public interface EntityLinkService {
    Iterable<EntityLink> getEntityLinks(Object entity);
}
