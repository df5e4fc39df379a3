-- Drops the security tables.
DROP VIEW IF EXISTS ${db_table_prefix}subject;
DROP TABLE IF EXISTS ${db_table_prefix}security_role_permission;
DROP TABLE IF EXISTS ${db_table_prefix}security_permission;
DROP TABLE IF EXISTS ${db_table_prefix}security_group_member;
DROP TABLE IF EXISTS ${db_table_prefix}security_group;
DROP TABLE IF EXISTS ${db_table_prefix}security_user;
