/*
 * Lists, exports and draws prize winners for a questionnaire. pageData and exportWinners read
 * question_winner with optional union, unit and date filters, and getQuestion feeds the
 * questionnaire picker. getReadyRaffleUser and doRaffle share the same two score queries over
 * question_user_score joined to user: with one date each user's best score that day is kept, and
 * with several dates each day's best is summed. doRaffle then drops users already recorded as
 * winners, shuffles the rest, takes up to the questionnaire's raffleWinnerUserNum and inserts
 * QuestionWinner rows. Because earlier winners are always excluded, repeated draws for one
 * questionnaire never pick the same user twice.
 */
package io.v.nutz.question.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.QuestionWinner;
import io.v.nutz.question.service.QuestionService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * @ClassName: QuestionAnswerWinnerController
 * @Description: 中奖名单与抽奖
 */
@IocBean
@At("/platform/question/answer/winners")
@Ok("json:full")
public class QuestionAnswerWinnerController {
    /**
     * All queries, fetches and inserts in this controller go through this service.
     */
    @Inject
    private QuestionService questionService;

    /**
     * 页面
     */
    @At("")
    @Ok("beetl:/platform/question/winner.html")
    @RequiresPermissions("question.answer.winners")
    public void index() {
    }

    /**
     * @return Object
     * @Description 列表数据
     * @params pageForm
     * @params questionId
     * @params unionId
     * @params unitId
     * @params winDate
     */
    @At
    @ViReturn
    @RequiresPermissions("question.answer.winners")
    public Object pageData(PageForm pageForm,
                           @Param(value = "questionId", required = false) String questionId,
                           @Param(value = "unionId", required = false) String unionId,
                           @Param(value = "unitId", required = false) String unitId,
                           @Param(value = "winDate", required = false) String winDate) {

        // winDate is returned as a yyyy-MM-dd string, not as a date value.
        Sql sql = Sqls.create("SELECT\n" +
                "\tqw.loginName,\n" +
                "\tqw.userName,\n" +
                "\tqw.mobile,\n" +
                "\tDATE_FORMAT( qw.winDate, '%Y-%m-%d' ) as winDate,\n" +
                "\tqw.score,\n" +
                "\tqw.unitName,\n" +
                "\tqw.unitId,\n" +
                "\tqw.unionName,\n" +
                "\tqw.unionId,\n" +
                "\tqw.isReceive,\n" +
                "\tqw.receiveTime\n" +
                "FROM\n" +
                "\tquestion_winner qw\n" +
                "$condition\n");

        Cnd cnd = Cnd.NEW();
        // andEX drops a clause whose value is null or empty, so an omitted union, unit or date
        // matches every row. questionId goes through and(), so it is always applied.
        cnd.andEX("qw.unionid", "=", unionId);
        cnd.andEX("qw.unitid", "=", unitId);
        cnd.andEX("qw.winDate", "=", winDate);
        cnd.and("qw.questionId", "=", questionId);
        if (StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            // The keyword matches loginName or userName as a substring. Both tests are wrapped in
            // one group, so the OR stays inside it and does not loosen the other AND terms.
            cnd.and(Cnd.exps("qw.loginName", "like", "%" + pageForm.getSearchKeyword() + "%").or("qw.userName", "like", "%" + pageForm.getSearchKeyword() + "%"));
        }
        cnd.desc("qw.winDate");

        sql.setCondition(cnd);
        // The paging service runs the query with the requested page number and size and returns a
        // Pagination of row maps.
        return questionService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * @return void
     * @Description 导出中奖名单
     * @params questionId
     * @params unionId
     * @params unitId
     * @params winDate
     * @params response
     */
    @At
    @Ok("void")
    @RequiresPermissions("question.answer.winners")
    public void exportWinners(@Param(value = "questionId", required = false) String questionId,
                              @Param(value = "unionId", required = false) String unionId,
                              @Param(value = "unitId", required = false) String unitId,
                              @Param(value = "winDate", required = false) String winDate,
                              HttpServletResponse response) {

        try {
            // Uses the same filters as pageData but no keyword and no paging, so every matching
            // winner is exported.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tqw.loginName,\n" +
                    "\tqw.userName,\n" +
                    "\tqw.unitName,\n" +
                    "\tqw.unionName,\n" +
                    "\tqw.mobile,\n" +
                    "\tDATE_FORMAT( qw.winDate, '%Y-%m-%d' ) as winDate,\n" +
                    "\tqw.score,\n" +
                    "\tqw.isReceive,\n" +
                    "\tqw.receiveTime\n" +
                    "FROM\n" +
                    "\tquestion_winner qw\n" +
                    "$condition\n");

            Cnd cnd = Cnd.NEW();
            cnd.andEX("qw.unionId", "=", unionId);
            cnd.andEX("qw.unitId", "=", unitId);
            cnd.andEX("qw.winDate", "=", winDate);
            cnd.and("qw.questionId", "=", questionId);
            cnd.desc("qw.winDate");

            sql.setCondition(cnd);
            List<NutMap> dataList = questionService.listMap(sql);
            // isReceive becomes 是 only when it equals 1; any other value becomes 否 in the sheet.
            for (NutMap row : dataList) {
                row.put("isReceive", row.getInt("isReceive") == 1 ? "是" : "否");
            }

            // Column order here is the sheet's column order, and each key must match a column
            // alias in the select.
            List<ExcelExportEntity> exportEntities = new ArrayList<>();
            exportEntities.add(new ExcelExportEntity("工号", "loginName", 20));
            exportEntities.add(new ExcelExportEntity("姓名", "userName", 20));
            exportEntities.add(new ExcelExportEntity("所属单位", "unitName", 20));
            exportEntities.add(new ExcelExportEntity("所属工会", "unionName", 20));
            exportEntities.add(new ExcelExportEntity("联系方式", "mobile", 20));
            exportEntities.add(new ExcelExportEntity("得分", "score", 20));
            exportEntities.add(new ExcelExportEntity("是否领取", "isReceive", 20));
            exportEntities.add(new ExcelExportEntity("领取时间", "receiveTime", 20));

            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + new String(("中奖名单.xlsx").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));

            ExportParams exportParams = new ExportParams();
            exportParams.setType(ExcelType.XSSF);

            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, exportEntities, dataList);

            workbook.write(response.getOutputStream());

        } catch (IOException e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * @return Result
     * @Description 获取得分名单期号下拉菜单
     * @params year
     */
    @At
    @RequiresPermissions("question.answer.winners")
    public Object getQuestion(Integer year) {
        // andEX skips the year clause when year is null, so every year is then listed; only rows
        // whose qlx equals 2 are offered.
        List<Question> list = questionService.query(Cnd.NEW().andEX("YEAR(qctime)", "=", year).and("qlx", "=", 2));
        return Result.success(list);
    }

    /**
     * Previews the candidate pool that doRaffle draws from, using the same two queries, but
     * earlier winners are not removed here.
     */
    @At
    @RequiresPermissions("question.answer.winners")
    public Object getReadyRaffleUser(String questionId, @Param("answerDate[]") String[] answerDate, Integer score, Integer isWin) {
        if (Lang.isEmptyArray(answerDate)) {
            return Result.error("请选择答题日期");
        }
        List<NutMap> list = new ArrayList<>();
        // With a single date, rows are grouped per user and date, and each row keeps the best
        // score of that day.
        if (answerDate.length == 1) {
            Sql sql = Sqls.create("SELECT\n" +
                "\tqus.userId,\n" +
                "\tDATE_FORMAT( qus.answerDate, '%Y-%m-%d' ) AS answerDate,\n" +
                "\tMAX( qus.score ) AS score,\n" +
                "\tqus.answerNum,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.mobile\n" +
                "FROM\n" +
                "\t`question_user_score` qus\n" +
                "\tLEFT JOIN `user` u ON u.id = qus.userId\n" +
                "$condition\n");

            Cnd cnd = Cnd.NEW();
            // Grouping by user and date gives one row per user. For example, attempts scoring 60
            // and 85 on the chosen day give score 85.
            cnd.groupBy("qus.userId", "qus.answerDate");
            cnd.and("qus.questionId", "=", questionId);
            cnd.andEX("qus.answerDate", "in", answerDate);
            if (score != null) {
                // The threshold tests the aggregated best score, so it belongs in HAVING rather
                // than WHERE.
                cnd.having(Cnd.NEW().and("MAX(qus.score)", ">=", score));
            }
            sql.setCondition(cnd);
            list = questionService.listMap(sql);
        } else {
            // With several dates, the inner query takes each user's best score per date and the
            // outer query sums those scores. For example, a best of 80 on one date and 70 on
            // another gives 150, which passes a score of 120 but not 160.
            Sql sql = Sqls.create("SELECT\n" +
                "    tmp.userId,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.mobile,\n" +
                "\tsum( max_score ) score\n" +
                "FROM\n" +
                "\t( SELECT answerDate, userId, max( score ) max_score FROM `question_user_score` where answerDate in (@answerDate) and questionId = @questionId GROUP BY answerDate, userId ) tmp\n" +
                "\tLEFT JOIN `user` u ON u.id = tmp.userId\n" +
                "$condition\n");

            // The @ parameters sit inside the subquery, which the Cnd cannot reach because it
            // fills only $condition, so they are bound by name here.
            sql.setParam("questionId", questionId);
            sql.setParam("answerDate", answerDate);

            Cnd cnd = Cnd.NEW();
            cnd.groupBy("userId");
            if (score != null) {
                // The threshold applies to the summed daily bests, not to any single day.
                cnd.having(Cnd.NEW().and("SUM( max_score )", ">=", score));
            }
            sql.setCondition(cnd);
            list = questionService.listMap(sql);
        }


        return Result.success(list);
    }

    @At
    @RequiresPermissions("question.answer.winners")
    public Object doRaffle(String questionId, @Param("answerDate[]") Date[] answerDate, Integer score) {
        // 验证
        if (Lang.isEmpty(answerDate)) {
            // Lang.isEmpty treats both null and a zero-length array as empty, so the draw stops
            // before any query runs.
            return Result.error("请选择答题日期");
        }
        Question question = questionService.fetch(questionId);
        // This is the most winners one draw may add for the questionnaire.
        Integer raffleWinnerUserNum = question.getRaffleWinnerUserNum();

        // 得到已经中奖的用户
        List<QuestionWinner> winners = questionService.dao().query(QuestionWinner.class, Cnd.where("questionId", "=", questionId));
        // Collects every earlier winner of this questionnaire, whatever their win date, so the
        // draw can skip them.
        List<String> winnerIds = winners.stream().map(v -> v.getUserId()).collect(Collectors.toList());

        // 待抽奖用户
        List<NutMap> users = new ArrayList<>();

        // 单个答题日期
        if (answerDate.length == 1) {
            Sql sql = Sqls.create("SELECT\n" +
                "\tqus.userId,\n" +
                "\tDATE_FORMAT( qus.answerDate, '%Y-%m-%d' ) AS answerDate,\n" +
                "\tMAX( qus.score ) AS score,\n" +
                "\tqus.answerNum,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.unitid,\n" +
                "\tu.unionid,\n" +
                "\tu.mobile\n" +
                "FROM\n" +
                "\t`question_user_score` qus\n" +
                "\tLEFT JOIN `user` u ON u.id = qus.userId\n" +
                "$condition\n");

            Cnd cnd = Cnd.NEW();
            cnd.groupBy("qus.userId", "qus.answerDate");
            cnd.and("qus.questionId", "=", questionId);
            cnd.andEX("qus.answerDate", "in", answerDate);
            if (score != null) {
                cnd.having(Cnd.NEW().and("MAX(qus.score)", ">=", score));
            }
            sql.setCondition(cnd);

            List<NutMap> list = questionService.listMap(sql);
            // Removes anyone who has already won, comparing the userId column as a string.
            users = list.stream().filter(v -> !winnerIds.contains(v.getString("userId"))).collect(Collectors.toList());
        }
        // 多个答题日期
        else {
            Sql sql = Sqls.create("SELECT\n" +
                "    tmp.userId,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.unitid,\n" +
                "\tu.unionid,\n" +
                "\tu.mobile,\n" +
                "\tsum( max_score ) score\n" +
                "FROM\n" +
                "\t( SELECT answerDate, userId, max( score ) max_score FROM `question_user_score` where answerDate in (@answerDate) and questionId = @questionId GROUP BY answerDate, userId ) tmp\n" +
                "\tLEFT JOIN `user` u ON u.id = tmp.userId\n" +
                "$condition\n");

            sql.setParam("questionId", questionId);
            sql.setParam("answerDate", answerDate);

            Cnd cnd = Cnd.NEW();
            cnd.groupBy("userId");
            if (score != null) {
                cnd.having(Cnd.NEW().and("SUM( max_score )", ">=", score));
            }
            sql.setCondition(cnd);
            List<NutMap> list = questionService.listMap(sql);
            users = list.stream().filter(v -> !winnerIds.contains(v.getString("userId"))).collect(Collectors.toList());
        }

        // 抽奖
        Collections.shuffle(users);
        List<NutMap> winnerUsers;
        // Takes the first raffleWinnerUserNum candidates after the shuffle. For example, 12
        // candidates and a count of 5 yield 5 winners; with only 3 candidates all 3 win, and with
        // none an empty list is inserted and returned.
        if (users.size() >= raffleWinnerUserNum) {
            winnerUsers = users.subList(0, raffleWinnerUserNum);
        } else {
            winnerUsers = users.subList(0, users.size());
        }

        List<QuestionWinner> questionWinners = winnerUsers.stream().map(v -> {
            QuestionWinner winner = new QuestionWinner();
            winner.setQuestionId(questionId);
            winner.setUserId(v.getString("userId"));
            winner.setLoginName(v.getString("loginname"));
            winner.setUserName(v.getString("username"));
            winner.setMobile(v.getString("mobile"));
            winner.setUnitId(v.getString("unitid"));
            winner.setUnitName(v.getString("unitname"));
            winner.setUnionId(v.getString("unionid"));
            winner.setUnionName(v.getString("unionname"));
            winner.setScore(v.getInt("score"));
            // The win date is the moment of the draw, not the answer date.
            winner.setWinDate(new Date());
            return winner;
        }).collect(Collectors.toList());
        // Persists the new winners, so later draws and previews see them in question_winner.
        questionService.insert(questionWinners);

        // Returns the drawn candidate rows with their user details, not the inserted
        // QuestionWinner objects.
        return Result.success(winnerUsers);
    }

}
