/*
 * Exercises the answer/winners endpoints against rows inserted once per class: two questionnaires,
 * per-day answer scores for wq, and two winners already recorded for wq2. Each test calls one
 * endpoint and checks the JSON, text or spreadsheet it returns. The tests share that data, and
 * doRaffle adds winner rows for wq, so any later test that reads wq's winners would see them. The
 * scheduled-raffle test adds its own questionnaire sq, plans a raffle a few seconds ahead through
 * manage/modifyBasicInfo, and sleeps until the job has run.
 */
package io.v.nutz.question.controller;

import io.v.nutz.AppTestBase;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuestionAnswerWinnerControllerTest extends AppTestBase {

    private static final String W = "answer/winners/";

    @BeforeClass
    public static void answersAndWinners() {
        // Questionnaire wq has qlx 2, which getQuestion lists and the qlx 1 questionnaire wq3 is
        // expected to lack. Its raffleWinnerUserNum of 2 matches the two winners that doRaffle's
        // first draw returns.
        insert("question", "qid", "wq", "qtitle", "抽奖问卷", "qflag", 2, "qlx", 2, "raffleWinnerUserNum", 2, "qctime", "2026-04-01 00:00:00");
        insert("question", "qid", "wq3", "qtitle", "普通问卷", "qflag", 2, "qlx", 1, "qctime", "2026-04-01 00:00:00");
        // On 2026-04-10, p1 has two rows (60 and 85), so the day's best is 85. Over both days, the
        // best-per-day sums are p1 85+80=165, p2 70+50=120, p4 90 and p3 40.
        Object[][] scores = {{"p1", "2026-04-10", 60}, {"p1", "2026-04-10", 85}, {"p2", "2026-04-10", 70}, {"p3", "2026-04-10", 40},
                {"p1", "2026-04-11", 80}, {"p2", "2026-04-11", 50}, {"p4", "2026-04-11", 90}};
        for (Object[] s : scores) {
            insert("question_user_score", "questionId", "wq", "userId", s[0], "answerDate", s[1], "score", s[2], "answerNum", 1);
        }
        // The wq2 winners are inserted directly rather than drawn. Only p3 carries isReceive 1,
        // which the export is expected to show as 是, against 否 for p1.
        insert("question_winner", "questionId", "wq2", "userId", "p1", "loginName", "00p1", "userName", "张三", "unionId", "un1",
                "unitId", "dw1", "winDate", "2026-04-10", "score", 85);
        insert("question_winner", "questionId", "wq2", "userId", "p3", "loginName", "00p3", "userName", "王五", "unionId", "un2",
                "unitId", "dw2", "winDate", "2026-04-11", "score", 40, "isReceive", 1);
    }

    @Test
    public void pageOpens() throws Exception {
        assertTrue(text("answer/winners").contains("中奖名单"));
    }

    @Test
    public void pageDataAppliesUnionDateAndKeywordFilters() throws Exception {
        // Without filters both wq2 winners count. un2 leaves only p3, the date 2026-04-10 leaves
        // only p1, and the keyword 王 matches p3's userName.
        assertEquals(2, at(json(W + "pageData", "questionId", "wq2"), "totalCount"));
        assertEquals("王五", at(json(W + "pageData", "questionId", "wq2", "unionId", "un2"), "list[0].userName"));
        Object byDate = json(W + "pageData", "questionId", "wq2", "winDate", "2026-04-10");
        assertEquals(1, at(byDate, "totalCount"));
        assertEquals("张三", at(byDate, "list[0].userName"));
        assertEquals("王五", at(json(W + "pageData", "questionId", "wq2", "searchKeyword", "王"), "list[0].userName"));
    }

    @Test
    public void exportWinnersWritesEveryWinner() throws Exception {
        // Sheet 0 is expected to hold a header row plus one row per winner, with p3 (the later
        // winDate) first.
        List<List<String>> rows = rows(call("admin", W + "exportWinners", "questionId", "wq2").body(), 0);
        assertEquals(3, rows.size());
        assertEquals(List.of("00p3", "王五"), rows.get(1).subList(0, 2));
        assertTrue(rows.get(1).contains("是") && rows.get(2).contains("否"));
    }

    @Test
    public void getQuestionOffersQuizzesOnly() throws Exception {
        String list = text(W + "getQuestion", "year", 2026);
        // The ids are matched with their quotes, because a bare "wq" would also be found inside
        // "wq3".
        assertTrue(list.contains("\"wq\"") && !list.contains("\"wq3\""));
    }

    @Test
    public void getReadyRaffleUserKeepsTheDayBestOrSumsTheDaysBest() throws Exception {
        // When no answerDate[] is sent, the call is expected to return the 请选择答题日期 message instead
        // of data.
        assertEquals("请选择答题日期", at(json(W + "getReadyRaffleUser", "questionId", "wq"), "msg"));
        // With a threshold of 65 on 2026-04-10, p1 (best 85) and p2 (70) qualify and p3 (40) does
        // not. p1's kept score is 85, not 60.
        Object oneDay = json(W + "getReadyRaffleUser", "questionId", "wq", "answerDate[]", "2026-04-10", "score", 65);
        assertEquals(2, ((List<?>) at(oneDay, "data")).size());
        assertEquals(85, at(oneDay, "data[0].score"));
        // Both dates are sent as repeated answerDate[] keys in the query string. With a threshold
        // of 150, only p1's sum of 165 passes.
        Object twoDays = json(W + "getReadyRaffleUser?answerDate[]=2026-04-10&answerDate[]=2026-04-11", "questionId", "wq", "score", 150);
        assertEquals(1, ((List<?>) at(twoDays, "data")).size());
        // The score is compared through Number.intValue, so the check does not hang on the numeric
        // type the summed score comes back as.
        assertEquals(165, ((Number) at(twoDays, "data[0].score")).intValue());
    }

    @Test
    public void doRaffleDrawsWithoutRepeatingAWinner() throws Exception {
        assertEquals("请选择答题日期", at(json(W + "doRaffle", "questionId", "wq"), "msg"));
        // p1, p2 and p3 answered on 2026-04-10. The first draw takes the cap of two, and the
        // repeat draw can only add the one person not yet drawn.
        assertEquals(2, ((List<?>) at(json(W + "doRaffle", "questionId", "wq", "answerDate[]", "2026-04-10"), "data")).size());
        assertEquals(1, ((List<?>) at(json(W + "doRaffle", "questionId", "wq", "answerDate[]", "2026-04-10"), "data")).size());
        List<Record> winners = dao.query("question_winner", Cnd.where("questionId", "=", "wq"));
        // Three distinct userIds across three rows proves that no person was drawn twice.
        assertEquals(3, winners.stream().map(w -> w.getString("userId")).distinct().count());
        assertEquals(3, winners.size());
        assertEquals("王五", dao.fetch("question_winner", Cnd.where("userId", "=", "p3").and("questionId", "=", "wq")).getString("userName"));
        // p3's winner row is expected to carry union un2 and unit dw2, so filtering by both finds
        // exactly one.
        assertEquals(1, at(json(W + "pageData", "questionId", "wq", "unionId", "un2", "unitId", "dw2"), "totalCount"));
    }

    @Test
    public void scheduledRaffleDrawsTheDaysWinners() throws Exception {
        insert("question", "qid", "sq", "qtitle", "定时抽奖", "qflag", 2, "qlx", 2, "raffleWinnerUserNum", 2, "raffleScore", 60, "qctime", "2026-04-01 00:00:00");
        for (Object[] s : new Object[][]{{"p1", 70}, {"p2", 65}, {"p3", 10}}) {
            insert("question_user_score", "questionId", "sq", "userId", s[0], "answerDate", LocalDate.now().toString(), "score", s[1], "answerNum", 1);
        }
        // The time is set 3 s ahead, with nanoseconds dropped and T replaced by a space, giving
        // the "yyyy-MM-dd HH:mm:ss" form the raffleRule is written in.
        String raffleTime = LocalDateTime.now().plusSeconds(3).withNano(0).toString().replace('T', ' ');
        json("manage/modifyBasicInfo", "question", "{qid:'sq',qlx:2,startTime:'2026-01-01 00:00:00',endTime:'2026-12-31 00:00:00',isRaffle:true,raffleRule:[{raffleTime:'" + raffleTime + "'}]}");
        assertEquals(1, dao.count("sys_task", Cnd.where("data", "like", "%sq%")));
        // The sleep is twice the 3 s lead, which leaves the planned job time to draw.
        Thread.sleep(6000);
        Object page = json(W + "pageData", "questionId", "sq");
        // raffleScore 60 excludes p3 (10), leaving p1 (70) and p2 (65) for the cap of 2. Both
        // lower scores are therefore at least 65.
        assertEquals(2, at(page, "totalCount"));
        assertTrue(((Number) at(page, "list[1].score")).intValue() >= 65);
    }
}
