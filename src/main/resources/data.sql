-- Seed rows, loaded with their tables (see schema.sql).
INSERT INTO HelpdeskDetails (HELPDESKID, NAME, STATUS, OWNERID) VALUES (1, 'IT Helpdesk', 'ACTIVE', 3), (2, 'Facilities', 'ACTIVE', 3);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (3, 'Administrator'), (4, 'Guest');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 3, 'administrator'), (2, 4, 'guest');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1), (2, 2);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'SDOrgAdmin'), (3, 'ViewReports'), (4, 'CreateReports'), (5, 'ModifyReports'), (6, 'DeleteReports'),
	(7, 'CreateRequester'), (8, 'DeleteRequester'), (9, 'DeleteTechnician'), (10, 'CreateDept'), (11, 'DeleteDept'), (12, 'ViewRequester');
INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) VALUES (1, 3), (1, 4), (1, 5), (1, 6), (1, 7), (1, 8), (1, 9), (1, 10), (1, 11);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 2);
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (1, 1, 1), (1, 3, 2);
INSERT INTO HelpdeskAllowedRoles (HELPDESKID, ROLE_ID) VALUES (1, 7);
INSERT INTO SDUser (USERID, FIRSTNAME) VALUES (3, 'Administrator'), (4, 'Guest');
INSERT INTO PortalUsers (ID, USERID, HELPDESKID) VALUES (1, 3, 1), (2, 4, 1), (3, 3, 2);
INSERT INTO PortalTechnicians (ID) VALUES (1), (3);
INSERT INTO AaaGenderHonorific (GH_ID, NAME) VALUES (1, 'Mr'), (2, 'Ms');
INSERT INTO TimeZoneDefinition (TIMEZONEID, TIMEZONE, RAWOFFSET, DISPLAYNAME) VALUES (1, 'UTC', 0, '(GMT) Coordinated Universal Time'), (2, 'Europe/London', 0, '(GMT) London'),
	(3, 'Europe/Paris', 3600000, '(GMT+01:00) Paris'), (4, 'Asia/Kolkata', 19800000, '(GMT+05:30) Kolkata'), (5, 'America/New_York', -18000000, '(GMT-05:00) New York');
INSERT INTO DefaultDateFormat (DATE_FORMAT) VALUES ('MMM d, yyyy'), ('dd/MM/yyyy'), ('MM/dd/yyyy'), ('yyyy-MM-dd');
INSERT INTO DefaultTimeFormat (TIME_FORMAT) VALUES ('hh:mm a'), ('HH:mm');
INSERT INTO SDLanguage (LOCALE, DISPLAYNAME, ISSELECTED) VALUES ('en_US', 'English', TRUE), ('fr_FR', 'Français', TRUE), ('de_DE', 'Deutsch', TRUE), ('ja_JP', '日本語', FALSE);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LANGUAGE', 'IS_OVERWRITE', 'false'), ('TIMEZONE', 'IS_PERSONALIZE_OVERWRITE', 'false'),
	('DATE_FORMAT', 'IS_OVERWRITE', 'false'), ('TIME_FORMAT', 'IS_OVERWRITE', 'false'), ('System', 'LANGUAGE', 'en_US'),
	('Server_Properties', 'Server_Timezone', 'UTC'), ('DATE_TIME_FORMAT', 'DATE_FORMAT', 'MMM d, yyyy'), ('DATE_TIME_FORMAT', 'TIME_FORMAT', 'hh:mm a');
INSERT INTO AaaUserProfile (USER_ID, GH_ID, LANGUAGE_CODE, COUNTRY_CODE) VALUES (4, 2, 'fr', 'FR');
INSERT INTO SDUserProfile (USERID, TIMEZONEID, TIME_FORMAT, DATE_FORMAT, SIGNATURE, KBSHORTCUTS) VALUES (4, 4, 'HH:mm', 'dd/MM/yyyy', '<p>Regards, Guest</p>', TRUE);
-- Reports home, report folders and report settings
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (1, 'administrator@helpdesk.example'), (2, 'guest@helpdesk.example');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (3, 1), (4, 2);
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_ID) VALUES (1, 'sdp.header.requests', NULL), (2, 'sdp.reports.tasks', 1);
INSERT INTO CustomReport_Folder (FOLDER_ID, FOLDER_NAME, FOLDER_DESC, OWNERID) VALUES (1, 'sdp.folder.allrequests', 'Requests of every status', -1),
	(2, 'Admin reports', 'Reports of the administrator', 3), (3, 'Guest reports', NULL, 4), (4, 'Old reports', 'No longer used', 3);
INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, DESCRIPTION, FOLDER_ID, OWNERID, IS_PUBLIC, REPORTTYPE_ID, MODULE_ID) VALUES
	(1, 'All open requests', 'Open requests by status', 1, -1, TRUE, 1, 1), (2, 'My requests', NULL, 2, 3, FALSE, 1, 1),
	(3, 'Requests by SQL', 'A SQL query report', 2, 3, TRUE, 2, 1), (4, 'Guest requests', NULL, 3, 4, FALSE, 1, 1),
	(5, 'Old summary', NULL, 4, 3, FALSE, 1, 1), (6, 'Closed requests', NULL, 2, 3, FALSE, 1, 1), (7, 'Weekly summary', NULL, 3, 4, FALSE, 1, 1);
INSERT INTO ReportModuleConfiguration (ID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (1, 'TimeSpent_Format', 'Format_Type', 'HH:MM:SS');
INSERT INTO CustomReportSettings (SETTINGNAME, SETTINGVALUE) VALUES ('SMALL_TEXT', '15'), ('LARGE_TEXT', '40'), ('NUMBER', '10'), ('DATE', '20'), ('TIME', '10'),
	('CELLWIDTH', '100'), ('CELLHEIGHT', '20'), ('DATEFORMAT', 'MMM d, yyyy'), ('COLUMNALIASLENGTH', '30'), ('REMOVETITLE', 'false'), ('DISABLELINK', 'true');
INSERT INTO Schedule (SCHEDULE_ID) VALUES (1), (2), (3);
INSERT INTO Task_Input (INSTANCE_ID, SCHEDULE_ID) VALUES (1, 1), (2, 2), (3, 3);
INSERT INTO ReportScheduleTask (TASKID, INSTANCE_ID) VALUES (1, 1), (2, 2), (3, 3);
INSERT INTO ReportScheduleMapping (TASKID, REPORTID) VALUES (1, 5), (2, 5), (2, 2), (3, 6);
INSERT INTO UserPersonalization (USERID, NAME, SUBNAME, PERSONALIZATIONVALUE) VALUES (4, 'report_reorder', 'reorder_json',
	'{"0": {"folderID": 3, "reports": {"0": 4}}, "1": {"folderID": 2, "reports": {"0": 6, "1": 3, "2": 2}}, "2": {"folderID": 1, "reports": {"0": 1}}, "3": {"folderID": 4, "reports": {"0": 5}}}');
