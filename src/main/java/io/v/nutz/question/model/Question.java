/*
 * A questionnaire row keyed by qid, with its timing, repeat-answer, raffle and activity-scope
 * settings; its items are Question_issue rows whose iqid equals qid.
 */
package io.v.nutz.question.model;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 问卷
 */
@Data
@Table("question")
public class Question implements Serializable {

    /**
     * When qid is null at insert, a UU32 id is generated for it; a value set by the caller is
     * kept.
     */
    @Name
    @PrevInsert(uu32 = true, nullEffective = true)
    private String qid;

    @Column
    private String qtitle;

    /** 状态 */
    @Column
    private Integer qflag;

    @Column
    private String qctime;

    /** 创建人(sys_user.id) */
    @Column
    private String qcreator;

    /** 问卷类型: 2 答题, 4 意向选择 */
    @Column
    private Integer qlx;

    /** 出题模式: 2 时项目按顺序编号 */
    @Column
    private Integer ctMode;

    @Column
    private Date startTime;

    @Column
    private Date endTime;

    @Column
    private Boolean canRepeatedAnswer;

    @Column
    private Integer canRepeatedAnswerNum;

    /** 是否抽奖 */
    @Column
    private Boolean isRaffle;

    /** 抽奖规则 */
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<RaffleRule> raffleRule;

    /** 抽奖分数线 */
    @Column
    private Integer raffleScore;

    /** 每次抽奖的中奖人数 */
    @Column
    private Integer raffleWinnerUserNum;

    /** 活动人员范围(activity_user_scope.groupId) */
    @Column
    private Integer activityUserScopeId;

    /**
     * Filled by the Dao link functions with the issues whose iqid equals this qid; it is not a
     * column of the table.
     */
    @Many(field = "iqid")
    private List<Question_issue> issues;

    /**
     * 抽奖规则: 在 raffleTime 抽取当天答题的中奖者
     */
    @Data
    public static class RaffleRule implements Serializable {

        /**
         * Stored inside the raffleRule JSON column. QuestionRaffleJob, given such a time in its
         * job data, draws among the answers of that day.
         */
        private Date raffleTime;
    }
}
