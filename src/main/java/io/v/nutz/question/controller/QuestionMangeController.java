/*
 * Admin endpoints, each guarded by the question.mange permission, that page through questions and
 * change their status. They also create and edit a question together with its nested issues and
 * options (wors), delete it along with everything hanging off it, and schedule raffle jobs. doAdd,
 * doEdit and modifyBasicInfo finish by calling raffleTask. raffleTask drops every Sys_task whose
 * data contains the question id, then registers one one-shot job per raffle rule. doEdit and
 * modifyIssues share the same diff. They upsert the submitted issues and options, then clear any
 * old issues, options and replies that were left out of the submission.
 */
package io.v.nutz.question.controller;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.model.Question_wor;
import io.v.nutz.question.service.QuestionIssueService;
import io.v.nutz.question.service.QuestionReplyService;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.question.service.QuestionWorService;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;
import io.v.nutz.task.services.TaskPlatformService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

@At("/platform/question/manage")
@Ok("json:full")
@IocBean
public class QuestionMangeController {

    @Inject
    private QuestionService questionService;

    /**
     * Used directly for the batch upserts, the link fetching and the conditional clears, alongside
     * the typed services.
     */
    @Inject
    private Dao dao;

    @Inject
    private QuestionWorService questionWorService;

    @Inject
    private QuestionIssueService questionIssueService;

    @Inject
    private QuestionReplyService questionReplyService;

    @Inject
    private SysTaskService sysTaskService;

    /**
     * Each scheduled task is written both as a Sys_task row and to this platform service; the two
     * are always added and removed together.
     */
    @Inject
    private TaskPlatformService taskPlatformService;

    @At("")
    @Ok("beetl:/platform/question/question.html")
    @RequiresPermissions("question.mange")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object pageData(PageForm pageForm,
                           @Param(value = "qtitle", required = false) String qtitle,
                           @Param(value = "year", required = false) Integer year) {
        try {
            // Nutz andLike wraps qtitle in wildcards. andEX drops the year clause when year is
            // null, so omitting the year lists questions from all years, newest first.
            Cnd cnd = Cnd.NEW();
            if (Strings.isNotBlank(qtitle)) {
                cnd.where().andLike("qtitle", qtitle);
            }
            cnd.andEX("YEAR(qctime)", "=", year);
            cnd.desc("qctime");
            Sql sql = Sqls.create("SELECT q.*,u.`username` FROM question q LEFT JOIN sys_user u ON q.`qcreator`=u.`id` $condition");
            sql.setCondition(cnd);
            return Result.success().addData(questionService.listPage(pageForm.getPageNumber(), pageForm.getPageSize(), sql));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object upStatus(String qid, Integer flag) {
        try {
            // Writes flag straight into qflag for the matching qid. A qid that matches nothing
            // updates zero rows and still returns success.
            dao.update(Question.class, Chain.make("qflag", flag), Cnd.where("qid", "=", qid));
            return Result.success();
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    @At
    @POST
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object doAdd(@Param("question") Question question) {
        try {
            // A new question starts with qflag 1, and its creator is the current Shiro principal's
            // id.
            question.setQflag(1);
            question.setQctime(DateUtil.now());
            question.setQcreator(ShiroUtil.getPrincipalProperty("id").toString());
            // betweenDay with reset true compares calendar dates only. A start and end on the same
            // day give 0, which turns off repeat answering and clears its allowed count.
            if (question.getQlx() == 2) {
                DateTime startTime = DateUtil.date(question.getStartTime());
                DateTime endTime = DateUtil.date(question.getEndTime());
                // 计算相隔天数，是否为整天,整天才能设置重复答题
                long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
                if (betweenDay < 1) {
                    question.setCanRepeatedAnswer(false);
                    question.setCanRepeatedAnswerNum(null);
                }
            }
            Question insert = questionService.insert(question);
            int i = 1;
            for (Question_issue issue : question.getIssues()) {
                // A submitted issue id is kept, so a client can choose ids ahead of time. A blank
                // id is replaced with a random UU32 string.
                issue.setIid(Strings.isNotBlank(issue.getIid()) ? issue.getIid() : R.UU32());
                issue.setIqid(insert.getQid());

                // With ctMode 2 the issues are numbered 1..n in submission order, overwriting any
                // submitted ipxbh. Other modes keep what the client sent.
                if (question.getCtMode() == 2) {
                    // 此模式下项目按顺序编号
                    issue.setIpxbh(i);
                }
                Question_issue issueInsert = questionIssueService.insert(issue);
                int j = 1;
                for (Question_wor wor : issue.getWors()) {
                    // Option ids are always regenerated here, and their order numbers restart at 1
                    // for each issue.
                    wor.setWid(R.UU32());
                    wor.setWiid(issueInsert.getIid());
                    wor.setWpxbh(j);
                    questionWorService.insert(wor);
                    j++;
                }
                i++;
            }
            raffleTask(insert.getQid());
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Rolls back on the current connection in addition to the txREAD_COMMITTED wrapper, so
            // the inserts made before the failure are not kept. The result carries no message.
            dao.run(conn -> conn.rollback());
            return Result.error();
        }
    }

    /**
     * 修改问卷信息及问卷项目信息
     */
    @At
    @POST
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object doEdit(@Param("question") Question question) {
        // Has no try block, so any exception propagates out of the transactional Aop wrapper and
        // the whole edit is undone.
        if (question.getQlx() == 2) {
            DateTime startTime = DateUtil.date(question.getStartTime());
            DateTime endTime = DateUtil.date(question.getEndTime());
            // 计算相隔天数，是否为整天,整天才能设置重复答题
            long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
            if (betweenDay < 1) {
                question.setCanRepeatedAnswer(false);
                question.setCanRepeatedAnswerNum(null);
            }
        }
        questionService.update(question);
        // 修改的前的项目
        List<Question_issue> oldIssues = dao.query(Question_issue.class, Cnd.where("iqid", "=", question.getQid()));
        dao.fetchLinks(oldIssues, "wors");

        List<Question_issue> issues = question.getIssues();
        for (int i = 0; i < issues.size(); i++) {
            Question_issue issue = issues.get(i);
            issue.setIqid(question.getQid());
            if (question.getCtMode() == 2) {
                // 此模式下项目按顺序编号
                issue.setIpxbh(i + 1);
            }
            // 插入或更新问卷项目
            dao.insertOrUpdate(issue);
            List<Question_wor> wors = issue.getWors();
            for (int i1 = 0; i1 < wors.size(); i1++) {
                Question_wor wor = wors.get(i1);
                // Every option is reattached to its issue and renumbered 1..n in list order before
                // the batch upsert.
                wor.setWiid(issue.getIid());
                wor.setWpxbh(i1 + 1);
            }
            // 更新或插入此项目的物品
            dao.insertOrUpdate(wors);
        }
        // 本次的修改的所有项目ID
        List<String> newIssueIds = issues.stream().map(v -> v.getIid()).collect(Collectors.toList());
        // 旧的中不在新的中的对应项目
        List<Question_issue> deleteIssues = oldIssues.stream().filter(v -> !newIssueIds.contains(v.getIid())).collect(Collectors.toList());
        List<String> deleteIssueIds = deleteIssues.stream().map(d -> d.getIid()).collect(Collectors.toList());
        // Example: stored issues A, B and C with A, C and D submitted gives deleteIssueIds [B].
        // B's issue row, its options and any replies whose issueId is B are cleared.
        dao.clear(Question_issue.class, Cnd.where("iid", "in", deleteIssueIds));
        dao.clear(Question_wor.class, Cnd.where("wiid", "in", deleteIssueIds));
        dao.clear(Question_reply.class, Cnd.where("issueId", "in", deleteIssueIds));

        // Only issues that are still present are diffed at the option level. For example, if A had
        // options x and y and the submission has x and z, then y and the replies pointing at y
        // through rwid are cleared.
        for (Question_issue oldIssue : oldIssues) {
            if (newIssueIds.contains(oldIssue.getIid())) {
                // 旧的物品id集合
                List<String> oldWorIds = oldIssue.getWors().stream().map(v -> v.getWid()).collect(Collectors.toList());
                // 新物品ID集合
                List<String> newWorIds = issues.stream().filter(v -> v.getIid().equals(oldIssue.getIid())).findFirst().map(v -> v.getWors().stream().map(x -> x.getWid()).collect(Collectors.toList())).orElse(new ArrayList<>());
                List<String> deleteWorIds = oldWorIds.stream().filter(v -> !newWorIds.contains(v)).collect(Collectors.toList());
                dao.clear(Question_wor.class, Cnd.where("wid", "in", deleteWorIds));
                dao.clear(Question_reply.class, Cnd.where("rwid", "in", deleteWorIds));
            }
        }
        // Runs after the structural changes so the raffle jobs are rebuilt from the question as it
        // is now stored.
        raffleTask(question.getQid());
        return Result.success();
    }

    @At
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object deleteQuestion(String qid) {
        try {
            List<Question_issue> issues = questionIssueService.query(Cnd.where("iqid", "=", qid));
            for (Question_issue issue : issues) {
                List<Question_wor> wors = questionWorService.query(Cnd.where("wiid", "=", issue.getIid()));
                for (Question_wor wor : wors) {
                    // An option's image file is removed only when it is an existing regular file
                    // whose canonical path lies under the process working directory. Other paths
                    // are left on disk while the row is still cleared.
                    if (Strings.isNotBlank(wor.getWimg())) {
                        File file = new File(wor.getWimg());
                        if (file.exists() && file.isFile() && file.getCanonicalPath().startsWith(new File("").getCanonicalPath() + File.separator)) {
                            file.delete();
                        }
                    }
                }
                questionWorService.clear(Cnd.where("wiid", "=", issue.getIid()));
            }
            // The order runs from options per issue to issues, then replies, then the question
            // itself, and finally the scheduled tasks.
            questionIssueService.clear(Cnd.where("iqid", "=", qid));
            questionReplyService.clear(Cnd.where("qid", "=", qid));
            questionService.delete(qid);
            // Tasks are found by a substring match of qid inside their JSON data, which is where
            // raffleTask stores the question id.
            List<Sys_task> sysTasks = sysTaskService.query(Cnd.where("data", "like", "%" + qid + "%"));
            for (Sys_task sysTask : sysTasks) {
                // Each task is removed from the platform service, passing its id in both
                // arguments, before its Sys_task row is deleted.
                taskPlatformService.delete(sysTask.getId(), sysTask.getId());
                sysTaskService.delete(sysTask.getId());
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            dao.run(conn -> conn.rollback());
            return Result.error();
        }
    }

    /**
     * 获取问卷基础信息
     */
    @At("/findBasicInfo")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object findBasicInfo(String qid) {
        try {
            // Assert.notBlank throws IllegalArgumentException for a null or blank qid, and the
            // catch turns that into an error result with the exception's message.
            Assert.notBlank(qid);
            Question question = questionService.fetch(qid);
            return Result.success(question);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }

    }

    /**
     * 修改/添加问卷基础信息
     */
    @At("/modifyBasicInfo")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object modifyBasicInfo(@Param("question") Question question) {
        try {
            Assert.notNull(question);
            if (question.getQlx() == 2) {
                DateTime startTime = DateUtil.date(question.getStartTime());
                DateTime endTime = DateUtil.date(question.getEndTime());
                long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
                if (betweenDay < 1) {
                    // 计算相隔天数，是否为整天,整天才能设置重复答题
                    question.setCanRepeatedAnswer(false);
                    question.setCanRepeatedAnswerNum(null);
                }
            }
            // With a qid, only the non-null fields are updated. Without one, a new row is inserted
            // with today's date as qctime, the current user as creator and qflag 1.
            if (StrUtil.isNotBlank(question.getQid())) {
                dao.updateIgnoreNull(question);
            } else {
                question.setQctime(DateUtil.today());
                question.setQcreator(ShiroUtil.getUserId());
                question.setQflag(1);
                dao.insert(question);
            }
            raffleTask(question.getQid());
            return Result.success();
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    /**
     * 获取问卷的项目列表
     */
    @At("/issueList")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object issueList(String questionId) {
        try {
            // Issues are sorted by displayDate, then by ipxbh, and each issue's options are loaded
            // ordered by wpxbh.
            List<Question_issue> issues = dao.query(Question_issue.class, Cnd.where("iqid", "=", questionId).asc("displayDate").asc("ipxbh"));
            dao.fetchLinks(issues, "wors", Cnd.NEW().asc("wpxbh"));
            return Result.success(issues);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    /**
     * 修改或添加问卷的项目信息
     */
    @At("/modifyIssues")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object modifyIssues(@Param("issues") Question_issue[] issues, @Param("questionId") String questionId) {
        try {
            Assert.notNull(issues);
            Assert.notBlank(questionId);
            Question question = dao.fetch(Question.class, questionId);
            // 修改的前的项目
            List<Question_issue> oldIssues = dao.query(Question_issue.class, Cnd.where("iqid", "=", questionId));
            dao.fetchLinks(oldIssues, "wors");
            List<Question_issue> issueList = Arrays.asList(issues);

            // Unlike doEdit, issues are always renumbered 1..n here whatever the ctMode. This
            // method also does not rebuild the raffle tasks.
            for (int i = 0; i < issueList.size(); i++) {
                Question_issue issue = issueList.get(i);
                issue.setIqid(questionId);
                issue.setIpxbh(i + 1);
                dao.insertOrUpdate(issue);
                List<Question_wor> wors = issue.getWors();
                for (int i1 = 0; i1 < wors.size(); i1++) {
                    Question_wor wor = wors.get(i1);
                    wor.setWiid(issue.getIid());
                    wor.setWpxbh(i1 + 1);
                }
                dao.insertOrUpdate(wors);
            }
            // 本次的修改的所有项目ID
            List<String> newIssueIds = issueList.stream().map(v -> v.getIid()).collect(Collectors.toList());
            // 旧的中不在新的中的对应项目
            List<Question_issue> deleteIssues = oldIssues.stream().filter(v -> !newIssueIds.contains(v.getIid())).collect(Collectors.toList());
            List<String> deleteIssueIds = deleteIssues.stream().map(d -> d.getIid()).collect(Collectors.toList());
            // Applies the same old-versus-submitted diff as doEdit. Issues, options and replies
            // missing from the submission are cleared.
            dao.clear(Question_issue.class, Cnd.where("iid", "in", deleteIssueIds));
            dao.clear(Question_wor.class, Cnd.where("wiid", "in", deleteIssueIds));
            dao.clear(Question_reply.class, Cnd.where("issueId", "in", deleteIssueIds));

            for (Question_issue oldIssue : oldIssues) {
                if (newIssueIds.contains(oldIssue.getIid())) {
                    // 旧的物品id集合
                    List<String> oldWorIds = oldIssue.getWors().stream().map(v -> v.getWid()).collect(Collectors.toList());
                    // 新物品ID集合
                    List<String> newWorIds = issueList.stream().filter(v -> v.getIid().equals(oldIssue.getIid())).findFirst().map(v -> v.getWors().stream().map(x -> x.getWid()).collect(Collectors.toList())).orElse(new ArrayList<>());
                    List<String> deleteWorIds = oldWorIds.stream().filter(v -> !newWorIds.contains(v)).collect(Collectors.toList());
                    dao.clear(Question_wor.class, Cnd.where("wid", "in", deleteWorIds));
                    dao.clear(Question_reply.class, Cnd.where("rwid", "in", deleteWorIds));
                }
            }
            return Result.success();
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    /**
     * 保存问卷调查的抽奖规则的定时任务
     */
    private void raffleTask(String questionId) {
        // 先销毁掉之前问卷的问卷调查任务以及对应平台
        List<Sys_task> oldTasks = dao.query(Sys_task.class, Cnd.where("data", "like", "%" + questionId + "%"));
        for (Sys_task task : oldTasks) {
            taskPlatformService.delete(task.getId(), task.getId());
            sysTaskService.delete(task.getId());
        }
        String jobClass = "io.v.nutz.task.job.question.QuestionRaffleJob";
        // Re-reads the question from the database, so the jobs follow the stored isRaffle and
        // raffleRule values rather than the request object.
        Question question = dao.fetch(Question.class, questionId);
        if (question.getIsRaffle() != null && question.getIsRaffle()) {
            // Formats each raffle time into a cron expression with seconds, minutes, hours, day of
            // month, month, '?' for day of week, and a year. Because every field is fixed, it
            // matches only that one moment.
            SimpleDateFormat sdf = new SimpleDateFormat("ss mm HH dd MM ? yyyy");
            List<Question.RaffleRule> raffleRules = question.getRaffleRule();
            for (Question.RaffleRule raffleRule : raffleRules) {
                Date raffleTime = raffleRule.getRaffleTime();
                String formatTimeStr = sdf.format(raffleTime);
                // The job data is the rule serialised as JSON plus questionId. That embedded id is
                // what the like search above matches on later saves and on delete.
                NutMap raffleRuleMap = Lang.obj2nutmap(raffleRule);
                raffleRuleMap.put("questionId", questionId);
                String cronData = Json.toJson(raffleRuleMap);
                Sys_task task = new Sys_task();
                // HTML tags are stripped from the title so the task name is plain text.
                task.setName(HtmlUtil.cleanHtmlTag(question.getQtitle()) + "问卷调查抽奖任务");
                task.setJobClass(jobClass);
                task.setNote("问卷调查抽奖任务");
                task.setCron(formatTimeStr);
                task.setData(cronData);
                task.setDisabled(false);
                // The Sys_task is inserted first so its id can serve as both identifiers passed to
                // the platform service.
                sysTaskService.insert(task);
                taskPlatformService.add(task.getId(), task.getId(), task.getJobClass(), task.getCron(), task.getNote(), task.getData());
            }
        }
    }

}
