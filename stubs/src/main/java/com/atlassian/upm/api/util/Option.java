// Stand-in for the host's API: a value that may be absent.
package com.atlassian.upm.api.util;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
