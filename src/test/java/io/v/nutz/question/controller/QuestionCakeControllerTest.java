/*
 * Checks the cake endpoints on the shared choice data that intentions() inserts for questionnaire
 * cq. The endpoints are a per-union count export, a per-union list of who chose which option, and
 * that list as a spreadsheet.
 */
package io.v.nutz.question.controller;

import io.v.nutz.AppTestBase;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuestionCakeControllerTest extends AppTestBase {

    @BeforeClass
    public static void data() {
        intentions();
    }

    @Test
    public void doExportCakeUnionCountsEachOptionPerUnion() throws Exception {
        List<List<String>> rows = rows(call("admin", "cake/doExportCakeUnion", "questionId", "cq").body(), 0);
        assertEquals(List.of("基层工会", "职工人数", "蛋糕A", "蛋糕B", "参加人数", "未选人数"), rows.get(0).subList(0, 6));
        // Each union row reads name, staff count, one count per option, then participants. For
        // 二分会, 1 for 蛋糕A plus 1 for 蛋糕B gives 2 participants.
        assertEquals(List.of("一分会", "0", "1", "0", "1"), rows.get(1).subList(0, 5));
        assertEquals(List.of("二分会", "0", "1", "1", "2"), rows.get(2).subList(0, 5));
    }

    @Test
    public void cakeUserDataListsTheUnionsPeopleWithTheirOption() throws Exception {
        Object list = json("cake/cakeUserData", "questionId", "cq", "unionId", "un2");
        assertEquals("王五", at(list, "[0].userName"));
        assertEquals("蛋糕B", at(list, "[0].wtxt"));
        assertEquals("蛋糕A", at(list, "[1].wtxt"));
        assertEquals(2, ((List<?>) list).size());
    }

    @Test
    public void doExportCakeUserWritesTheSameRows() throws Exception {
        List<List<String>> rows = rows(call("admin", "cake/doExportCakeUser", "questionId", "cq", "unionId", "un2").body(), 0);
        assertEquals(List.of("00p3", "王五", "蛋糕B", "二单位", "二分会"), rows.get(1));
        // The expected rows are a header plus one row for each of un2's two people.
        assertEquals(3, rows.size());
    }
}
