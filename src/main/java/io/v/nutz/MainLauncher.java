/*
 * Starts the NutzBoot application. Once the container creates this bean, it runs init, which
 * executes the statements of db/schema.sql one by one.
 */
package io.v.nutz;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;

/**
 * 启动类: 启动后建好 db/schema.sql 中的表
 */
@IocBean(create = "init")
public class MainLauncher {

    @Inject
    private Dao dao;

    public void init() {
        // Splitting on every semicolon requires the script to use it only to end statements; blank
        // pieces, such as the text after the last one, are skipped.
        for (String statement : Files.read("db/schema.sql").split(";")) {
            if (Strings.isNotBlank(statement)) {
                dao.execute(Sqls.create(statement));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).setPrintProcDoc(false).run();
    }
}
