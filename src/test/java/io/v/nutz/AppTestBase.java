/*
 * Shared start-up for integration tests. The first test class to run recreates an empty
 * question_test database, starts the real application against it on a daemon thread, waits until
 * the schema exists, and then seeds unions, units, people and two accounts through the
 * application's own Dao. Later classes find dao already set and reuse the running server. Helpers
 * insert rows, post forms with Basic credentials, parse JSON replies and read exported workbooks;
 * intentions() adds a second data set on its first call.
 */
package io.v.nutz;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.BeforeClass;
import org.nutz.boot.AppContext;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.mapl.Mapl;

/**
 * Starts the program as MainLauncher does, once, on the database question_test and port 18080, with
 * two unions, their units, four people and two accounts: admin (role sysadmin, every permission) and
 * clerk (nothing).
 */
public abstract class AppTestBase {

    /**
     * Set once the application is up; a non-null value also shows that start-up has already run.
     */
    protected static Dao dao;

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Server URL without a database; it is used to recreate question_test and, with the name
     * appended, by the application.
     */
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3307/";

    @BeforeClass
    public static synchronized void startApp() throws Exception {
        if (dao != null) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(SERVER, "root", "")) {
            // Dropping the database first means every run begins with no rows left from an earlier
            // one.
            conn.createStatement().execute("DROP DATABASE IF EXISTS question_test");
            conn.createStatement().execute("CREATE DATABASE question_test DEFAULT CHARACTER SET utf8mb4");
        }
        // An empty sql_mode is set on each session of the application, which turns off strict
        // mode.
        String[] args = {"--server.port=18080", "--jdbc.url=" + SERVER + "question_test?sessionVariables=sql_mode=''"};
        // The app runs on its own daemon thread, so the test thread can go on and the JVM can
        // still exit when the tests end.
        Thread app = new Thread(() -> {
            try {
                MainLauncher.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        app.setDaemon(true);
        app.start();
        // Polls at most 120 times, every 500 ms, about 60 s in all, until the container exists and
        // init has created activity_user_scope.
        for (int i = 0; i < 120 && (AppContext.getDefault().getIoc() == null || !tableExists()); i++) {
            Thread.sleep(500);
        }
        dao = AppContext.getDefault().getIoc().get(Dao.class);
        // admin holds the role sysadmin and the listed permissions; clerk has no roles or
        // permissions.
        insert("sys_user", "id", "a1", "loginName", "admin", "userName", "管理员", "password", "pw", "roles", "sysadmin",
                "permissions", "question.mange,question.answer.ranking,question.answer.winners,question.intentionalChoice");
        insert("sys_user", "id", "c1", "loginName", "clerk", "userName", "办事员", "password", "pw");
        insert("sys_union", "id", "un1", "unionName", "一分会");
        insert("sys_union", "id", "un2", "unionName", "二分会");
        insert("sys_unit", "id", "dw1", "name", "一单位", "unionId", "un1", "unitCode", "01");
        insert("sys_unit", "id", "dw2", "name", "二单位", "unionId", "un2", "unitCode", "02");
        // Each entry is id, name, unit id and union id; the unit and union names are derived from
        // the ids below.
        String[][] people = {{"p1", "张三", "dw1", "un1"}, {"p2", "李四", "dw1", "un1"}, {"p3", "王五", "dw2", "un2"}, {"p4", "赵六", "dw2", "un2"}};
        for (String[] p : people) {
            String unit = p[2].equals("dw1") ? "一单位" : "二单位";
            // Each person gets both a sys_user row and a user row, the table the ranking query
            // joins. Login names are "00" plus the id, so p3 becomes 00p3.
            insert("sys_user", "id", p[0], "loginName", "00" + p[0], "userName", p[1], "unitId", p[2]);
            insert("user", "id", p[0], "loginname", "00" + p[0], "username", p[1], "sex", "男", "mobile", "138" + p[0],
                    "unitid", p[2], "unitname", unit, "unitcode", p[2], "unionid", p[3], "unionname", p[3].equals("un1") ? "一分会" : "二分会",
                    "member", 1, "welfareMember", 1);
        }
    }

    /**
     * Guards intentions() so its rows are inserted once per JVM.
     */
    private static boolean intentions;

    /**
     * Choice questionnaire cq (qlx 4): 蛋糕A (100) chosen by p1 (2 of them) and p4, 蛋糕B (80) by p3; p1 signs.
     * cs (qlx 4) has the activity scope 7 of p1 and p3 and a reply of no one; cq1 (qlx 1) has a reply of p2.
     */
    protected static synchronized void intentions() {
        if (intentions) {
            return;
        }
        // The flag is set before the inserts, so a later call returns at once, even one from
        // another test class.
        intentions = true;
        insert("question", "qid", "cq", "qtitle", "蛋糕", "qflag", 2, "qlx", 4, "qctime", "2026-05-01 00:00:00");
        insert("question", "qid", "cs", "qtitle", "范围", "qflag", 2, "qlx", 4, "qctime", "2026-05-01 00:00:00", "activityUserScopeId", 7);
        insert("question", "qid", "cq1", "qtitle", "其他", "qflag", 2, "qlx", 1, "qctime", "2026-05-01 00:00:00");
        insert("question_issue", "iid", "ci", "iqid", "cq", "ipxbh", 1, "fraction", 10);
        insert("question_wor", "wid", "cw1", "wiid", "ci", "wpxbh", 1, "wtxt", "蛋糕A", "price", 100, "correct", 1);
        insert("question_wor", "wid", "cw2", "wiid", "ci", "wpxbh", 2, "wtxt", "蛋糕B", "price", 80, "correct", 0);
        for (Object[] r : new Object[][]{{"p1", "cw1", 2}, {"p3", "cw2", 1}, {"p4", "cw1", 1}}) {
            insert("question_reply", "qid", "cq", "issueId", "ci", "userId", r[0], "rwid", r[1], "number", r[2]);
        }
        // A reply with no userId, so no person answered cs.
        insert("question_reply", "qid", "cs", "issueId", "ci", "rwid", "cw1");
        insert("question_reply", "qid", "cq1", "userId", "p2", "rwid", "x");
        insert("question_signer", "questionId", "cq", "userId", "p1", "signerUserName", "张三", "signerPhone", "139", "signerAddress", "一路");
        insert("activity_user_scope", "groupId", 7, "userId", "p1");
        insert("activity_user_scope", "groupId", 7, "userId", "p3");
    }

    private static boolean tableExists() {
        try (Connection conn = DriverManager.getConnection(SERVER + "question_test", "root", "")) {
            // activity_user_scope marks that schema.sql has run; a missing database or any other
            // error counts as not yet.
            return conn.getMetaData().getTables("question_test", null, "activity_user_scope", null).next();
        } catch (Exception e) {
            return false;
        }
    }

    /** Inserts a row of column, value pairs. */
    protected static void insert(String table, Object... kv) {
        // kv alternates names and values, so its length must be even and each even position must
        // hold a String; the first pair starts the chain.
        Chain chain = Chain.make((String) kv[0], kv[1]);
        for (int i = 2; i < kv.length; i += 2) {
            chain.add((String) kv[i], kv[i + 1]);
        }
        dao.insert(table, chain);
    }

    /** POSTs the form kv to path (under /platform/question/) as account user (null: anonymous). */
    protected static HttpResponse<byte[]> call(String user, String path, Object... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // Only the values are URL-encoded, so names must be plain form-safe text; a null value
            // is sent as the text null.
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/platform/question/" + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        if (user != null) {
            // Every seeded account shares the same password, so only the login name varies here.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    protected static String text(String path, Object... kv) throws Exception {
        return new String(call("admin", path, kv).body(), StandardCharsets.UTF_8);
    }

    /** The JSON answer of path as admin. */
    protected static Object json(String path, Object... kv) throws Exception {
        return Json.fromJson(text(path, kv));
    }

    /** The value at a Mapl path such as "data.list[0].username". */
    protected static Object at(Object json, String path) {
        return Mapl.cell(json, path);
    }

    /** The rows of a sheet of a workbook, each cell as shown. */
    protected static List<List<String>> rows(byte[] workbook, int sheet) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(workbook))) {
            Sheet s = wb.getSheetAt(sheet);
            // POI iterates only rows and cells that exist, so blank cells are skipped and a row's
            // list can be shorter than the header.
            for (Row row : s) {
                List<String> cells = new ArrayList<>();
                // DataFormatter renders each cell as it is displayed, so the number 101 becomes
                // the text 101.
                row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }
}
