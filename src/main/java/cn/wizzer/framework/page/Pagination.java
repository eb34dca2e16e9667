/*
 * One page of a query: the requested page number and size, the count of all matching rows, and the
 * rows of this page.
 */
package cn.wizzer.framework.page;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 分页结果: 页码, 每页条数, 总条数, 以及本页的行
 */
@Data
public class Pagination implements Serializable {

    private int pageNo;

    private int pageSize;

    private long totalCount;

    private List<?> list;
}
