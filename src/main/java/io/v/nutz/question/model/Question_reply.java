/*
 * One choice by one user: qid and issueId locate the item, rwid holds the chosen option's wid, and
 * number says how many of it were taken; in the tests p1 takes 2 of 蛋糕A.
 */
package io.v.nutz.question.model;

import lombok.Data;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * 答卷: 用户在某项目上选的选项
 */
@Data
@Table("question_reply")
public class Question_reply implements Serializable {

    @Id
    private Long id;

    @Column
    private String qid;

    @Column
    private String issueId;

    @Column
    private String rwid;

    @Column
    private String userId;

    /** 选购数量 */
    @Column
    private Integer number;
}
