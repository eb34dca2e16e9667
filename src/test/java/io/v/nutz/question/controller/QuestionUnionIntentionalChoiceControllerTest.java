/*
 * Checks the intentionalChoice endpoints on the shared choice data from intentions(), plus one
 * questionnaire, nq, that a test adds itself. Per-union counts, per-person scores, unselected
 * people, shop details and the spreadsheet and zip exports are each compared with values from that
 * data. The expected results cover choice questionnaires (cq, cs) and the non-choice cq1, which
 * gets other columns. Map-based checks key rows by login name, so they do not depend on the order
 * rows come back in.
 */
package io.v.nutz.question.controller;

import io.v.nutz.AppTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuestionUnionIntentionalChoiceControllerTest extends AppTestBase {

    private static final String C = "intentionalChoice/";

    @BeforeClass
    public static void data() {
        intentions();
    }

    @Test
    public void pageOpens() throws Exception {
        assertTrue(text("intentionalChoice").contains("工会意向选择"));
    }

    @Test
    public void getDataCountsOptionsForAChoiceQuestionnaireOnly() throws Exception {
        Object choice = json(C + "getData", "questionId", "cq");
        assertEquals("二分会", at(choice, "list[1].unionName"));
        // For choice questionnaires, each option's label becomes a column key in a union's row. In
        // 二分会, 蛋糕A counts 1 of 2 participants.
        assertEquals(1, at(choice, "list[1].蛋糕A"));
        assertEquals(2, at(choice, "list[1].totalCount"));
        assertEquals("蛋糕B", at(choice, "label[3].prop"));
        // cq1 is not offered as a choice questionnaire, and its labels are expected to give
        // replyNum in place of option columns.
        Object other = json(C + "getData", "questionId", "cq1", "unionId", "un1");
        assertEquals(1, ((List<?>) at(other, "list")).size());
        assertEquals("replyNum", at(other, "label[2].prop"));
    }

    @Test
    public void getAnswerDataScoresTheUnionsPeople() throws Exception {
        Map<Object, Object> scores = new TreeMap<>();
        ((List<?>) json(C + "getAnswerData", "questionId", "cq", "unionId", "un2")).forEach(r -> scores.put(at(r, "loginname"), at(r, "fraction")));
        // In un2, p3 is expected to score 0 and p4 10.
        assertEquals(Map.of("00p3", 0, "00p4", 10), scores);
        assertEquals(1, ((List<?>) json(C + "getAnswerData", "questionId", "cq", "unionId", "un1")).size());
    }

    @Test
    public void doExportSumsEachRepliersScore() throws Exception {
        Map<String, List<String>> people = new TreeMap<>();
        // The header row is skipped and each row is keyed by login name. Column 5 holds the summed
        // score.
        rows(call("admin", C + "doExport", "questionId", "cq").body(), 0).stream().skip(1).forEach(r -> people.put(r.get(0), r));
        assertEquals(List.of("00p1", "张三", "男", "一单位", "一分会", "10"), people.get("00p1"));
        assertEquals(List.of("00p1", "00p3", "00p4"), List.copyOf(people.keySet()));
        assertEquals("0", people.get("00p3").get(5));
    }

    @Test
    public void getAnswerDataRefusesAMissingParameter() throws Exception {
        assertEquals("缺少必要参数", at(json(C + "getAnswerData", "questionId", "cq"), "msg"));
    }

    @Test
    public void aReplyOfAnUnknownPersonBreaksNoList() throws Exception {
        insert("question", "qid", "nq", "qtitle", "未知", "qflag", 2, "qlx", 4, "qctime", "2026-05-01 00:00:00");
        insert("question_issue", "iid", "ni", "iqid", "nq");
        insert("question_wor", "wid", "nw", "wiid", "ni", "wtxt", "蛋糕C");
        insert("question_reply", "qid", "nq", "userId", "p1", "rwid", "nw");
        // c1 replies alongside p1. getData is still expected to count 1 for 蛋糕C, and the other
        // calls are expected to complete normally.
        insert("question_reply", "qid", "nq", "userId", "c1", "rwid", "nw");
        assertEquals(1, at(json(C + "getData", "questionId", "nq"), "list[0].蛋糕C"));
        assertEquals(1, ((List<?>) at(json(C + "shopDetail", "questionId", "nq", "unionId", "un1"), "[0].data")).size());
        byte[] chosen = call("admin", C + "doUnionUserExport", "questionId", "nq", "flag", true).body();
        // With flag true, the export is expected to hold two sheets.
        assertEquals(2, WorkbookFactory.create(new ByteArrayInputStream(chosen)).getNumberOfSheets());
    }

    @Test
    public void actionsWithoutThePermissionAreRefused() throws Exception {
        for (String action : List.of("getUnselectedUser", "shopExport", "doUnionUserExport")) {
            // Each of the three actions is expected to redirect a clerk with 302.
            assertEquals(302, call("clerk", C + action, "questionId", "cq", "unionId", "un1").statusCode());
        }
    }

    @Test
    public void getQuestionOffersChoiceQuestionnaires() throws Exception {
        String list = text(C + "getQuestion", "year", 2026);
        // The ids are matched with their quotes: cq and cs are expected, and cq1 is not.
        assertTrue(list.contains("\"cq\"") && list.contains("\"cs\"") && !list.contains("\"cq1\""));
    }

    @Test
    public void cakeDataByUnionIdListsTheUnionsChoices() throws Exception {
        Object list = json(C + "cakeDataByUnionId", "questionId", "cq", "unionId", "un1");
        assertEquals(1, ((List<?>) list).size());
        assertEquals("蛋糕A", at(list, "[0].wtxt"));
    }

    @Test
    public void getUnselectedUserKeepsToTheActivityScope() throws Exception {
        Object all = json(C + "getUnselectedUser", "questionId", "cq", "unionId", "un1");
        assertEquals("00p2", at(all, "[0].loginname"));
        assertEquals(1, ((List<?>) all).size());
        // For cs, the unselected person in un1 is expected to be 00p1, unlike cq's 00p2.
        Object scoped = json(C + "getUnselectedUser", "questionId", "cs", "unionId", "un1");
        assertEquals("00p1", at(scoped, "[0].loginname"));
        assertEquals(1, ((List<?>) scoped).size());
    }

    @Test
    public void doExportInventoryTotalsEachBuyer() throws Exception {
        byte[] xls = call("admin", C + "doExportInventory", "questionId", "cq").body();
        Map<String, List<String>> people = new TreeMap<>();
        rows(xls, 0).stream().skip(1).forEach(r -> people.put(r.get(0), r));
        // The columns are login, name, unit, union, quantity 2, amount 200.00, then the contact
        // fields.
        assertEquals(List.of("00p1", "张三", "一单位", "一分会", "2", "200.00", "张三", "139", "一路"), people.get("00p1"));
        assertEquals("80.00", people.get("00p3").get(5));
        // Sheet 1 is expected to hold four rows.
        assertEquals(4, rows(xls, 1).size());
    }

    @Test
    public void shopDetailKeepsOneUnion() throws Exception {
        Object sheets = json(C + "shopDetail", "questionId", "cq", "unionId", "un2");
        assertEquals(2, ((List<?>) at(sheets, "[0].data")).size());
        assertEquals("二分会", at(sheets, "[1].data[0].unionname"));
        assertEquals(2, ((List<?>) at(sheets, "[1].data")).size());
    }

    @Test
    public void shopExportZipsOneWorkbookPerOption() throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call("admin", C + "shopExport", "questionId", "cq").body()))) {
            // Each entry is read fully before the next getNextEntry call, keyed by its name in a
            // sorted map.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                files.put(e.getName(), out.toByteArray());
            }
        }
        // There is one workbook per option, named after the option's text.
        assertEquals(List.of("蛋糕A.xlsx", "蛋糕B.xlsx"), List.copyOf(files.keySet()));
        assertEquals(3, rows(files.get("蛋糕A.xlsx"), 0).size());
    }

    @Test
    public void doUnionUserExportSheetsTheChosenOrTheOthersPerUnion() throws Exception {
        try (Workbook chosen = WorkbookFactory.create(new ByteArrayInputStream(call("admin", C + "doUnionUserExport", "questionId", "cq", "flag", true).body()))) {
            assertEquals(2, chosen.getNumberOfSheets());
            // The union's sheet 二分会 is expected to have four physical rows.
            assertEquals(4, chosen.getSheet("二分会").getPhysicalNumberOfRows());
        }
        byte[] others = call("admin", C + "doUnionUserExport", "questionId", "cq", "flag", false).body();
        // flag false lists people who did not choose, and 李四 is expected at row 2.
        assertEquals("李四", rows(others, 0).get(2).get(0));
        assertEquals(3, rows(others, 0).size());
    }
}
