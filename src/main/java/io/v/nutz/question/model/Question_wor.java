/*
 * One option of an item, joined to Question_issue by wiid = iid; wpxbh orders the options within
 * the item, wtxt and wimg give its text and picture, and price its cost.
 */
package io.v.nutz.question.model;

import lombok.Data;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 项目的选项(物品)
 */
@Data
@Table("question_wor")
public class Question_wor implements Serializable {

    /**
     * Generated as a UU32 id at insert when left null.
     */
    @Name
    @PrevInsert(uu32 = true, nullEffective = true)
    private String wid;

    /** 所属项目 */
    @Column
    private String wiid;

    /** 排序编号 */
    @Column
    private Integer wpxbh;

    @Column
    private String wtxt;

    /** 图片文件路径 */
    @Column
    private String wimg;

    /** 是否正确答案: 1 是 */
    @Column
    private Integer correct;

    @Column
    private Double price;
}
