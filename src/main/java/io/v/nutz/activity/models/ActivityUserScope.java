/*
 * Membership row of an activity scope: each row puts one userId in the group groupId, and a
 * questionnaire names its group through activityUserScopeId.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * 活动人员范围: groupId 一组的用户
 */
@Data
@Table("activity_user_scope")
public class ActivityUserScope implements Serializable {

    @Id
    private Long id;

    @Column
    private Integer groupId;

    @Column
    private String userId;
}
