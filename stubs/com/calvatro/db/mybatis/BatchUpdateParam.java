/*
 * Stand-in for the maker's com.calvatro.db.mybatis module: updates each entity's row, found by the
 * eqField values of that entity and by the filters, setting the update fields from the entity.
 */
package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BatchUpdateParam<T> extends AbstractFilterParam<BatchUpdateParam<T>> {

    private List<T> list;

    /**
     * With false, a null field value of an entity is not written.
     */
    private boolean updateNullValue;

    private List<String> updateFields = new ArrayList<>();

    private List<String> eqFields = new ArrayList<>();

    public BatchUpdateParam(List<T> list) {
        this(list, false);
    }

    public BatchUpdateParam(List<T> list, boolean updateNullValue) {
        this.list = list;
        this.updateNullValue = updateNullValue;
    }

    public BatchUpdateParam<T> withUpdateFields(String... fields) {
        this.updateFields.addAll(Arrays.asList(fields));
        return this;
    }

    public BatchUpdateParam<T> eqField(String field) {
        this.eqFields.add(field);
        return this;
    }

    public List<T> getList() {
        return list;
    }

    boolean isUpdateNullValue() {
        return updateNullValue;
    }

    List<String> getUpdateFields() {
        return updateFields;
    }

    List<String> getEqFields() {
        return eqFields;
    }
}
