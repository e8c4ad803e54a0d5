/*
 * Stand-in for the maker's com.calvatro.db.mybatis module: the mapper that every entity mapper
 * extends. MyBatis runs each method with the SQL that MapperSqlProvider builds from its param, on
 * the table and columns of the entity T.
 */
package com.calvatro.db.mybatis;

import java.util.List;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

public interface BaseMapper<T, ID> {

    @SelectProvider(type = MapperSqlProvider.class, method = "select")
    List<T> list(AbstractFilterParam<?> param);

    @SelectProvider(type = MapperSqlProvider.class, method = "select")
    T get(AbstractFilterParam<?> param);

    @SelectProvider(type = MapperSqlProvider.class, method = "select")
    String getForString(AbstractFilterParam<?> param);

    @SelectProvider(type = MapperSqlProvider.class, method = "select")
    List<Integer> listForInteger(AbstractFilterParam<?> param);

    @SelectProvider(type = MapperSqlProvider.class, method = "count")
    Integer count(AbstractFilterParam<?> param);

    @UpdateProvider(type = MapperSqlProvider.class, method = "updateField")
    int updateField(UpdateFieldParam param);

    @InsertProvider(type = MapperSqlProvider.class, method = "batchAdd")
    int batchAdd(BatchInsertParam<T> param);

    /**
     * One update statement for each entity of the batch.
     */
    default int batchUpdate(BatchUpdateParam<T> param) {
        int rows = 0;
        for (T entity : param.getList()) {
            rows += updateEntity(param, entity);
        }
        return rows;
    }

    @UpdateProvider(type = MapperSqlProvider.class, method = "updateEntity")
    int updateEntity(@Param("param") BatchUpdateParam<T> param, @Param("entity") T entity);
}
