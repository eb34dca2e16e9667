/*
 * Integration tests of the answer-ranking pages. The class seeds two questionnaires of scored
 * attempts. It then checks the JSON ranking and union filtering, both exports, and that the
 * questionnaire list shows everything to sysadmin but only their own questionnaires to others.
 */
package io.v.nutz.question.controller;

import io.v.nutz.AppTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuestionAnswerRankingControllerTest extends AppTestBase {

    /**
     * Path prefix that call places under /platform/question/.
     */
    private static final String R = "answer/ranking/";

    /** Two attempts each: best totals p3 101, p2 100, p1 60 (59 first), p4 59; in rq2, p2 50 and c1 (no person) 70. */
    @BeforeClass
    public static void answers() {
        insert("question", "qid", "rq", "qtitle", "排名问卷", "qflag", 2, "qlx", 2, "qcreator", "a1", "qctime", "2026-03-01 00:00:00");
        insert("question", "qid", "rq2", "qtitle", "办事员问卷", "qflag", 2, "qlx", 2, "qcreator", "c1", "qctime", "2026-03-02 00:00:00");
        // Each row is user, attempt and item score; the item scores of an attempt are summed, so
        // p1's first attempt is 30 + 29 = 59 and its second is 60.
        Object[][] scores = {{"p1", 1, 30}, {"p1", 1, 29}, {"p1", 2, 60}, {"p2", 1, 100}, {"p2", 2, 50},
                {"p3", 1, 101}, {"p3", 2, 20}, {"p4", 1, 59}, {"p4", 2, 10}};
        for (Object[] s : scores) {
            insert("question_answer_user_score", "questionId", "rq", "userId", s[0], "answerNum", s[1], "subjectScore", s[2], "answerDate", "2026-03-05");
        }
        insert("question_answer_user_score", "questionId", "rq2", "userId", "p2", "answerNum", 1, "subjectScore", 50);
        // c1 exists only as a sys_user account, with no user row.
        insert("question_answer_user_score", "questionId", "rq2", "userId", "c1", "answerNum", 1, "subjectScore", 70);
    }

    @Test
    public void pageOpens() throws Exception {
        assertTrue(text("answer/ranking").contains("答题成绩排名"));
    }

    @Test
    public void pageDataRanksBestTotalFirstAndFiltersByUnion() throws Exception {
        Object page = json(R + "pageData", "questionId", "rq");
        // Four distinct users, one row each.
        assertEquals(4, at(page, "totalCount"));
        assertEquals("王五", at(page, "list[0].username"));
        assertEquals(101, at(page, "list[0].max_score"));
        assertEquals(2, at(page, "list[0].answerTotal"));
        // p1's 60 places third, ahead of p4's 59.
        assertEquals(60, at(page, "list[2].max_score"));
        // Union un1 holds p1 and p2; p2's 100 ranks before p1's 60.
        page = json(R + "pageData", "questionId", "rq", "unionId", "un1");
        assertEquals(2, at(page, "totalCount"));
        assertEquals("李四", at(page, "list[0].username"));
        assertEquals("张三", at(page, "list[1].username"));
    }

    @Test
    public void doExportWritesTheRanking() throws Exception {
        List<List<String>> rows = rows(call("admin", R + "doExport", "questionId", "rq").body(), 0);
        assertEquals(List.of("工号", "姓名", "所属单位", "所属工会", "答题次数", "最高得分"), rows.get(0));
        assertEquals(List.of("00p3", "王五", "二单位", "二分会", "2", "101"), rows.get(1));
        // One header row plus four ranked users.
        assertEquals(5, rows.size());
    }

    @Test
    public void doExportAllCountsEachUserInTheBandOfTheBestTotal() throws Exception {
        List<List<String>> rows = rows(call("admin", R + "doExportAll", "questionId", "rq").body(), 0);
        // The header is skipped and the rows are compared as sorted comma-joined text, so row
        // order does not matter.
        List<String> byUnion = rows.stream().skip(1).map(r -> String.join(",", r)).sorted().collect(Collectors.toList());
        assertEquals(List.of("一分会,0,1,0,1", "二分会,1,0,0,0"), byUnion);
        assertEquals(3, rows(call("admin", R + "doExportAll", "questionId", "rq2").body(), 0).size());
    }

    @Test
    public void getQuestionShowsAllToSysadminAndOwnToOthers() throws Exception {
        // admin, holding sysadmin, sees rq created by a1 and rq2 created by c1.
        String all = text(R + "getQuestion", "year", 2026);
        assertTrue(all.contains("\"rq\"") && all.contains("\"rq2\""));
        // clerk sees only rq2, which its own account c1 created.
        String own = new String(call("clerk", R + "getQuestion", "year", 2026).body(), "UTF-8");
        assertTrue(own.contains("\"rq2\"") && !own.contains("\"rq\""));
    }
}
