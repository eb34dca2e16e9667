/*
 * IoC bean built on the container's dao; gives Sys_union rows the CRUD and custom-SQL queries of
 * BaseServiceImpl.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 分工会
 */
@IocBean(args = {"refer:dao"})
public class SysUnionService extends BaseServiceImpl<Sys_union> {

    public SysUnionService(Dao dao) {
        super(dao);
    }
}
