/*
 * Serves the union intentional-choice pages: JSON statistics on how each union's members answered
 * a questionnaire, lists of those who have and have not replied, and Excel or zip downloads of the
 * same data. Every endpoint builds raw SQL over the question, question_issue, question_wor,
 * question_reply, user and union tables and runs it through QuestionService's listMap, listEntity,
 * fetch or dao. Questionnaires whose qlx is 4 are handled as option-choice surveys: results are
 * counted per option text, and the option texts become column keys. shopData builds the two-sheet
 * structure that both doExportInventory and shopDetail consume, and only shopDetail filters it by
 * union. The nested static classes give the easypoi column layouts for the entity-based exports.
 */
package io.v.nutz.question.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.afterturn.easypoi.excel.export.ExcelExportService;
import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Streams;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * @Description: 工会意向选择
 */
@IocBean
@At("/platform/question/intentionalChoice")
@Ok("json:full")
public class QuestionUnionIntentionalChoiceController {

    /**
     * Shared by every endpoint for queries and lookups; this controller holds no other state.
     */
    @Inject
    private QuestionService questionService;


    /**
     * Renders the page template only; the page fetches its data from the endpoints below.
     */
    @At("")
    @Ok("beetl:/platform/question/intentionalChoice.html")
    @RequiresPermissions("question.intentionalChoice")
    public void index() {
    }

    /**
     * Returns a union table plus a column definition list ("label"/"prop" pairs). For qlx 4 it
     * adds one column per option, keyed by the option's own text; other types get the fixed name,
     * staff count and participant count columns.
     */
    @At
    @ViReturn
    @RequiresPermissions("question.intentionalChoice")
    public Object getData(@Param(value = "questionId", required = false) String questionId, @Param(value = "unionId", required = false) String unionId) {
        // For each union, teacherSum counts the scope rows of users in that union whose groupId is
        // the activityUserScopeId of this questionnaire, and replyNum counts distinct users of the
        // union with any reply. teacherSum1 counts users with member = 1, but no returned column
        // refers to it. $condition is filled on the next lines.
        Sql sql = Sqls.create("""
               SELECT  
            	un.id unionId,   
            	un.unionName,  
            	(select count(1) from `user` where member = 1 and unionid = un.id) AS teacherSum1,
            	(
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
            	(
            	SELECT 						  
            		count( DISTINCT r.userId ) 					 
            	FROM  
            		question_reply r 
            		LEFT JOIN `user` u ON r.userId = u.id  
            	WHERE 
            		u.unionid = un.id 
            		AND r.qid = @questionId 
            	) replyNum  
            FROM  
            	sys_union un 
                $condition 
            """).setParam("questionId", questionId);
        // The union filter goes into $condition, so a request without unionId keeps the per-union
        // query shape and only changes which unions are listed.
        CndPlus cndPlus = CndPlus.create();
        cndPlus.andEX("un.id", "=", unionId);
        sql.setCondition(cndPlus);
        List<NutMap> unionList = questionService.listMap(sql);
        // A second lookup of the questionnaire decides the output shape; the union query above is
        // shared by both branches.
        Integer qlx = questionService.fetch(questionId).getQlx();
        // Any type other than 4 returns the raw union rows together with three fixed columns.
        if(qlx != 4){
            List<NutMap> optionList = new ArrayList<>();
            optionList.add(NutMap.NEW().addv("label", "基层工会名称").addv("prop", "unionName"));
            optionList.add(NutMap.NEW().addv("label", "职工人数").addv("prop", "teacherSum"));
            optionList.add(NutMap.NEW().addv("label", "参加人数").addv("prop", "replyNum"));
            return Map.of("list", unionList, "label", optionList);
        } else {
            // The option path rebuilds every union row into a new NutMap, so per-option counts can
            // be added without touching the rows from the first query.
            List<NutMap> resultList = new ArrayList<>();
            Sql sqlOption = Sqls.create("""
            					select wtxt from question_wor where wiid in (select iid from question_issue where iqid = @questionId)
                                """).setParam("questionId", questionId);
            // Collects every option text across all issues of the questionnaire. Two options with
            // the same text give a repeated entry here, so the same count key is written twice and
            // the header gets a duplicate column.
            List<String> optionList = questionService.listMap(sqlOption).stream().map(v -> v.getString("wtxt")).collect(Collectors.toList());
            // Loads one row per reply, with the chosen option text and the replier's union found
            // through their unit. The counts below are made by filtering this list in memory, not
            // by more SQL.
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
            // For each union, the union's replies are filtered once, then counted per option and
            // subtracted from the headcount.
            unionList.forEach(v -> {
                NutMap unionMap = Lang.obj2nutmap(v);
                // Matching compares union ids as strings, so a reply whose user has no unit or
                // union has a null unionId and is counted under no union.
                List<NutMap> unionAllList = list.stream().filter(x -> Objects.equals(x.getString("unionId"), v.getString("unionId"))).collect(Collectors.toList());
                unionMap.put("totalCount", unionAllList.size());
                optionList.forEach(o -> {
                    // Counts the union's reply rows whose option text equals o and stores the
                    // count under the key o. Example: options "A" and "B" and union replies A, A,
                    // B give A = 2 and B = 1.
                    unionMap.put(o, unionAllList.stream().filter(x -> Objects.equals(x.getString("wtxt"), o)).count());
                });
                // Subtracts reply rows, not distinct users, from the scope headcount. Example:
                // teacherSum 10 and 3 replies give 7; if one user gives two replies, the result
                // drops by two and can go below zero.
                unionMap.put("unselectedTeacherSum", unionMap.getInt("teacherSum") - unionAllList.size());
                resultList.add(unionMap);
            });
            // Column order: union name and headcount, then one column per option in query order,
            // then the total reply count and the unselected count. Each option's prop is its text,
            // which matches the keys written at the counting step.
            List<NutMap> labelList = new ArrayList<>();
            labelList.add(NutMap.NEW().addv("label", "基层工会名称").addv("prop", "unionName"));
            labelList.add(NutMap.NEW().addv("label", "职工人数").addv("prop", "teacherSum"));
            // Label and prop are both the option text, so the front end reads the per-option
            // counts straight from the row maps.
            optionList.forEach(v -> {
                labelList.add(NutMap.NEW().addv("label", v).addv("prop", v));
            });
            labelList.add(NutMap.NEW().addv("label", "参加人数").addv("prop", "totalCount"));
            labelList.add(NutMap.NEW().addv("label", "未选人数").addv("prop", "unselectedTeacherSum"));
            return Map.of("list", resultList, "label", labelList);
        }
    }

    /**
     * Lists the users of one union who replied to the questionnaire, with each user's score; both
     * parameters are required.
     */
    @At
    @ViReturn
    @RequiresPermissions("question.intentionalChoice")
    public Object getAnswerData(String questionId, String unionId) {
        // Returns an error Result instead of running the query, so a blank id never reaches the
        // SQL.
        if (Strings.isBlank(questionId) || Strings.isBlank(unionId)) {
            return Result.error("缺少必要参数");
        }
        // Scoring: for each issue of the questionnaire, the user's replies to that issue's correct
        // options are counted. If the count equals the number of correct options, the issue's
        // fraction is awarded, otherwise 0. Example: two correct options and both chosen gives 2 =
        // 2, so the issue earns its full fraction. Choosing extra wrong options does not lower the
        // score. When none of the correct options is chosen, the inner SUM is NULL, the comparison
        // is NULL and IF yields 0. The INNER JOIN on replies keeps only users who replied, and
        // GROUP BY gives one row per user.
        Sql sql = Sqls.create("""
            SELECT 
            	u.loginname, 
            	u.username, 
            	u.sex, 
            	u.unitname, 
            	u.unionname, 
            	(
            	SELECT 
            		sum( tab.fraction ) 
            	FROM
            		( 
            		SELECT IF
            			((
            				SELECT 
            					sum( ( SELECT 1 FROM question_reply reply WHERE reply.rwid = wor.wid AND reply.userId = u.id ) ) 
            				FROM 
            					question_wor wor 
            				WHERE 
            					wor.wiid = issue.iid 
            					AND wor.correct = 1 
            					) = ( SELECT count( 1 ) FROM question_wor wor WHERE wor.wiid = issue.iid AND wor.correct = 1 ),issue.fraction,0 ) fraction 
            		FROM 
            			question_issue issue 
            		WHERE 
            			issue.iqid = @questionId 
            		) tab 
            	) fraction 
            FROM 
            	`user` u
            	INNER JOIN question_reply reply ON reply.userId = u.id AND reply.qid = @questionId
            WHERE
            	u.unionid = @unionId
            GROUP BY 
            	u.id
                        """).setParam("questionId", questionId)
                .setParam("unionId", unionId);
        return questionService.listMap(sql);
    }

    /**
     * Streams a spreadsheet of every replying user with their score, optionally limited to one
     * union, named after the questionnaire title.
     */
    @At
    @Ok("void")
    @RequiresPermissions("question.intentionalChoice")
    public void doExport(@Param(value = "questionId", required = false) String questionId, @Param(value = "unionId", required = false) String unionId, HttpServletResponse response) {
        try {
            CndPlus cnd = CndPlus.create();
            // Uses the same scoring subquery as getAnswerData and adds the questionnaire title
            // through a LEFT JOIN, so that the file name can be built from the first row.
            Sql sql = Sqls.create("""
               SELECT
                 u.loginname,
                 u.username,
                 u.sex,
                 u.unitname,
                 u.unionname,
               	q.qtitle,
                 (
                   SELECT
                     sum(tab.fraction)
                   FROM
                     (
                       SELECT
                         IF (
                         (
                         SELECT
                           sum(
                           (
                             SELECT 1 FROM question_reply reply
                             WHERE reply.rwid = wor.wid AND reply.userId = u.id
                           )
                           )
                         FROM question_wor wor
                         WHERE wor.wiid = issue.iid AND wor.correct = 1
                         ) = (
                           SELECT count(1) FROM question_wor wor WHERE wor.wiid = issue.iid AND wor.correct = 1
                         ), issue.fraction, 0) fraction
                       FROM question_issue issue
                       WHERE issue.iqid = @questionId
                     ) tab
                 ) fraction
               FROM `user` u
               	INNER JOIN question_reply reply ON reply.userId = u.id AND reply.qid = @questionId
                   LEFT JOIN question q ON q.qid = reply.qid
                $condition
                """).setParam("questionId", questionId);
            // Without a unionId the export covers every union; grouping and ordering are added to
            // the same condition object, which fills $condition.
            cnd.andEX("u.unionid", "=", unionId);
            cnd.groupBy("u.id");
            // After grouping to one row per user, sorts by union code in descending order, so each
            // union's users sit together in the sheet.
            cnd.desc("u.unioncode");
            sql.setCondition(cnd);
            List<ExportEntity> exportList = questionService.listEntity(sql, ExportEntity.class);
            // Every row joins the same questionnaire, so the first row's title stands for all of
            // them. With no rows the file is named with the suffix alone.
            String fileName = exportList.isEmpty() ? "" : exportList.get(0).getQtitle();
            response.setContentType("application/octet-stream");
            // The UTF-8 bytes of the name are reinterpreted as ISO-8859-1, so the container writes
            // the raw UTF-8 bytes into the header unchanged.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String((fileName + "答题汇总" + ".xls").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
            // Column headers and widths come from the @Excel annotations on ExportEntity.
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), ExportEntity.class, exportList);
            workbook.write(response.getOutputStream());
            workbook.close();
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Row shape for doExport; the fields are filled from the query's column names by listEntity.
     */
    @Data
    public static class ExportEntity {
        @Excel(name = "工号", width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "性别", width = 20)
        private String sex;
        @Excel(name = "所属单位", width = 40)
        private String unitname;
        @Excel(name = "所属工会", width = 40)
        private String unionname;
        @Excel(name = "分值", width = 20)
        private String fraction;
        private String qtitle;
    }

    /**
     * Lists the option-type questionnaires (qlx 4) created in the given year, newest first, for
     * the page's selector.
     */
    @At
    @ViReturn
    @RequiresPermissions("question.intentionalChoice")
    public Object getQuestion(Integer year) {
        // YEAR(qctime) is passed as the column expression, so the database applies the year
        // function to each row.
        return questionService.query(Cnd.where("YEAR(qctime)", "=", year).and("qlx", "=", 4).desc("qctime"));
    }

    /**
     * Returns one row per reply in the given union, with the chosen option text, for display on
     * the page.
     */
    @At
    @ViReturn
    @RequiresPermissions("question.intentionalChoice")
    public Object cakeDataByUnionId(String questionId, String unionId) {
        // Unlike getData, the union filter here is on the unit's unionId, so the replier's union
        // is taken from their unit.
        Sql sql = Sqls.create("""
                SELECT 
                	u.userName, 
                	u.loginName, 
                	qw.wtxt, 
                	dw.unionId, 
                	dw.`name` AS unitName, 
                	gh.unionname AS unionName
                FROM 
                	question_reply qr
                	LEFT JOIN question_wor qw ON qw.wid = qr.rwid
                	LEFT JOIN sys_user u ON u.id = qr.userId
                	LEFT JOIN sys_unit dw ON dw.id = u.unitid 
                	LEFT JOIN sys_union gh ON gh.id = dw.unionid 
                WHERE 
                	qr.qid = @questionId 
                	AND dw.unionId = @unionId        
                """);
        sql.setParam("questionId", questionId).setParam("unionId", unionId);
        return questionService.listMap(sql);
    }

    /**
     * Lists users of the union who have not replied yet. The pool is either all welfare members,
     * or the questionnaire's activity scope group when one is set.
     */
    @At
    @ViReturn
    @RequiresPermissions("question.intentionalChoice")
    public Object getUnselectedUser(@Param(value = "unionId", required = false) String unionId, String questionId) {
        Question question = questionService.fetch(questionId);
        Integer activityUserScopeId = question.getActivityUserScopeId();
        // Without a scope group, the pool is every user of the union with welfareMember = 1.
        if(activityUserScopeId == null){   //活动无范围查询
            Sql sql = Sqls.create("""
                        SELECT loginname,username,unitname,mobile FROM `user`
                        where unionid = @unionId  
                        and welfareMember = 1    
                        and id not in   
                        (select userId from question_reply where qid = @questionId and userId is not null)
                        """);
            sql.setParam("unionId", unionId).setParam("questionId", questionId);
            return questionService.listMap(sql);
        } else {  //有范围查询
            // With a scope group, the pool is the group's members who belong to the union. The
            // userId IS NOT NULL guard keeps NULL user ids out of the NOT IN list, which would
            // otherwise make the filter match nothing.
            Sql sql = Sqls.create("""
                    SELECT 
                    	u.loginname,	
                    	u.username,	
                    	u.unitname,	
                    	u.mobile 
                    FROM 
                    	activity_user_scope aus
                    	LEFT JOIN `user` u ON u.id = aus.userId
                    WHERE
                    	aus.groupId = @groupId 
                    	AND u.unionId = @unionId  
                    	AND aus.userId NOT IN ( 
                    	SELECT 
                    		userId
                    	FROM 
                    		question_reply
                       WHERE
                       	qid = @qid and userId is not null)
                    """);
            sql.setParam("groupId",activityUserScopeId);
            sql.setParam("unionId",unionId);
            sql.setParam("qid",questionId);
            return questionService.listMap(sql);
        }
    }

    /**
     * Builds the two sheet descriptions for the shopping export: a per-user summary and a
     * per-reply item list, each covering every union for the questionnaire.
     */
    public List<Map<String, Object>> shopData(String questionId){
        // One row per replying user, with signer details. totalNumber sums the quantities of the
        // user's replies, and totalPrice sums quantity times unit price. Example: 2 items at 15
        // and 1 at 30 give totalNumber 3 and totalPrice 60.
        Sql userSql = Sqls.create("""
                    SELECT 
                    	su.loginname,
                    	su.username,
                    	su.unitname,
                    	su.unionname,
                    	signer.signerUserName,
                    	signer.signerPhone,
                    	signer.signerAddress,
                    	( SELECT SUM( rep.number ) FROM question_reply rep WHERE rep.qid = reply.qid AND rep.userId = reply.userId ) totalNumber,
                    (
                    SELECT 
                    	SUM(( rep.number * wor.price ))
                    FROM
                    	question_reply rep
                    	LEFT JOIN question_wor wor ON wor.wid = rep.rwid
                    WHERE
                    	rep.qid = reply.qid 
                    	AND rep.userId = reply.userId 
                    	) totalPrice
                    FROM 
                    	question_reply reply
                    	LEFT JOIN `user` su ON su.id = reply.userId
                    	LEFT JOIN question_signer signer ON signer.userId = reply.userId 
                    	AND signer.questionId = reply.qid 
                    WHERE
                    	reply.qid = @questionId 
                    GROUP BY 
                    	reply.userId 
                    ORDER BY 
                    	su.username
                    """).setParam("questionId", questionId);
        List<ExportUserEntity> userList = questionService.listEntity(userSql, ExportUserEntity.class);

        // One row per reply with item name, unit price and quantity, so a user with several items
        // has several rows.
        Sql inventorySql = Sqls.create("""
                SELECT
                	su.loginname,
                	su.username,
                	su.unitname,
                	su.unionname,
                	wor.wtxt commodityName,
                	wor.price,
                	reply.number,
                	signer.signerUserName,
                	signer.signerPhone,
                	signer.signerAddress 
                FROM
                	question_reply reply
                	LEFT JOIN question_wor wor ON wor.wid = reply.rwid
                	LEFT JOIN `user` su ON su.id = reply.userId 
                	LEFT JOIN question_signer signer ON signer.userId = reply.userId
                	AND signer.questionId = reply.qid 
                WHERE
                	reply.qid = @questionId 
                ORDER BY 
                	su.username
                """).setParam("questionId", questionId);
        List<ExportInventoryEntity> inventoryList = questionService.listEntity(inventorySql, ExportInventoryEntity.class);
        // Each map uses the keys name, title, entity and data that easypoi's multi-sheet export
        // reads. The sheet name is also stored under "name", and shopDetail relies on that key to
        // tell the two sheets apart.
        ExportParams userExportParams = new ExportParams();
        userExportParams.setSheetName("人员表");
        Map<String, Object> userExportMap = new HashMap<>();
        userExportMap.put("name", "人员表");
        userExportMap.put("title", userExportParams);
        userExportMap.put("entity", ExportUserEntity.class);
        userExportMap.put("data", userList);
        ExportParams inventoryExportParams = new ExportParams();
        inventoryExportParams.setSheetName("清单表");
        Map<String, Object> inventoryExportMap = new HashMap<>();
        inventoryExportMap.put("name", "清单表");
        inventoryExportMap.put("title", inventoryExportParams);
        inventoryExportMap.put("entity", ExportInventoryEntity.class);
        inventoryExportMap.put("data", inventoryList);
        // Order here fixes the sheet order: the summary sheet first, the item list second.
        List<Map<String, Object>> sheetsList = new ArrayList<>();
        sheetsList.add(userExportMap);
        sheetsList.add(inventoryExportMap);
        return sheetsList;
    }


    /**
     * Downloads both shopping sheets for every union as a single workbook.
     */
    @At
    @Ok("void")
    @RequiresPermissions("question.intentionalChoice")
    public void doExportInventory(@Param(value = "questionId", required = false) String questionId, HttpServletResponse response) {
        try {
            List<Map<String, Object>> sheetsList = shopData(questionId);
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + new String(("购物清单" + ".xls").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
            // HSSF produces the older binary workbook format, which matches the .xls file name.
            Workbook workBook = ExcelExportUtil.exportExcel(sheetsList, ExcelType.HSSF);
            workBook.write(response.getOutputStream());
            workBook.close();
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Returns the same two-sheet structure as the export, but with each sheet's rows limited to
     * one union. Any failure, including an unknown unionId making fetch return null, is printed
     * and turned into an error Result.
     */
    @At
    @RequiresPermissions("question.intentionalChoice")
    public Object shopDetail(String questionId, String unionId) {
        try {
            // The filter compares union names, not ids, because the sheet rows carry only the
            // user's unionname.
            String unionname = questionService.dao().fetch(Sys_union.class, unionId).getUnionname();
            List<Map<String, Object>> list = shopData(questionId);

            list.forEach(v -> {
                // Each sheet is recognised by the name that shopData gave it, and its data list is
                // replaced in the map that shopData created.
                if (v.get("name").equals("人员表")) {
                    List<ExportUserEntity> userList = (List<ExportUserEntity>) v.get("data");
                    // Comparing through the looked-up name means rows whose unionname is null are
                    // dropped rather than failing.
                    List<ExportUserEntity> newUserList = userList.stream().filter(x -> unionname.equals(x.getUnionname())).collect(Collectors.toList());
                    v.put("data", newUserList);
                }
                if (v.get("name").equals("清单表")) {
                    List<ExportInventoryEntity> inventoryList = (List<ExportInventoryEntity>) v.get("data");
                    List<ExportInventoryEntity> newInventoryList = inventoryList.stream().filter(x -> unionname.equals(x.getUnionname())).collect(Collectors.toList());
                    v.put("data", newInventoryList);
                }
            });

            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Builds one .xlsx per option of the questionnaire, listing the users who picked that option,
     * then zips them and streams the zip.
     */
    @At
    @Ok("void")
    @RequiresPermissions("question.intentionalChoice")
    public void shopExport(String questionId, HttpServletResponse response) throws Exception{
        // Fetches all options across all issues; each becomes one file.
        Sql sql = Sqls.create("""
                SELECT
                	*
                FROM 
                	question_wor 
                WHERE wiid IN (SELECT iid FROM question_issue WHERE iqid = @questionId)
                """);
        sql.setParam("questionId", questionId);
        List<NutMap> list = questionService.listMap(sql);
        String fileName = "名单汇总文件夹";
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");
        // A timestamp plus a random suffix gives each request its own temp folder, so concurrent
        // exports do not mix their files.
        String tmpPath = "tmp/" + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss", Locale.CHINA) + R.UU32() + "/";    //临时地址
        File tmpDir = new File(tmpPath);    //创建临时地址
        tmpDir.mkdirs();
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        // The isAddIndex format makes easypoi fill this column with a running row number rather
        // than a value from the data.
        ExcelExportEntity indexEntity = new ExcelExportEntity("序号", "xh", 20);
        indexEntity.setFormat("isAddIndex");
        exportEntities.add(indexEntity);
        exportEntities.add(new ExcelExportEntity("姓名", "username", 20));
        exportEntities.add(new ExcelExportEntity("工号", "loginname", 20));
        exportEntities.add(new ExcelExportEntity("性别", "sex",20));
        exportEntities.add(new ExcelExportEntity("单位", "unitname",40));
        exportEntities.add(new ExcelExportEntity("分工会", "unionname",40));
        exportEntities.add(new ExcelExportEntity("手机号", "mobile",   20));
        exportEntities.add(new ExcelExportEntity("所选物品", "shop",   20));
        // Runs one query and writes one file per option. Files are named by option text, so two
        // options with equal text write the same file path and the later one replaces the earlier.
        list.forEach((item) -> {
            Sql ssql = Sqls.create("""
                    SELECT
                    	u.username,
                    	u.loginname,
                    	u.sex,
                    	u.unitname,
                    	u.unionname,
                    	u.mobile,
                    	@shop as shop
                    FROM
                    	question_reply qr
                    	LEFT JOIN `user` u ON qr.userId = u.id
                    $condition
                    """);
            // The option text is bound as a constant column, so every row in this file shows the
            // same item.
            ssql.setParam("shop", item.getString("wtxt"));
            Cnd scnd = Cnd.NEW();
            scnd.and("qid", "=", questionId);
            scnd.and("rwid", "=", item.getString("wid"));
            scnd.asc("unitcode");
            ssql.setCondition(scnd);
            List<NutMap> sList = questionService.listMap(ssql);
            FileOutputStream outputStream = null;
            try {
                ExportParams exportParams = new ExportParams();
                exportParams.setType(ExcelType.XSSF);
                // Writes into the per-request temp folder, which is zipped once the loop has
                // finished.
                outputStream = new FileOutputStream(tmpPath+item.getString("wtxt")+".xlsx");
                Workbook workbook = ExcelExportUtil.exportExcel(exportParams, exportEntities, sList);
                workbook.write(outputStream);
                workbook.close();
                outputStream.close();
            }catch (Exception e) {
                throw Lang.wrapThrow(e);
            } finally {
                Streams.safeClose(outputStream);
            }
        });

        // The zip goes in a separate random folder so that it is not inside the folder being
        // compressed.
        String aimsDir = "zipTmp/"+ R.UU32();   //生成的目标压缩文件路径
        String aimsName = fileName+".zip";    //目标文件名
        String aimsPath = aimsDir + "/" + aimsName;    //生成的目标压缩文件路径+文件名
        // Compresses the whole temp folder of per-option workbooks into the target zip.
        FileUtil.compressToZip(tmpDir.getPath() , aimsDir , aimsName);    //压缩成.zip文件
        response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName,"UTF-8"));    //设置浏览器下载弹窗中的文件名
        File aimsFile = new File(aimsPath);   //获取生成目标压缩文件路径
        FileInputStream inputStream = new FileInputStream(aimsFile);    //输入流InputStream
        // Once the copy to the response has finished or failed, the finally block deletes the zip
        // and both working folders.
        try {
            IOUtils.copy(inputStream,response.getOutputStream());    //下载
        } finally {
            inputStream.close();    //关闭
            aimsFile.delete();    //删除目标压缩包文件
            FileUtil.deleteDir(new File(tmpPath));    //删除临时地址文件夹
            FileUtil.deleteDir(new File(aimsDir));    //删除zip文件夹
        }
    }

    /**
     * Exports users grouped into one sheet per union name. When flag is false it lists those who
     * have not replied; when true it lists every reply with the chosen item.
     */
    @At
    @Ok("void")
    @RequiresPermissions("question.intentionalChoice")
    public void doUnionUserExport(String questionId, boolean flag, HttpServletResponse response) {
        Dao dao = questionService.dao();
        Question question = questionService.fetch(questionId);
        Integer qlx = question.getQlx();
        Integer activityUserScopeId = question.getActivityUserScopeId();
        List<ExcelExportEntity> entityList = new ArrayList<>();
        entityList.add(new ExcelExportEntity("姓名", "userName", 20));
        entityList.add(new ExcelExportEntity("工号", "loginName", 20));
        entityList.add(new ExcelExportEntity("性别", "sex", 20));
        entityList.add(new ExcelExportEntity("单位", "unitName", 30));
        entityList.add(new ExcelExportEntity("分工会", "unionName", 35));
        entityList.add(new ExcelExportEntity("手机号", "mobile", 30));
        // Assigned on every branch below before it is used.
        List<NutMap> mapList = null;
        if (!flag) {
            // Only option-type questionnaires with a scope group restrict the pool to the group's
            // users; every other case falls back to all users with member = 1.
            if (qlx == 4 && activityUserScopeId != null) {
                List<ActivityUserScope> activityUserScopeList = dao.query(ActivityUserScope.class, Cnd.where("groupId", "=", activityUserScopeId));
                // The id list is bound as a single parameter inside IN (...), so each id of the
                // scope group becomes one entry of the list.
                List<String> userIds = activityUserScopeList.stream().map(v -> v.getUserId()).collect(Collectors.toList());
                Sql sql = Sqls.create("""
                    SELECT
                    loginname AS loginName,
                    username AS userName,
                    unitname AS unitName,
                    unionname AS unionName,
                    mobile,
                    sex
                    FROM `user`  
                    where
                    id in (@userIds)
                    and id not in 
                    (select userId from question_reply where qid = @questionId and userId is not null)                   
                    """);
                sql.setParam("userIds", userIds);
                sql.setParam("questionId", questionId);
                mapList = questionService.listMap(sql);
            } else {
                // Fallback pool: all users with member = 1 who have no reply to this
                // questionnaire.
                Sql sql = Sqls.create
                        ("""
                    SELECT 
                    loginname AS loginName,
                    username AS userName, 
                    unitname AS unitName, 
                    unionname AS unionName, 
                    mobile,
                    sex   
                    FROM `user`
                    where member = 1
                    and id not in 
                    (select userId from question_reply where qid = @questionId and userId is not null)
                    """);
                sql.setParam("questionId", questionId);
                mapList = questionService.listMap(sql);
            }
        } else {
            // One row per reply, so a user with several replies appears once per item. Rows are
            // sorted by unit code, then by login name compared in GBK encoding.
            Sql sql = Sqls.create("""
                    SELECT
                    	u.username userName,
                    	u.loginname loginName,
                    	qw.wtxt,
                    	u.unionId,
                    	u.unitname AS unitName,
                    	u.unionname AS unionName,
                    	u.mobile,
                        u.sex  
                    FROM
                    	question_reply qr
                    	LEFT JOIN question_wor qw ON qw.wid = qr.rwid
                    	LEFT JOIN `user` u ON u.id = qr.userId
                    WHERE 
                    	qr.qid = @questionId
                    ORDER BY u.unitcode ASC,convert(u.loginName using gbk)ASC
                    """);
            sql.setParam("questionId", questionId);
            mapList = questionService.listMap(sql);
            // Only the reply list gets the item column; it is added after the query so that the
            // unreplied lists keep six columns.
            entityList.add(new ExcelExportEntity("所选物品", "wtxt", 30));
        }
        // Users with no union name are grouped under the empty string. groupingBy gives no
        // ordering, so the sheet order is not sorted by union.
        Map<String, List<NutMap>> userListMap = mapList.stream().collect(Collectors.groupingBy(v -> v.getString("unionName", "")));
        Workbook workbook = new XSSFWorkbook();
        // A new export service per group adds one sheet to the shared workbook, titled and named
        // by the union name.
        userListMap.forEach((k, v) -> {
            ExcelExportService service = new ExcelExportService();
            ExportParams exportParams = new ExportParams();
            exportParams.setTitle(k);
            exportParams.setSheetName(k);
            exportParams.setType(ExcelType.XSSF);
            service.createSheetForMap(workbook, exportParams, entityList, v);
        });
        try {
            // The download name shows which list the file holds, based on flag.
            ViTool.excelResponse(response, (flag?"已选名单":"未选名单") + ".xlsx");
            ServletOutputStream outputStream = response.getOutputStream();
            workbook.write(outputStream);
            outputStream.close();
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }

    }

    /**
     * Column layout for the item-list sheet of the shopping export; fields are matched to the
     * inventory query's column aliases.
     */
    @Data
    public static class ExportInventoryEntity {
        @Excel(name = "工号", width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "商品名称", width = 20)
        private String commodityName;
        @Excel(name = "商品单价")
        private String price;
        @Excel(name = "选购数量")
        private String number;
        @Excel(name = "所属工会")
        private String unionname;
    }

    /**
     * Column layout for the per-user summary sheet, including totals and signer details, matched
     * to the user query's columns.
     */
    @Data
    public static class ExportUserEntity {
        @Excel(name = "工号", width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "所属单位", width = 40)
        private String unitname;
        @Excel(name = "所属工会", width = 40)
        private String unionname;
        @Excel(name = "选购总数")
        private String totalNumber;
        @Excel(name = "总金额")
        private String totalPrice;
        @Excel(name = "签收人姓名", width = 20)
        private String signerUserName;
        @Excel(name = "联系方式", width = 40)
        private String signerPhone;
        @Excel(name = "收货地址", width = 40)
        private String signerAddress;
    }
}
