/*
 * IoC bean built on the container's dao; gives Question_wor rows the CRUD and custom-SQL queries
 * of BaseServiceImpl.
 */
package io.v.nutz.question.service;

import io.v.nutz.question.model.Question_wor;
import io.v.nutz.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 项目选项
 */
@IocBean(args = {"refer:dao"})
public class QuestionWorService extends BaseServiceImpl<Question_wor> {

    public QuestionWorService(Dao dao) {
        super(dao);
    }
}
