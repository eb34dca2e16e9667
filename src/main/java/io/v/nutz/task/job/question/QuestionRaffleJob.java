/*
 * Quartz job that runs one raffle. It reads questionId and raffleTime from the merged job data,
 * loads the questionnaire for its score line, and hands that day to the winner controller's
 * doRaffle.
 */
package io.v.nutz.task.job.question;

import cn.hutool.core.date.DateUtil;

import io.v.nutz.question.controller.QuestionAnswerWinnerController;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.service.QuestionService;

import java.util.Date;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * 问卷调查抽奖任务: 在抽奖规则的 raffleTime 从当天的答题者中抽奖, 分数线为问卷的 raffleScore
 */
@IocBean
public class QuestionRaffleJob implements Job {

    @Inject
    private QuestionService questionService;

    @Inject
    private QuestionAnswerWinnerController questionAnswerWinnerController;

    @Override
    public void execute(JobExecutionContext context) {
        JobDataMap data = context.getMergedJobDataMap();
        String questionId = data.getString("questionId");
        // The time is cut back to the start of its day, so an evening raffle time selects all
        // answers dated that same day.
        Date answerDate = DateUtil.beginOfDay(DateUtil.parse(data.getString("raffleTime")));
        Question question = questionService.fetch(questionId);
        // A single-element date array limits the draw to that one day.
        questionAnswerWinnerController.doRaffle(questionId, new Date[]{answerDate}, question.getRaffleScore());
    }
}
