/*
 * A proxy flow for any name starting with concurrent; from and ofFlow return a new instance for
 * such names and null otherwise. The flow to run next and to track comes from the proxyFlow entry
 * of the context's run data, while runName reports the context's own flow.
 */
package com.calvatro.util.flow;

/**
 * 一个代理流，通过运行数据中的 proxyFlow 决定实际执行的流程.
 */
public class ConcurrentFlow implements IProxyFlow {
    public static final String CONCURRENT = "concurrent";
    private String name;

    public static IProxyFlow from(String key) {
        if (key == null) {
            return null;
        }
        // startsWith already covers the exact name, so a key such as concurrentA also matches.
        if (!CONCURRENT.equals(key) && !key.startsWith(CONCURRENT)) {
            return null;
        }
        return new ConcurrentFlow(key);
    }

    public ConcurrentFlow(String name) {
        this.name = name;
    }

    @Override
    public String nextName(FlowContext ctx) {
        return (String) ctx.getRunData().get("proxyFlow");
    }

    @Override
    public String runName(FlowContext ctx) {
        return ctx.getFlow().name();
    }

    @Override
    public String trackName(FlowContext ctx) {
        return (String) ctx.getRunData().get("proxyFlow");
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public IFlow ofFlow(String name) {
        if (name == null) {
            return null;
        }
        if (!CONCURRENT.equals(name) && !name.startsWith(CONCURRENT)) {
            return null;
        }
        return new ConcurrentFlow(name);
    }
}
