package io.v.nutz.base.page;

/**
 * 分页结果
 */
public class Pagination extends cn.wizzer.framework.page.Pagination {
}
