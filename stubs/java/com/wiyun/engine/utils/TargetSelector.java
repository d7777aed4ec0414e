// Stand-in for WiEngine's TargetSelector: holds a target, a method name and arguments; never
// invokes them. Not the real engine.
package com.wiyun.engine.utils;

public final class TargetSelector {

    private final Object target;
    private final String method;
    private final Object[] args;

    public TargetSelector(Object target, String method, Object... args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }
}
