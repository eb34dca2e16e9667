/*
 * IoC bean built on the container's dao; gives Question rows the CRUD and custom-SQL queries of
 * BaseServiceImpl.
 */
package io.v.nutz.question.service;

import io.v.nutz.question.model.Question;
import io.v.nutz.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 问卷
 */
@IocBean(args = {"refer:dao"})
public class QuestionService extends BaseServiceImpl<Question> {

    public QuestionService(Dao dao) {
        super(dao);
    }
}
