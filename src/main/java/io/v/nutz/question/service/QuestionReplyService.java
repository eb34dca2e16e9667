/*
 * IoC bean built on the container's dao; gives Question_reply rows the CRUD and custom-SQL queries
 * of BaseServiceImpl.
 */
package io.v.nutz.question.service;

import io.v.nutz.question.model.Question_reply;
import io.v.nutz.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 答卷
 */
@IocBean(args = {"refer:dao"})
public class QuestionReplyService extends BaseServiceImpl<Question_reply> {

    public QuestionReplyService(Dao dao) {
        super(dao);
    }
}
