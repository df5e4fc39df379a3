-- Audit tables: audit events of work items and the audit log.
CREATE TABLE ${db_table_prefix}audit_core (
    audit_id INT NOT NULL PRIMARY KEY,
    work_item_id INT,
    audit_type VARCHAR(64) NOT NULL,
    create_time DATETIME NOT NULL,
    created_by VARCHAR(64),
    user_group_id VARCHAR(64),
    user_group_name VARCHAR(255),
    xmlstring LONGTEXT,
    INDEX audit_core_work_item (work_item_id, audit_type),
    INDEX audit_core_time (create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}audit_misc (
    audit_id INT NOT NULL PRIMARY KEY,
    action_code VARCHAR(64),
    actor_link_value VARCHAR(255),
    actor_link_type VARCHAR(64),
    actor_link_short_name VARCHAR(255),
    success_flag SMALLINT NOT NULL DEFAULT 1,
    target_link_value VARCHAR(255),
    target_link_type VARCHAR(64),
    target_link_short_name VARCHAR(255),
    target2_link_value VARCHAR(255),
    target2_link_type VARCHAR(64),
    target2_link_short_name VARCHAR(255),
    description VARCHAR(2000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}audit_status (
    audit_id INT NOT NULL PRIMARY KEY,
    old_status INT,
    status INT,
    last_page_id VARCHAR(128)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}audit_rule (
    audit_rule_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    audit_id INT NOT NULL,
    rule_name VARCHAR(255),
    severity VARCHAR(32),
    page_id VARCHAR(128),
    message VARCHAR(2000),
    message_class VARCHAR(255),
    INDEX audit_rule_audit (audit_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}audit_workitem (
    audit_id INT NOT NULL PRIMARY KEY,
    page_id VARCHAR(128),
    description VARCHAR(2000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}auditlog (
    auditlog_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    audit_realm VARCHAR(64) NOT NULL,
    actor_link_value VARCHAR(255),
    actor_link_type VARCHAR(64),
    actor_link_short_name VARCHAR(255),
    action_code VARCHAR(64),
    success_flag SMALLINT NOT NULL DEFAULT 1,
    target_link_value VARCHAR(255),
    target_link_type VARCHAR(64),
    target_link_short_name VARCHAR(255),
    target2_link_value VARCHAR(255),
    target2_link_type VARCHAR(64),
    target2_link_short_name VARCHAR(255),
    user_group_id VARCHAR(64),
    user_group_name VARCHAR(255),
    description VARCHAR(2000),
    create_time DATETIME NOT NULL,
    INDEX auditlog_time (create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
