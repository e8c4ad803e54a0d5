/*
 * Stand-in for the maker's com.calvatro.db.mybatis module: a query on an entity's table under an
 * alias, with selected fields or expressions, grouping, and one joined sub query. In an expression
 * ${field} stands for that field's column.
 */
package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntityQueryParam extends AbstractFilterParam<EntityQueryParam> {

    private Class<?> entityClass;

    private String alias;

    private List<String> selects = new ArrayList<>();

    private List<String> groupBy = new ArrayList<>();

    private EntityQueryParam subQuery;

    private String onField;

    private String subQueryOnField;

    public EntityQueryParam(Class<?> entityClass, String alias) {
        this.entityClass = entityClass;
        this.alias = alias;
    }

    public EntityQueryParam selects(String... fields) {
        for (String field : fields) {
            select("${" + field + "}", field);
        }
        return this;
    }

    public EntityQueryParam select(String expr, String alias) {
        this.selects.add(expr + " AS " + alias);
        return this;
    }

    public EntityQueryParam groupBy(String... fields) {
        this.groupBy.addAll(Arrays.asList(fields));
        return this;
    }

    public EntityQueryParam joinSubQuery(EntityQueryParam subQuery) {
        this.subQuery = subQuery;
        return this;
    }

    public EntityQueryParam on(String field, String subQueryField) {
        this.onField = field;
        this.subQueryOnField = subQueryField;
        return this;
    }

    public EntityQueryParam getSubQuery() {
        return subQuery;
    }

    String toSql(String path) {
        String prefix = alias + ".";
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns(String.join(", ", selects), prefix));
        sql.append(" FROM ").append(MapperSqlProvider.table(entityClass)).append(" ").append(alias);
        if (subQuery != null) {
            sql.append(" JOIN (").append(subQuery.toSql(path + "subQuery.")).append(") ").append(subQuery.alias)
                    .append(" ON ").append(prefix).append(MapperSqlProvider.column(onField)).append(" = ")
                    .append(subQuery.alias).append(".").append(subQueryOnField);
        }
        String where = where(path, prefix);
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (!groupBy.isEmpty()) {
            List<String> columns = new ArrayList<>();
            for (String field : groupBy) {
                columns.add(prefix + MapperSqlProvider.column(field));
            }
            sql.append(" GROUP BY ").append(String.join(", ", columns));
        }
        return sql.toString();
    }

    private static String columns(String expr, String prefix) {
        StringBuilder sql = new StringBuilder();
        int from = 0;
        int start;
        while ((start = expr.indexOf("${", from)) >= 0) {
            int end = expr.indexOf('}', start);
            sql.append(expr, from, start).append(prefix).append(MapperSqlProvider.column(expr.substring(start + 2, end)));
            from = end + 1;
        }
        return sql.append(expr.substring(from)).toString();
    }
}
