/*
 * Stand-in for the maker's com.calvatro.project module: a Spring event that asks for one kind of
 * cache to be cleared.
 */
package com.calvatro.project.component.cache.event;

import org.springframework.context.ApplicationEvent;

public class CacheClearEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private CacheType type;

    public CacheClearEvent(Object source, CacheType type) {
        super(source);
        this.type = type;
    }

    public CacheType getType() {
        return type;
    }

    public enum CacheType {
        MEMORY,
        REMOTE;

        public boolean isMemory() {
            return this == MEMORY;
        }
    }
}
