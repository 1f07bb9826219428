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
-- Request guards and two-factor re-authentication
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'REMOVE_EXIF_METADATA', 'false'), ('SECURITY_SETTINGS', 'DISABLE_THROTTLES', 'false'),
	('FileAttachment', 'Upload_Throttle_Limit', '15'), ('FileAttachment', 'Allowed_Extensions', 'jpg,jpeg,png,gif,pdf,txt,docx,xlsx,zip'), ('FileAttachment', 'Max_Size_In_KB', '10240');
INSERT INTO IDSFwEndpointAccessRule (ACCESS_RULE_ID, DISPLAY_NAME, ACCESS_TYPE_FLAG, IS_MFA_TRUST_ALLOWED, MFA_TRUST_PERIOD, MFA_TRUST_PERIOD_UNIT) VALUES (1, 'OPERATION_TFA', 1, FALSE, 1, 4);
INSERT INTO IDSFwEndpointAccessRuleVsResources (ACCESS_RULE_ID, ACTION_NAME, IS_PROTECTED) VALUES (1, 'Security_Settings', FALSE), (1, 'Password_Policy', FALSE),
	(1, 'saveTwoFactorModeConfig', TRUE), (1, 'saveAdminConfigTFA', TRUE), (1, 'deleteEnrolledUsers', TRUE);
