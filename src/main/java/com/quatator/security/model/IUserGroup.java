package com.quatator.security.model;

/**
 * A group of users that owns work items and other data; members see the data of their groups.
 */
public interface IUserGroup extends IGroup {
}
