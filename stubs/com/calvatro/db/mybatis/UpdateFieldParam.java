/*
 * Stand-in for the maker's com.calvatro.db.mybatis module: sets one field on every row that the
 * filters match.
 */
package com.calvatro.db.mybatis;

public class UpdateFieldParam extends AbstractFilterParam<UpdateFieldParam> {

    private String field;

    private Object value;

    public UpdateFieldParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    /**
     * With true, a filter whose value is null is left out, so it matches every value.
     */
    public UpdateFieldParam withSkipNullValueFilter(boolean skipNullValueFilter) {
        setSkipNullValueFilter(skipNullValueFilter);
        return this;
    }

    String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
