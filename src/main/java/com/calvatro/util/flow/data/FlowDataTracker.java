/*
 * Collects changed field names per key until clear empties it; hasChange stays true while any key
 * holds entries.
 */
package com.calvatro.util.flow.data;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class FlowDataTracker {

    private Map<String, List<String>> trackMap = Maps.newHashMap();

    public void add(String key, String fieldName) {
        List<String> fieldNames = this.trackMap.get(key);
        if (fieldNames == null) {
            fieldNames = Lists.newArrayList();
            this.trackMap.put(key, fieldNames);
        }
        // Duplicates are kept, so adding one field twice lists it twice.
        fieldNames.add(fieldName);
    }

    public boolean hasChange() {
        return !this.trackMap.isEmpty();
    }

    public void clear() {
        this.trackMap.clear();
    }

    public String[] getChangedKeys() {
        return this.trackMap.keySet().toArray(new String[this.trackMap.size()]);
    }

    public List<String> getChangedFields(String key) {
        // Null for an unknown key; otherwise the tracker's own list.
        return this.trackMap.get(key);
    }
}
