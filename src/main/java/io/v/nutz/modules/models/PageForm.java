/*
 * Paging input; unset fields mean page 1 with 10 rows.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 分页查询的表单: 页码, 每页条数, 关键字
 */
@Data
public class PageForm {

    private Integer pageNumber = 1;

    private Integer pageSize = 10;

    private String searchKeyword;
}
