/*
 * Cnd subtype; create() returns a new, empty condition of this type.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

/**
 * 查询条件
 */
public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }
}
