/*
 * IoC bean built on the container's dao; gives Question_issue rows the CRUD and custom-SQL queries
 * of BaseServiceImpl.
 */
package io.v.nutz.question.service;

import io.v.nutz.question.model.Question_issue;
import io.v.nutz.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 问卷项目
 */
@IocBean(args = {"refer:dao"})
public class QuestionIssueService extends BaseServiceImpl<Question_issue> {

    public QuestionIssueService(Dao dao) {
        super(dao);
    }
}
