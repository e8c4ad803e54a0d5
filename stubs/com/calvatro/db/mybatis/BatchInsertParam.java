/*
 * Stand-in for the maker's com.calvatro.db.mybatis module: the entities that one insert adds.
 */
package com.calvatro.db.mybatis;

import java.util.List;

public class BatchInsertParam<T> {

    private List<T> list;

    public BatchInsertParam(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
