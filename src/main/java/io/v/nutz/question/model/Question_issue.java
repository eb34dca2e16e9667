/*
 * One item of a questionnaire, joined to Question by iqid = qid; ipxbh orders the items and
 * fraction is the item's score.
 */
package io.v.nutz.question.model;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 问卷项目
 */
@Data
@Table("question_issue")
public class Question_issue implements Serializable {

    @Name
    @PrevInsert(uu32 = true, nullEffective = true)
    private String iid;

    /** 所属问卷 */
    @Column
    private String iqid;

    /** 排序编号 */
    @Column
    private Integer ipxbh;

    /** 分值 */
    @Column
    private Integer fraction;

    /**
     * Linked options are the Question_wor rows whose wiid equals this iid.
     */
    @Many(field = "wiid")
    private List<Question_wor> wors;
}
