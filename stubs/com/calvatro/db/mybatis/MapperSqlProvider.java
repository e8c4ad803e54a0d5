/*
 * Stand-in for the maker's com.calvatro.db.mybatis module: writes the SQL of BaseMapper's methods.
 * The table is the entity class name and a column is a field name, both in snake case; every value
 * goes in as a #{...} parameter.
 */
package com.calvatro.db.mybatis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.builder.annotation.ProviderContext;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

public class MapperSqlProvider {

    public static String select(AbstractFilterParam<?> param, ProviderContext context) {
        if (param instanceof EntityQueryParam) {
            return ((EntityQueryParam) param).toSql("");
        }
        Class<?> entityClass = entityClass(context);
        List<String> fields = ((QueryParam) param).getFields();
        List<String> columns = new ArrayList<>();
        for (String field : fields == null || fields.isEmpty() ? fields(entityClass) : fields) {
            columns.add(column(field) + " AS " + field);
        }
        return "SELECT " + String.join(", ", columns) + from(entityClass, param, "");
    }

    public static String count(AbstractFilterParam<?> param, ProviderContext context) {
        return "SELECT COUNT(*)" + from(entityClass(context), param, "");
    }

    public static String updateField(UpdateFieldParam param, ProviderContext context) {
        return "UPDATE " + table(entityClass(context)) + " SET " + column(param.getField()) + " = #{value}"
                + where(param, "");
    }

    public static String batchAdd(BatchInsertParam<?> param, ProviderContext context) {
        Class<?> entityClass = entityClass(context);
        // the id is the table's own generated key
        List<String> fields = fields(entityClass);
        fields.remove("id");
        List<String> columns = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (String field : fields) {
            columns.add(column(field));
        }
        for (int i = 0; i < param.getList().size(); i++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(ref("list[" + i + "]." + field, entityClass, field));
            }
            rows.add("(" + String.join(", ", values) + ")");
        }
        return "INSERT INTO " + table(entityClass) + " (" + String.join(", ", columns) + ") VALUES "
                + String.join(", ", rows);
    }

    public static String updateEntity(Map<String, Object> params, ProviderContext context) {
        Class<?> entityClass = entityClass(context);
        BatchUpdateParam<?> param = (BatchUpdateParam<?>) params.get("param");
        MetaObject entity = SystemMetaObject.forObject(params.get("entity"));
        List<String> sets = new ArrayList<>();
        for (String field : param.getUpdateFields()) {
            if (param.isUpdateNullValue() || entity.getValue(field) != null) {
                sets.add(column(field) + " = " + ref("entity." + field, entityClass, field));
            }
        }
        List<String> conditions = new ArrayList<>();
        for (String field : param.getEqFields()) {
            conditions.add(column(field) + " = " + ref("entity." + field, entityClass, field));
        }
        String where = param.where("param.", "");
        if (!where.isEmpty()) {
            conditions.add(where);
        }
        return "UPDATE " + table(entityClass) + " SET " + String.join(", ", sets)
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
    }

    static String table(Class<?> entityClass) {
        return column(entityClass.getSimpleName());
    }

    static String column(String field) {
        return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private static String from(Class<?> entityClass, AbstractFilterParam<?> param, String path) {
        return " FROM " + table(entityClass) + where(param, path);
    }

    private static String where(AbstractFilterParam<?> param, String path) {
        String where = param.where(path, "");
        return where.isEmpty() ? "" : " WHERE " + where;
    }

    /**
     * The JDBC type is named so that a null value binds on any database.
     */
    private static String ref(String path, Class<?> entityClass, String field) {
        Class<?> type;
        try {
            type = entityClass.getDeclaredField(field).getType();
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(entityClass + " has no field " + field, e);
        }
        String jdbcType = type == Integer.class ? "INTEGER" : type == Long.class ? "BIGINT"
                : Date.class.isAssignableFrom(type) ? "TIMESTAMP" : "VARCHAR";
        return "#{" + path + ",jdbcType=" + jdbcType + "}";
    }

    private static List<String> fields(Class<?> entityClass) {
        List<String> fields = new ArrayList<>();
        for (Field field : entityClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field.getName());
            }
        }
        return fields;
    }

    private static Class<?> entityClass(ProviderContext context) {
        for (Type type : context.getMapperType().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == BaseMapper.class) {
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        throw new IllegalStateException(context.getMapperType() + " does not extend BaseMapper");
    }
}
