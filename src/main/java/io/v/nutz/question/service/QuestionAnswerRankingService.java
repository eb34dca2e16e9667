/*
 * Builds one ranking query for a questionnaire and serves it two ways: paged as JSON data, or
 * whole as an .xlsx sheet. The query first sums subjectScore into one total per attempt. It then
 * gives each user one row with the number of attempts and the best total, ordered best first, with
 * ties ordered by login name.
 */
package io.v.nutz.question.service;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.base.page.Pagination;
import io.v.nutz.modules.models.PageForm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;

/**
 * 答题成绩排名: 每次答题的得分为 question_answer_user_score 按 userId, answerNum 汇总,
 * 每人一行, 含答题次数与最高得分, 最高得分在前
 */
@IocBean
public class QuestionAnswerRankingService {

    @Inject
    private QuestionService questionService;

    /**
     * The optional filters are skipped when blank; the questionId filter is always added.
     */
    private Sql rankingSql(String questionId, String unionId, String unitId, String answerDate) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tsummary.userId,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tCOUNT( summary.answerNum ) AS answerTotal,\n" +
                "\tMAX( summary.total_score ) AS max_score\n" +
                "FROM\n" +
                "\t( SELECT userId, answerNum, questionId, answerDate, SUM( subjectScore ) AS total_score FROM question_answer_user_score GROUP BY userId, answerNum, questionId, answerDate ) AS summary\n" +
                "\tLEFT JOIN `user` u ON u.id = summary.userId\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.and("summary.questionId", "=", questionId);
        // andEX drops the clause when the value is null or empty, so an omitted union, unit or
        // date filter widens the result instead of matching nothing.
        cnd.andEX("u.unionid", "=", unionId);
        cnd.andEX("u.unitid", "=", unitId);
        cnd.andEX("summary.answerDate", "=", answerDate);
        // One row per user: with p1's attempts totalling 59 and 60, answerTotal is 2 and max_score
        // is 60.
        cnd.groupBy("summary.userId");
        // Equal best scores are ordered by login name, which gives one fixed order for paging.
        cnd.desc("max_score").asc("u.loginname");
        sql.setCondition(cnd);
        return sql;
    }

    public Pagination pageData(PageForm pageForm, String questionId, String unionId, String unitId, String answerDate) {
        Pagination pagination = new Pagination();
        // listPageMap counts and then pages; the properties of its result are copied into the
        // subtype returned here.
        Lang.copyProperties(questionService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), rankingSql(questionId, unionId, unitId, answerDate)), pagination);
        return pagination;
    }

    /**
     * 导出问卷的得分名单(.xlsx), 筛选同 pageData
     */
    public void exportXlsx(String questionId, String unionId, String unitId, String answerDate, OutputStream out) throws IOException {
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        exportEntities.add(new ExcelExportEntity("工号", "loginname", 20));
        exportEntities.add(new ExcelExportEntity("姓名", "username", 20));
        exportEntities.add(new ExcelExportEntity("所属单位", "unitname", 30));
        exportEntities.add(new ExcelExportEntity("所属工会", "unionname", 30));
        exportEntities.add(new ExcelExportEntity("答题次数", "answerTotal", 20));
        exportEntities.add(new ExcelExportEntity("最高得分", "max_score", 20));
        ExportParams exportParams = new ExportParams();
        exportParams.setType(ExcelType.XSSF);
        // listMap is not paged, so the sheet holds every ranked row; the map keys must match the
        // column keys above, for example max_score.
        Workbook workbook = ExcelExportUtil.exportExcel(exportParams, exportEntities, questionService.listMap(rankingSql(questionId, unionId, unitId, answerDate)));
        // The stream is left open for the caller to finish.
        workbook.write(out);
    }
}
