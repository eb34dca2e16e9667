/*
 * IoC bean built on the container's dao; gives Sys_task rows the CRUD and custom-SQL queries of
 * BaseServiceImpl.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 定时任务
 */
@IocBean(args = {"refer:dao"})
public class SysTaskService extends BaseServiceImpl<Sys_task> {

    public SysTaskService(Dao dao) {
        super(dao);
    }
}
