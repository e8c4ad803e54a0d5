/*
 * Stand-in for the maker's com.calvatro.db.mybatis module: a query on the mapper's entity table,
 * selecting the named fields, or every field after selectAll.
 */
package com.calvatro.db.mybatis;

import java.util.Arrays;
import java.util.List;

public class QueryParam extends AbstractFilterParam<QueryParam> {

    private List<String> fields;

    public QueryParam(String... fields) {
        this.fields = Arrays.asList(fields);
    }

    public QueryParam selectAll() {
        this.fields = null;
        return this;
    }

    List<String> getFields() {
        return fields;
    }
}
