-- Core tables: work items and their data, locks, ids, attachments, defaults, lists, reports.
CREATE TABLE ${db_table_prefix}id_generator (
    key_name VARCHAR(64) NOT NULL PRIMARY KEY,
    last_id INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}locale (
    locale_id INT NOT NULL PRIMARY KEY,
    locale_cd VARCHAR(16) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO ${db_table_prefix}locale (locale_id, locale_cd) VALUES (1, 'en_US');

CREATE TABLE ${db_table_prefix}code_list (
    code_list_id INT NOT NULL,
    locale_id INT NOT NULL,
    value VARCHAR(255) NOT NULL,
    title VARCHAR(255),
    PRIMARY KEY (code_list_id, locale_id, value)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Code list 100: the transaction types a transaction definition may name (TransactionTypeProvider).
INSERT INTO ${db_table_prefix}code_list (code_list_id, locale_id, value, title) VALUES
    (100, 1, 'NEW_BUSINESS', 'New Business'), (100, 1, 'QUICK_QUOTE', 'Quick Quote'),
    (100, 1, 'ENDORSEMENT', 'Endorsement'), (100, 1, 'RENEWAL', 'Renewal'),
    (100, 1, 'REISSUE', 'Reissue'), (100, 1, 'ACCOUNT', 'Account'),
    (100, 1, 'CLAIM', 'Claim');

CREATE TABLE ${db_table_prefix}work_item (
    work_item_id INT NOT NULL PRIMARY KEY,
    user_group_id VARCHAR(64),
    creator_id VARCHAR(64),
    owner_id VARCHAR(64),
    owner_group_id VARCHAR(64),
    status INT NOT NULL,
    policy_number VARCHAR(64),
    lob VARCHAR(32),
    effective_date DATE,
    expiration_date DATE,
    creation_time DATETIME,
    entity_name VARCHAR(255),
    premium DECIMAL(15,2),
    transaction_id VARCHAR(128),
    upload_flag SMALLINT NOT NULL DEFAULT 0,
    last_update_by VARCHAR(64),
    last_update_time DATETIME,
    commit_flag SMALLINT NOT NULL DEFAULT 0,
    transaction_type VARCHAR(64),
    complete_percent INT NOT NULL DEFAULT 0,
    INDEX work_item_owner (owner_id),
    INDEX work_item_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}xmlstore (
    work_item_id INT NOT NULL PRIMARY KEY,
    xmlstring LONGTEXT,
    original_xmlstring LONGTEXT,
    last_update_by VARCHAR(64),
    last_update DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}preconditions (
    work_item_id INT NOT NULL PRIMARY KEY,
    xmlstring LONGTEXT,
    original_xmlstring LONGTEXT,
    last_update_by VARCHAR(64),
    last_update DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}auto_save_store (
    work_item_id INT NOT NULL,
    transaction_id VARCHAR(128) NOT NULL,
    page_id VARCHAR(128),
    screen_data LONGTEXT,
    auto_saved INT,
    last_update_by VARCHAR(64),
    last_update DATETIME,
    url VARCHAR(2048),
    PRIMARY KEY (work_item_id, transaction_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}menuInformation (
    work_item_id INT NOT NULL,
    transactionName VARCHAR(128) NOT NULL,
    menu LONGTEXT,
    last_update_by VARCHAR(64),
    last_update DATETIME,
    PRIMARY KEY (work_item_id, transactionName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}record_lock (
    lock_key VARCHAR(255) NOT NULL,
    owner_id VARCHAR(255) NOT NULL,
    user_id VARCHAR(64),
    user_name VARCHAR(255),
    locked SMALLINT NOT NULL,
    lock_time DATETIME(3) NOT NULL,
    PRIMARY KEY (lock_key, owner_id),
    INDEX record_lock_owner (owner_id),
    INDEX record_lock_time (lock_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}fileAttachment (
    file_id INT NOT NULL PRIMARY KEY,
    work_item_id INT NOT NULL,
    fileName VARCHAR(255),
    documentType VARCHAR(64),
    contentType VARCHAR(128),
    fileImage LONGBLOB,
    last_update_by VARCHAR(64),
    last_update DATETIME,
    INDEX file_attachment_work_item (work_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}work_item_assistant_file_att (
    wi_assistant_id INT NOT NULL PRIMARY KEY,
    work_item_id INT NOT NULL,
    page_id VARCHAR(128),
    file_name VARCHAR(255),
    content_type VARCHAR(128),
    file_image LONGBLOB,
    file_type VARCHAR(64),
    section_id VARCHAR(128),
    file_size INT,
    entered_by VARCHAR(64),
    entered_by_name VARCHAR(255),
    creation_time DATETIME,
    INDEX wi_assistant_file_work_item (work_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}work_item_assistant_comments (
    wi_assistant_id INT NOT NULL PRIMARY KEY,
    work_item_id INT NOT NULL,
    page_id VARCHAR(128),
    comment_text LONGTEXT,
    section_id VARCHAR(128),
    entered_by VARCHAR(64),
    entered_by_name VARCHAR(255),
    creation_time DATETIME,
    INDEX wi_assistant_comment_work_item (work_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}snippet (
    work_item_id INT NOT NULL PRIMARY KEY,
    snippet_xml LONGTEXT,
    last_update DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}snippet_image (
    work_item_id INT NOT NULL,
    file_name VARCHAR(255) NOT NULL,
    page_number INT NOT NULL,
    page_image LONGBLOB,
    PRIMARY KEY (work_item_id, file_name, page_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}turnstile_files (
    file_uid VARCHAR(64) NOT NULL PRIMARY KEY,
    file_name VARCHAR(255),
    content_type VARCHAR(128),
    file_image LONGBLOB,
    file_size INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}upload (
    guid VARCHAR(64) NOT NULL PRIMARY KEY,
    work_item_id INT NOT NULL,
    upload_time DATETIME,
    ams_org VARCHAR(128),
    ams_name VARCHAR(128),
    ams_version VARCHAR(64),
    INDEX upload_work_item (work_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}account (
    account_id INT NOT NULL PRIMARY KEY,
    user_group_id VARCHAR(64),
    creator_id VARCHAR(64),
    owner_id VARCHAR(64),
    owner_group_id VARCHAR(64),
    status INT NOT NULL,
    broad_LOB VARCHAR(32),
    creation_time DATETIME,
    entity_name VARCHAR(255),
    other_name VARCHAR(255),
    phone_number VARCHAR(64),
    address VARCHAR(255),
    city VARCHAR(128),
    state_prov_cd VARCHAR(16),
    postal_code VARCHAR(32),
    transaction_id VARCHAR(128),
    last_update_by VARCHAR(64),
    last_update_time DATETIME,
    commit_flag SMALLINT NOT NULL DEFAULT 0,
    account_number VARCHAR(64),
    account_type VARCHAR(32),
    account_pas_id VARCHAR(64),
    tax_id VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}account_member (
    account_id INT NOT NULL,
    work_item_id INT NOT NULL,
    PRIMARY KEY (account_id, work_item_id),
    INDEX account_member_work_item (work_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}external_relation (
    internal_id INT NOT NULL,
    relation_type CHAR(1) NOT NULL,
    external_system VARCHAR(64) NOT NULL,
    external_id VARCHAR(128),
    PRIMARY KEY (internal_id, relation_type, external_system)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}default_templates (
    default_id INT NOT NULL PRIMARY KEY,
    default_name VARCHAR(255),
    owner_type INT,
    owner_id VARCHAR(64),
    lob VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}work_list_saved_filters (
    user_name VARCHAR(64) NOT NULL,
    filter_name VARCHAR(255) NOT NULL,
    filter_xml LONGTEXT,
    work_list_id INT NOT NULL,
    locale_id INT,
    PRIMARY KEY (user_name, filter_name, work_list_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}work_list_saved_search (
    saved_search_id INT NOT NULL PRIMARY KEY,
    user_name VARCHAR(64) NOT NULL,
    work_item_type INT NOT NULL,
    view_name VARCHAR(128) NOT NULL,
    search_name VARCHAR(255),
    view_xml LONGTEXT,
    INDEX work_list_saved_search_user (user_name, work_item_type, view_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}work_list_search_detail (
    work_list_id VARCHAR(128) NOT NULL,
    value VARCHAR(255) NOT NULL,
    PRIMARY KEY (work_list_id, value)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}tvr_tracker (
    tvr_tracker_id INT NOT NULL,
    locale_id INT NOT NULL,
    last_time_run DATETIME,
    page_last_updated VARCHAR(128),
    num_issues INT,
    last_impactful_change_on DATETIME,
    page_tvr_run_on VARCHAR(128),
    PRIMARY KEY (tvr_tracker_id, locale_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}tvr_results (
    tvr_results_id INT NOT NULL,
    locale_id INT NOT NULL,
    validation_text VARCHAR(2000),
    entity_compound_key VARCHAR(512),
    validation_category INT,
    field_roster_index VARCHAR(512),
    field_value VARCHAR(2000),
    entity_label VARCHAR(512),
    rule_id VARCHAR(255),
    page_id VARCHAR(128),
    INDEX tvr_results_key (tvr_results_id, locale_id, page_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}correction_set (
    correction_set_id INT NOT NULL PRIMARY KEY,
    work_item_id INT NOT NULL,
    last_update_by VARCHAR(64),
    defaults_template_name_used VARCHAR(255),
    last_update DATETIME,
    INDEX correction_set_work_item (work_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}correction_detail (
    correction_set_id INT NOT NULL,
    sequence_no INT NOT NULL,
    corrected_page_entity_key VARCHAR(512),
    previous_value VARCHAR(2000),
    adjusted_value VARCHAR(2000),
    roster_path VARCHAR(512),
    field_label VARCHAR(512),
    related_validation_err_msg VARCHAR(2000),
    data_adjustor_class_name VARCHAR(255),
    validation_category INT,
    correction_element_xml LONGTEXT,
    corrective_action_applied_flag INT,
    correction_message VARCHAR(2000),
    encrypted SMALLINT NOT NULL DEFAULT 0,
    secured_from_display SMALLINT NOT NULL DEFAULT 0,
    PRIMARY KEY (correction_set_id, sequence_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}userprofileinfo (
    subject_id INT NOT NULL PRIMARY KEY,
    phonenumber VARCHAR(64),
    location VARCHAR(255),
    timezone VARCHAR(64),
    picture LONGBLOB
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}report_sql (
    sql_id INT NOT NULL PRIMARY KEY,
    report_sql LONGTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}chart (
    chart_id INT NOT NULL PRIMARY KEY,
    chart_type VARCHAR(32),
    swf VARCHAR(255),
    settings_file VARCHAR(255),
    chart_path VARCHAR(255),
    output_format VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}report (
    report_id INT NOT NULL PRIMARY KEY,
    sql_id INT,
    is_drill_down SMALLINT NOT NULL DEFAULT 0,
    default_chart_id INT,
    default_list_id INT,
    drill_down_report_id INT,
    report_name VARCHAR(255),
    report_description VARCHAR(1000),
    permission VARCHAR(128),
    rpt_engine_class_name VARCHAR(255),
    rpt_servlet VARCHAR(255),
    more_chart_settings LONGTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}report_params (
    report_id INT NOT NULL,
    param_num INT NOT NULL,
    param_name VARCHAR(128),
    param_type VARCHAR(64),
    default_value VARCHAR(255),
    is_drill_down SMALLINT NOT NULL DEFAULT 0,
    PRIMARY KEY (report_id, param_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ${db_table_prefix}report_results (
    report_id INT NOT NULL,
    result_num INT NOT NULL,
    result_type VARCHAR(64),
    is_series SMALLINT NOT NULL DEFAULT 0,
    is_gid SMALLINT NOT NULL DEFAULT 0,
    is_value SMALLINT NOT NULL DEFAULT 0,
    default_value VARCHAR(255),
    PRIMARY KEY (report_id, result_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The dashboard's report: work items by status, a pie chart (ChartingReportEngine, AMPieChart).
INSERT INTO ${db_table_prefix}report_sql (sql_id, report_sql) VALUES
    (1, 'SELECT status, COUNT(*) FROM ${db_table_prefix}work_item GROUP BY status');
INSERT INTO ${db_table_prefix}chart (chart_id, chart_type, settings_file, output_format) VALUES (1, 'pie', 'pie.xml', 'json');
INSERT INTO ${db_table_prefix}report (report_id, sql_id, default_chart_id, report_name, report_description, more_chart_settings) VALUES
    (1, 1, 1, 'Work items by status', 'The number of work items in each status', '<settings><titles><text>Work items by status</text></titles></settings>');
INSERT INTO ${db_table_prefix}report_results (report_id, result_num, result_type, is_gid, is_value) VALUES
    (1, 1, 'status', 1, 0), (1, 2, 'numeric', 0, 1);

CREATE TABLE exampleStateLookUpTable (
    value VARCHAR(16) NOT NULL PRIMARY KEY,
    displayText VARCHAR(128),
    enabled VARCHAR(5) NOT NULL DEFAULT 'true'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
