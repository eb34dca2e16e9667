/*
 * Stand-in for the platform's sign-in service: a Shiro realm that signs in rows of sys_user by HTTP
 * Basic (application.properties puts /platform/** behind authcBasic). It reads the stand-in's own
 * columns of sys_user: password (plain text), roles and permissions (comma lists). The principal is
 * the row, without its password.
 */
package io.v.nutz.sys.shiro;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

import java.util.Arrays;

@IocBean(name = "basicAuthRealm")
public class BasicAuthRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        String loginName = ((UsernamePasswordToken) token).getUsername();
        Record row = dao.fetch("sys_user", Cnd.where("loginName", "=", loginName));
        if (row == null) {
            throw new UnknownAccountException(loginName);
        }
        NutMap user = NutMap.NEW();
        user.putAll(row);
        String password = (String) user.remove("password");
        return new SimpleAuthenticationInfo(user, password, getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        NutMap user = (NutMap) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addRoles(Arrays.asList(Strings.splitIgnoreBlank(user.getString("roles", ""))));
        info.addStringPermissions(Arrays.asList(Strings.splitIgnoreBlank(user.getString("permissions", ""))));
        return info;
    }
}
