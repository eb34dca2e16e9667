/*
 * A union with an id assigned by the caller, since nothing generates it, and its display name; the
 * tests use un1 and un2.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 分工会
 */
@Data
@Table("sys_union")
public class Sys_union implements Serializable {

    @Name
    private String id;

    @Column
    private String unionname;
}
