-- Security tables: users, groups and roles with their members, permissions of roles.
CREATE TABLE ${db_table_prefix}security_user (
    user_id INT NOT NULL PRIMARY KEY,
    login_id VARCHAR(64) NOT NULL UNIQUE,
    password_hash VARCHAR(512),
    first_name VARCHAR(128),
    middle_name VARCHAR(128),
    last_name VARCHAR(128),
    email_address VARCHAR(255),
    password_expiration DATETIME,
    primary_group_id INT,
    enabled SMALLINT NOT NULL DEFAULT 1,
    update_time DATETIME,
    updated_by VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}security_group (
    group_id INT NOT NULL PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    group_type VARCHAR(32) NOT NULL,
    UNIQUE KEY security_group_name (name, group_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}security_group_member (
    group_id INT NOT NULL,
    member_id INT NOT NULL,
    member_type VARCHAR(16) NOT NULL,
    PRIMARY KEY (group_id, member_id, member_type),
    INDEX security_member (member_id, member_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}security_permission (
    permission_id INT NOT NULL PRIMARY KEY,
    name VARCHAR(128) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}security_role_permission (
    group_id INT NOT NULL,
    permission_id INT NOT NULL,
    PRIMARY KEY (group_id, permission_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE VIEW ${db_table_prefix}subject AS
    SELECT user_id AS subject_id, login_id, first_name, last_name FROM ${db_table_prefix}security_user;

-- The permissions that security.action_to_permission_map names (work item actions), and those that the
-- sample product and the pages check (access<LOB>: new work items of a line of business); roles get them
-- through security_role_permission.
INSERT INTO ${db_table_prefix}security_permission (permission_id, name) VALUES
    (1, 'canOpen'), (2, 'canCopy'), (3, 'accessCanDelete'), (4, 'canClaim'), (5, 'canAssign'),
    (6, 'canApprove'), (7, 'canViewWorkItems'), (8, 'canMoveWorkItems'), (9, 'canMergeAccount'),
    (10, 'accessSAMPLE'), (11, 'canViewAccounts'), (12, 'canAccessTimeline'), (13, 'canAccessActivityTracker'),
    (14, 'canDeleteWorkItemAssistantAttachedFile');

-- The debug screen (/DebugProvider: a work item's stored XML and its validation).
INSERT INTO ${db_table_prefix}security_permission (permission_id, name)
    SELECT COALESCE(MAX(permission_id), 0) + 1, 'canExecuteDebugProvider' FROM ${db_table_prefix}security_permission;
