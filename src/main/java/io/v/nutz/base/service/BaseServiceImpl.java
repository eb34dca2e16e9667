/*
 * Generic data service over one entity type. insert and update pass straight to the Dao, and the
 * list methods run a caller-built Sql and read the rows back as maps or entities, optionally
 * counted and paged.
 */
package io.v.nutz.base.service;

import cn.wizzer.framework.page.Pagination;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.lang.util.NutMap;
import org.nutz.service.NameEntityService;

/**
 * 各服务的基类: 实体的增删改查, 以及自定义 SQL 的查询与分页
 */
public class BaseServiceImpl<T> extends NameEntityService<T> {

    public BaseServiceImpl(Dao dao) {
        super(dao);
    }

    public <E> E insert(E obj) {
        return dao().insert(obj);
    }

    public int update(Object obj) {
        return dao().update(obj);
    }

    /**
     * 自定义 SQL 的分页查询, 行为包含全部查询列的 Map
     */
    public Pagination listPage(Integer pageNumber, int pageSize, Sql sql) {
        return listPageMap(pageNumber, pageSize, sql);
    }

    /**
     * 自定义 SQL 的分页查询: 统计总条数, 返回第 pageNumber 页
     */
    public Pagination listPageMap(Integer pageNumber, int pageSize, Sql sql) {
        Pagination pagination = new Pagination();
        pagination.setPageNo(pageNumber);
        pagination.setPageSize(pageSize);
        // The count runs before the pager is attached, so totalCount covers every matching row
        // while the list holds only page pageNumber of pageSize rows.
        pagination.setTotalCount(Daos.queryCount(dao(), sql));
        sql.setPager(dao().createPager(pageNumber, pageSize));
        pagination.setList(listMap(sql));
        return pagination;
    }

    public List<NutMap> listMap(Sql sql) {
        // The callback must be set before execute; getList then returns what it collected, one
        // NutMap per row keyed by column label.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public <E> List<E> listEntity(Sql sql, Class<E> klass) {
        sql.setCallback(Sqls.callback.entities());
        // The entity definition tells the entities callback how to map columns onto the fields of
        // klass.
        sql.setEntity(dao().getEntity(klass));
        dao().execute(sql);
        return sql.getList(klass);
    }
}
