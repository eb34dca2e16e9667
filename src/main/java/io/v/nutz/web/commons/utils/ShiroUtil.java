/*
 * Reads the current Shiro subject. Its principal, which must be a Map, supplies user properties
 * such as id, and roles are checked one by one.
 */
package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Strings;

import java.util.Map;

public class ShiroUtil {

    /**
     * 当前登录用户的属性
     */
    public static Object getPrincipalProperty(String name) {
        Map<?, ?> user = (Map<?, ?>) SecurityUtils.getSubject().getPrincipal();
        // When there is no principal, every property is null.
        return user == null ? null : user.get(name);
    }

    /**
     * 当前登录用户的ID
     */
    public static String getUserId() {
        Object id = getPrincipalProperty("id");
        return id == null ? null : id.toString();
    }

    /**
     * 是否拥有其中任一角色, 角色以逗号分隔, 如 "sysadmin, H10"
     */
    public static boolean hasAnyRoles(String roles) {
        Subject subject = SecurityUtils.getSubject();
        // Blank entries are dropped and each role is trimmed, so "sysadmin, H10" checks two roles
        // and an empty string returns false.
        for (String role : Strings.splitIgnoreBlank(roles)) {
            if (subject.hasRole(role)) {
                return true;
            }
        }
        return false;
    }
}
