/*
 * One drawn winner of a questionnaire: questionId and userId with the draw's winDate and score,
 * plus the user's login name, name, mobile, unit and union kept in the row itself.
 */
package io.v.nutz.question.model;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * 中奖者
 */
@Data
@Table("question_winner")
public class QuestionWinner implements Serializable {

    /**
     * Numeric key assigned by the database on insert.
     */
    @Id
    private Long id;

    @Column
    private String questionId;

    @Column
    private String userId;

    @Column
    private Date winDate;

    @Column
    private String loginName;

    @Column
    private String userName;

    @Column
    private String mobile;

    @Column
    private String unitId;

    @Column
    private String unitName;

    @Column
    private String unionId;

    @Column
    private String unionName;

    @Column
    private Integer score;
}
