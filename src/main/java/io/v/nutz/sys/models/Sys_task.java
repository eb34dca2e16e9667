/*
 * A stored scheduled-job definition whose fields match the arguments of TaskPlatformService.add: a
 * name, the job class, a cron expression, a note, JSON data, and a disabled flag.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 定时任务
 */
@Data
@Table("sys_task")
public class Sys_task implements Serializable {

    /**
     * Generated as a UU32 id at insert when left null.
     */
    @Name
    @PrevInsert(uu32 = true, nullEffective = true)
    private String id;

    @Column
    private String name;

    @Column
    private String jobClass;

    @Column
    private String note;

    @Column
    private String cron;

    /** 任务参数(JSON) */
    @Column
    private String data;

    @Column
    private Boolean disabled;
}
