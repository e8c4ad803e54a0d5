/*
 * Stand-in for the maker's com.calvatro.db.mybatis module, which this code imports but does not
 * hold: the filters of a query, an update or a batch, kept as field, operator and value. The SQL
 * is written by MapperSqlProvider, with every value passed as a #{...} parameter.
 */
package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AbstractFilterParam<T extends AbstractFilterParam<T>> {

    private List<Filter> filters = new ArrayList<>();

    private boolean skipNullValueFilter;

    public T eq(String field, Object value) {
        return add(field, "=", value);
    }

    public T neq(String field, Object value) {
        return add(field, "<>", value);
    }

    public T in(String field, Object[] values) {
        return in(field, values == null ? null : Arrays.asList(values));
    }

    public T in(String field, Collection<?> values) {
        return add(field, "in", values == null ? null : new ArrayList<>(values));
    }

    public List<Filter> getFilters() {
        return filters;
    }

    boolean isSkipNullValueFilter() {
        return skipNullValueFilter;
    }

    void setSkipNullValueFilter(boolean skipNullValueFilter) {
        this.skipNullValueFilter = skipNullValueFilter;
    }

    @SuppressWarnings("unchecked")
    private T add(String field, String op, Object value) {
        filters.add(new Filter(field, op, value));
        return (T) this;
    }

    /**
     * One condition; path names this param for MyBatis, such as "" or "param.".
     */
    String where(String path, String alias) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            if (filter.value == null && skipNullValueFilter) {
                continue;
            }
            String column = alias + MapperSqlProvider.column(filter.field);
            String ref = path + "filters[" + i + "].value";
            sql.append(sql.length() == 0 ? "" : " AND ");
            if (filter.value == null) {
                sql.append(column).append("=".equals(filter.op) ? " IS NULL" : " IS NOT NULL");
            } else if ("in".equals(filter.op)) {
                List<?> values = (List<?>) filter.value;
                if (values.isEmpty()) {
                    sql.append("1 = 0");
                    continue;
                }
                sql.append(column).append(" IN (");
                for (int j = 0; j < values.size(); j++) {
                    sql.append(j == 0 ? "" : ", ").append("#{").append(ref).append("[").append(j).append("]}");
                }
                sql.append(")");
            } else {
                sql.append(column).append(" ").append(filter.op).append(" #{").append(ref).append("}");
            }
        }
        return sql.toString();
    }

    public static class Filter {
        private String field;
        private String op;
        private Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }
}
