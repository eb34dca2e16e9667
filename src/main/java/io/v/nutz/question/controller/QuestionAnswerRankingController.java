/*
 * Serves the score-ranking page of a questionnaire: a Beetl view, a paged JSON list, two Excel
 * downloads and a questionnaire picker. Every action except the picker requires the
 * question.answer.ranking permission. Listing and the per-user export are handed to
 * QuestionAnswerRankingService. The summary export builds its own SQL over
 * question_answer_user_score joined to user, then counts each union's users into four bands by
 * their best attempt score and writes an EasyPOI workbook straight to the response. The picker
 * filters questionnaires by creation year and, for users holding neither role, by creator.
 */
package io.v.nutz.question.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.service.QuestionAnswerRankingService;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * @ClassName: QuestionAnswerRankingController
 * @Description: 答题成绩排名
 */
@IocBean
@At("/platform/question/answer/ranking")
@Ok("json:full")
public class QuestionAnswerRankingController {
    /**
     * Used for the raw SQL listing in doExportAll and the questionnaire query in getQuestion.
     */
    @Inject
    private QuestionService questionService;

    @Inject
    private SysUnionService sysUnionService;

    /**
     * Owns the paging query and the per-user score export.
     */
    @Inject
    private QuestionAnswerRankingService questionAnswerRankingService;

    /**
     * 页面
     */
    @At("")
    @Ok("beetl:/platform/question/ranking.html")
    @RequiresPermissions("question.answer.ranking")
    public void index() {
    }

    /**
     * @return Object
     * @Description 列表数据
     * @params pageForm
     * @params questionId
     * @params unionId
     * @params unitId
     * @params answerDate
     */
    @At
    @ViReturn
    @RequiresPermissions("question.answer.ranking")
    public Object pageData(PageForm pageForm,
                           @Param(value = "questionId", required = false) String questionId,
                           @Param(value = "unionId", required = false) String unionId,
                           @Param(value = "unitId", required = false) String unitId,
                           @Param(value = "answerDate", required = false) String answerDate) {
        // None of the filters is required, so any of them may arrive as null and is passed on
        // unchanged.
        return questionAnswerRankingService.pageData(pageForm, questionId, unionId, unitId, answerDate);
    }

    /**
    * @Description  导出得分名单
    *
    * @param questionId
    * @param unionId
    * @param unitId
    * @param answerDate
    * @param response
    * @return void
    */
    @At
    @Ok("void")
    @RequiresPermissions("question.answer.ranking")
    public void doExport(
                       @Param(value = "questionId", required = false) String questionId,
                       @Param(value = "unionId", required = false) String unionId,
                       @Param(value = "unitId", required = false) String unitId,
                       @Param(value = "answerDate", required = false) String answerDate,
                       HttpServletResponse response) {

        // Any exception, including one raised after bytes were written, ends the request as failed.
        try {

            response.setContentType("application/octet-stream");
            // The UTF-8 bytes of the Chinese file name are reinterpreted as ISO-8859-1 so every
            // byte passes through the header intact; a browser that decodes the header as UTF-8
            // then shows the original name.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String("得分名单.xlsx".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
            // The filters are handed to the service, which writes the workbook directly to the
            // servlet output stream.
            questionAnswerRankingService.exportXlsx(questionId, unionId, unitId, answerDate, response.getOutputStream());

        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    @At
    @Ok("void")
    @RequiresPermissions("question.answer.ranking")
    public void doExportAll(@Param(value = "questionId", required = false) String questionId,
                       HttpServletResponse response) {
        try {
            // The inner query sums subjectScore per userId, answerNum and questionId, giving one total
            // per attempt. The outer query, grouped by user through the condition, counts the attempts
            // and keeps the best total. For example, attempts totalling 55 and 82 give answerTotal
            // 2 and max_score 82.
            Sql sql = Sqls.create("SELECT\n" +
                "\tsummary.userId,\n" +
                "\tcount(summary.answerNum) as answerTotal,\n" +
                "\tMAX( summary.total_score ) AS max_score,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname\n" +
                "FROM\n" +
                "\t( SELECT userId, answerNum, SUM( subjectScore ) AS total_score,questionId FROM question_answer_user_score GROUP BY userId, answerNum, questionId ) AS summary\n" +
                "\tLEFT JOIN `user` u ON u.id = summary.userId\n" +
                "$condition\n");

            Cnd cnd = Cnd.NEW();
            // The Cnd fills $condition with the WHERE on questionId as well as GROUP BY and ORDER
            // BY, all applied after the join.
            cnd.groupBy("summary.userId");
            cnd.desc("userId").desc("max_score");
            cnd.and("summary.questionId", "=", questionId);
            sql.setCondition(cnd);

            List<NutMap> dataList = questionService.listMap(sql);
            List<NutMap> excelDataList = new ArrayList<>();

            // Rows are grouped by union name; a row with no unionname, such as a userId with no user
            // row, is grouped under a blank name.
            Map<String, List<NutMap>> unionNameGroupList = dataList.stream().collect(Collectors.groupingBy(v -> v.getString("unionname", "")));
            unionNameGroupList.forEach((k, v) -> {
                NutMap unionMap = NutMap.NEW();
                unionMap.addv("unionname", k);
                // Each user counts once, in the band of their best attempt; a missing max_score
                // counts as 0 and so falls below 60. For example, 80 lands in gte80&lt90 and 100
                // in gte90&lt100, while a score above 100 is counted in no band.
                unionMap.addv("lt60", v.stream().filter(x -> x.getInt("max_score", 0) < 60).count());
                unionMap.addv("gte60&lt80", v.stream().filter(x -> x.getInt("max_score", 0) >= 60 && x.getInt("max_score", 0) < 80).count());
                unionMap.addv("gte80&lt90", v.stream().filter(x -> x.getInt("max_score", 0) >= 80 && x.getInt("max_score", 0) < 90).count());
                unionMap.addv("gte90&lt100", v.stream().filter(x -> x.getInt("max_score", 0) >= 90 && x.getInt("max_score", 0) <= 100).count());
                excelDataList.add(unionMap);
            });

            // The keys must match the map keys set above; the third argument is the column width.
            List<ExcelExportEntity> exportEntities = new ArrayList<>();
            exportEntities.add(new ExcelExportEntity("分工会名称", "unionname", 30));
            exportEntities.add(new ExcelExportEntity("分数<60", "lt60", 20));
            exportEntities.add(new ExcelExportEntity("60≤分数<80", "gte60&lt80", 20));
            exportEntities.add(new ExcelExportEntity("80≤分数<90", "gte80&lt90", 20));
            exportEntities.add(new ExcelExportEntity("90≤分数≤100", "gte90&lt100", 20));

            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + new String(("分工会阶段得分统计.xlsx").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));

            ExportParams exportParams = new ExportParams();
            // XSSF produces the .xlsx format named in the download header.
            exportParams.setType(ExcelType.XSSF);

            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, exportEntities, excelDataList);

            workbook.write(response.getOutputStream());

        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * @return Object
     * @Description 获取得分名单期号下拉菜单
     * @params year
     */
    @At
    @ViReturn
    public Object getQuestion(Integer year) {
        // and() keeps the year clause even when year is null, unlike the andEX calls used
        // elsewhere.
        Cnd cnd = Cnd.NEW();
        //按年份筛选
        cnd.and("YEAR(qctime)", "=", year);

        //登录用户没有 sysadmin 或 H10 角色的只能查看自己的问卷
        if (!ShiroUtil.hasAnyRoles("sysadmin, H10")) {
            // Restricts the list to questionnaires whose qcreator is the current user.
            cnd.and("qcreator", "=", ShiroUtil.getUserId());
        }
        // Only rows whose qflag equals 2 are offered, newest creation time first.
        cnd.and("qflag", "=", 2);
        cnd.desc("qctime");
        return questionService.query(cnd);
    }

}
