-- Drops the audit tables.
DROP TABLE IF EXISTS ${db_table_prefix}auditlog;
DROP TABLE IF EXISTS ${db_table_prefix}audit_workitem;
DROP TABLE IF EXISTS ${db_table_prefix}audit_rule;
DROP TABLE IF EXISTS ${db_table_prefix}audit_status;
DROP TABLE IF EXISTS ${db_table_prefix}audit_misc;
DROP TABLE IF EXISTS ${db_table_prefix}audit_core;
