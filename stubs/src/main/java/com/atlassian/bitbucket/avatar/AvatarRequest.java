// Stand-in for the host's API: what avatar to fetch.
package com.atlassian.bitbucket.avatar;

public class AvatarRequest {
    private final boolean secure;
    private final int size;

    public AvatarRequest(boolean secure, int size) {
        this.secure = secure;
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
