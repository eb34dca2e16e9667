/*
 * Drives the manage/ endpoints and then checks the database through dao. add() creates a
 * questionnaire with two items of two options each, then looks it up by title, so every test uses
 * its own title. Later calls rebuild items from ids read back via issueList, and the checks cover
 * the items, options, qflag, creator, planned sys_task rows and their Quartz jobs after each call.
 * Anonymous and unprivileged callers are checked for refusal status codes.
 */
package io.v.nutz.question.controller;

import io.v.nutz.AppTestBase;

import java.util.List;

import org.junit.Test;
import org.nutz.boot.AppContext;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.integration.quartz.QuartzManager;
import org.quartz.JobKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QuestionMangeControllerTest extends AppTestBase {

    private static final String M = "manage/";

    /** doAdd of a questionnaire with two items of two options each; returns its qid. */
    private static String add(String title) throws Exception {
        // The questionnaire is sent as a loose JSON literal with unquoted keys and single quotes.
        // Both items have fraction 5, with options 甲/乙 and 丙/丁.
        String question = "{qtitle:'" + title + "',qlx:1,ctMode:2,issues:["
                + "{fraction:5,wors:[{wtxt:'甲'},{wtxt:'乙'}]},{fraction:5,wors:[{wtxt:'丙'},{wtxt:'丁'}]}]}";
        assertEquals(0, at(json(M + "doAdd", "question", question), "code"));
        return dao.fetch("question", Cnd.where("qtitle", "=", title)).getString("qid");
    }

    private static int count(String table, String column, Object value) {
        return dao.count(table, Cnd.where(column, "=", value));
    }

    @Test
    public void pageOpens() throws Exception {
        assertTrue(text("manage").contains("问卷管理"));
    }

    @Test
    public void doAddThenPageDataListsItWithItsCreator() throws Exception {
        add("新增问卷");
        // The title filter carries its own % wildcards. The second call omits year and is still
        // expected to find the questionnaire.
        Object page = json(M + "pageData", "year", java.time.Year.now().getValue(), "qtitle", "%新增%");
        assertEquals(1, at(page, "data.totalCount"));
        assertEquals("新增问卷", at(page, "data.list[0].qtitle"));
        assertEquals("管理员", at(page, "data.list[0].username"));
        assertEquals(1, at(json(M + "pageData", "qtitle", "%新增%"), "data.totalCount"));
    }

    @Test
    public void doAddPlansTheRaffleOrLeavesNothingWhenAnItemFails() throws Exception {
        String raffleTime = java.time.LocalDateTime.now().plusHours(1).withNano(0).toString().replace('T', ' ');
        // A raffle one hour ahead is expected to plan exactly one sys_task, whose name is the
        // title followed by 问卷调查抽奖任务.
        json(M + "doAdd", "question", "{qtitle:'抽奖问卷',qlx:1,ctMode:2,isRaffle:true,raffleRule:[{raffleTime:'" + raffleTime + "'}],issues:[]}");
        assertEquals(1, count("sys_task", "name", "抽奖问卷问卷调查抽奖任务"));
        // Two items sharing the iid 'dup' are expected to fail the add with code 1 and leave no
        // questionnaire row behind.
        String question = "{qtitle:'失败问卷',qlx:1,ctMode:2,issues:[{iid:'dup',wors:[]},{iid:'dup',wors:[]}]}";
        assertEquals(1, at(json(M + "doAdd", "question", question), "code"));
        assertEquals(0, count("question", "qtitle", "失败问卷"));
    }

    @Test
    public void issueListAndModifyIssuesDropTheItemLeftOut() throws Exception {
        String qid = add("项目问卷");
        Object list = json(M + "issueList", "questionId", qid);
        assertEquals("甲", at(list, "data[0].wors[0].wtxt"));
        assertEquals("丁", at(list, "data[1].wors[1].wtxt"));
        String second = (String) at(list, "data[1].iid");
        // Only the first item is resubmitted. It keeps 乙 under its existing wid, adds 戊 without a
        // wid, and leaves out 甲.
        String issues = "[{iid:'" + at(list, "data[0].iid") + "',wors:[{wid:'" + at(list, "data[0].wors[1].wid") + "',wtxt:'乙'},{wtxt:'戊'}]}]";
        assertEquals(0, at(json(M + "modifyIssues", "questionId", qid, "issues", issues), "code"));
        list = json(M + "issueList", "questionId", qid);
        assertEquals(1, ((List<?>) at(list, "data")).size());
        assertEquals("乙", at(list, "data[0].wors[0].wtxt"));
        assertEquals("戊", at(list, "data[0].wors[1].wtxt"));
        // The options of the item that was left out are expected to be gone as well.
        assertEquals(0, count("question_wor", "wiid", second));
        // The same issues sent without questionId are expected to be refused with code 1.
        assertEquals(1, at(json(M + "modifyIssues", "issues", issues), "code"));
    }

    @Test
    public void upStatusSetsQflag() throws Exception {
        String qid = add("状态问卷");
        json(M + "upStatus", "qid", qid, "flag", 2);
        assertEquals(2, dao.fetch("question", Cnd.where("qid", "=", qid)).getInt("qflag"));
    }

    @Test
    public void modifyBasicInfoCreatesAndUpdatesAndFindBasicInfoShowsIt() throws Exception {
        assertEquals(0, at(json(M + "modifyBasicInfo", "question", "{qtitle:'基础问卷',qlx:1}"), "code"));
        Record row = dao.fetch("question", Cnd.where("qtitle", "=", "基础问卷"));
        // The created row is expected to record a1 as qcreator.
        assertEquals("a1", row.getString("qcreator"));
        json(M + "modifyBasicInfo", "question", "{qid:'" + row.getString("qid") + "',qtitle:'改名问卷',qlx:1}");
        assertEquals("改名问卷", at(json(M + "findBasicInfo", "qid", row.getString("qid")), "data.qtitle"));
        // A blank qid is expected to return code 1.
        assertEquals(1, at(json(M + "findBasicInfo", "qid", " "), "code"));
    }

    @Test
    public void doEditSavesAnAddedOption() throws Exception {
        String qid = add("编辑问卷");
        Object list = json(M + "issueList", "questionId", qid);
        // doEdit is sent only the first item, keeping 甲 by its wid and adding 己. The second item
        // is expected to drop out.
        String question = "{qid:'" + qid + "',qtitle:'编辑问卷',qlx:1,ctMode:2,qflag:1,issues:[{iid:'" + at(list, "data[0].iid")
                + "',wors:[{wid:'" + at(list, "data[0].wors[0].wid") + "',wtxt:'甲'},{wtxt:'己'}]}]}";
        assertEquals(0, at(json(M + "doEdit", "question", question), "code"));
        list = json(M + "issueList", "questionId", qid);
        assertEquals("己", at(list, "data[0].wors[1].wtxt"));
        assertEquals(1, ((List<?>) at(list, "data")).size());
    }

    @Test
    public void deleteQuestionLeavesNoRowNorRaffleTask() throws Exception {
        String qid = add("删除问卷");
        String raffleTime = java.time.LocalDateTime.now().plusHours(1).withNano(0).toString().replace('T', ' ');
        json(M + "modifyBasicInfo", "question", "{qid:'" + qid + "',qlx:1,isRaffle:true,raffleRule:[{raffleTime:'" + raffleTime + "'}]}");
        // The task is found by its data mentioning the qid. Its id is used as both the name and
        // the group of the Quartz JobKey.
        String task = dao.fetch("sys_task", Cnd.where("data", "like", "%" + qid + "%")).getString("id");
        QuartzManager quartz = AppContext.getDefault().getIoc().get(QuartzManager.class);
        assertTrue(quartz.exist(new JobKey(task, task)));
        assertEquals(0, at(json(M + "deleteQuestion", "qid", qid), "code"));
        // The summed counts must be 0, so the questionnaire, its items and the task row are all
        // removed.
        assertEquals(0, count("question", "qid", qid) + count("question_issue", "iqid", qid) + count("sys_task", "id", task));
        assertFalse(quartz.exist(new JobKey(task, task)));
    }

    @Test
    public void callsWithoutSignInOrPermissionAreRefused() throws Exception {
        // Without a user the call gets 401, and a clerk without the permission is redirected with
        // 302.
        assertEquals(401, call(null, M + "pageData", "year", 2026).statusCode());
        assertEquals(302, call("clerk", M + "pageData", "year", 2026).statusCode());
    }
}
