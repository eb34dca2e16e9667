/*
 * Builds reports of which options users picked when replying to one question. The reports come
 * grouped per union or listed per user, and are sent back as JSON or as .xls downloads.
 * doExportCakeUnion runs three queries keyed by questionId: union headcounts, the question's
 * option texts, and every reply joined to its user, unit and union. It then groups the replies by
 * union in memory and counts each option. cakeUserDataByUnionId lists one union's replies, and
 * both cakeUserData and doExportCakeUser reuse it. Each export builds its column definitions, sets
 * the response headers through ViTool and writes the workbook straight to the response stream.
 */
package io.v.nutz.question.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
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
 * @Description 领取统计
 */
@IocBean
@At("/platform/question/cake")
@Ok("json:full")
public class QuestionCakeController {

    /**
     * Every query in this class is raw SQL run through this service's listMap, which returns rows
     * as NutMaps keyed by column alias.
     */
    @Inject
    private QuestionService questionService;

    @At
    @Ok("void")
    public void doExportCakeUnion(@Param(value = "questionId", required = false) String questionId, HttpServletResponse response) {
        // One row per sys_union, with its id and name, counts taken from the user table and from
        // activity scope groups linked to the question, and replyNum, the number of distinct users
        // in that union who replied to the question.
        Sql union = Sqls.create("""
                SELECT
                    un.id unionId,
                \tun.unionName,
                \t(select count(1) from user where member = 1 and unionid = un.id) AS teacherSum,
                \t(
                     select
                       count(1)
                     from
                       activity_user_scope aus
                       left join `user` u on u.id = aus.userId
                     where
                       groupId in (
                         select
                           activityUserScopeId
                         from
                           question
                         where
                           qid = @questionId
                       )
                       and u.unionId = un.id
                   ) as teacherSum,
                \t(
                \tSELECT
                \t\tcount( DISTINCT r.userId )
                \tFROM
                \t\tquestion_reply r
                \t\tLEFT JOIN `user` u ON r.userId = u.id
                \tWHERE
                \t\tu.unionid = un.id
                \t\tAND r.qid = @questionId
                \t) replyNum
                FROM
                \tsys_union un
                    $condition
                """).setParam("questionId", questionId);
        // An empty CndPlus fills $condition, so no filter is added and every union is listed.
        CndPlus cndPlus = CndPlus.create();
        union.setCondition(cndPlus);
        List<NutMap> unionList = questionService.listMap(union);
        List<NutMap> resultList = new ArrayList<>();
        // Collects the option texts of every issue belonging to the question. Each text is used
        // both as a column header and as the map key under which that option's count is stored.
        Sql sqlOption = Sqls.create("""
                select wtxt from question_wor where wiid in (select iid from question_issue where iqid = @questionId)
                """).setParam("questionId", questionId);
        List<String> optionList = questionService.listMap(sqlOption).stream().map(v -> v.getString("wtxt")).collect(Collectors.toList());
        // One row per reply, with the chosen option text and the replier's unit and union. The
        // LEFT JOINs keep replies whose user or unit has no match, and those rows carry a null
        // unionId.
        Sql sqlx = Sqls.create("""
                SELECT
                		u.userName,
                		u.loginName,
                		qw.wtxt,
                		dw.unionId,
                		dw.`name` as unitName,
                		gh.unionname as unionName
                	FROM
                		question_reply qr
                		LEFT JOIN question_wor qw ON qw.wid = qr.rwid
                		LEFT JOIN sys_user u ON u.id = qr.userId
                		LEFT JOIN sys_unit dw ON dw.id = u.unitid
                		LEFT JOIN sys_union gh on gh.id = dw.unionid
                	WHERE
                		qr.qid = @questionId
                """).setParam("questionId", questionId);
        List<NutMap> list = questionService.listMap(sqlx);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        // Example: a union with teacherSum 50 that has 12 matching reply rows, 5 of them choosing
        // option A, gets totalCount 12, A = 5 and unselectedTeacherSum 38. Matching compares
        // unionId as strings from both queries.
        unionList.forEach(v -> {
            NutMap unionMap = Lang.obj2nutmap(v);
            List<NutMap> unionAllList = list.stream().filter(x -> Objects.equals(x.getString("unionId"), v.getString("unionId"))).collect(Collectors.toList());
            // Counts reply rows rather than distinct users, so a user who answered several issues
            // is counted once per reply.
            unionMap.put("totalCount", unionAllList.size());
            optionList.forEach(o -> unionMap.put(o, unionAllList.stream().filter(x -> Objects.equals(x.getString("wtxt"), o)).count()));
            unionMap.put("unselectedTeacherSum", unionMap.getInt("teacherSum") - unionAllList.size());
            resultList.add(unionMap);
        });
        // Each entity pairs a header with a map key and a column width. The option columns follow
        // the union's member count, in the same order as optionList.
        entityList.add(new ExcelExportEntity("基层工会", "unionName", 30));
        entityList.add(new ExcelExportEntity("职工人数", "teacherSum", 20));
        optionList.forEach(v -> entityList.add(new ExcelExportEntity(v, v, 20)));
        entityList.add(new ExcelExportEntity("参加人数", "totalCount", 20));
        entityList.add(new ExcelExportEntity("未选人数", "unselectedTeacherSum", 20));
        // An empty key leaves this column blank in every row, giving space for a recipient's
        // signature on the printout.
        entityList.add(new ExcelExportEntity("领取人签字", "", 20));
        try {
            // The response headers are set before anything is written to the output stream.
            ViTool.excelResponse(response, "发放记录.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, resultList);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            // Any failure while exporting is rethrown unchecked, so the request ends in an error
            // rather than a partial file.
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Has no route of its own. It serves as the shared query behind cakeUserData and
     * doExportCakeUser. Rows are sorted by unit code, then by login name converted to GBK, so
     * Chinese login names sort in that encoding's byte order.
     */
    public List<NutMap> cakeUserDataByUnionId(String questionId, String unionId) {
        Sql sql = Sqls.create("""
                SELECT
                \tu.userName,
                \tu.loginName,
                \tqw.wtxt,
                \tdw.unionId,
                \tdw.`name` AS unitName,
                \tgh.unionname AS unionName
                FROM
                \tquestion_reply qr
                \tLEFT JOIN question_wor qw ON qw.wid = qr.rwid
                \tLEFT JOIN sys_user u ON u.id = qr.userId
                \tLEFT JOIN sys_unit dw ON dw.id = u.unitid
                \tLEFT JOIN sys_union gh ON gh.id = dw.unionid
                WHERE
                \tqr.qid = @questionId
                \tAND dw.unionId = @unionId
                ORDER BY dw.unitCode ASC,convert(u.loginName using gbk)ASC
                """).setParam("questionId", questionId).setParam("unionId", unionId);
        return questionService.listMap(sql);
    }

    @At
    @ViReturn
    public Object cakeUserData(String questionId, String unionId) {
        // Returns the raw row list unchanged as the endpoint result.
        return cakeUserDataByUnionId(questionId, unionId);
    }

    @At
    @Ok("void")
    public void doExportCakeUser(@Param(value = "questionId", required = false) String questionId,
                                 @Param(value = "unionId", required = false) String unionId,
                                 HttpServletResponse response) {
        // Exports the same rows that cakeUserData returns for this question and union, with one
        // column per selected field.
        List<NutMap> list = cakeUserDataByUnionId(questionId, unionId);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        entityList.add(new ExcelExportEntity("工号", "loginName", 20));
        entityList.add(new ExcelExportEntity("姓名", "userName", 20));
        entityList.add(new ExcelExportEntity("所选物品", "wtxt", 20));
        entityList.add(new ExcelExportEntity("单位", "unitName", 20));
        entityList.add(new ExcelExportEntity("工会", "unionName", 20));
        try {
            ViTool.excelResponse(response, "领取记录.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, list);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

}
