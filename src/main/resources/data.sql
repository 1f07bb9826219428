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
-- Admin list queries: technicians, requesters, users, roles, products, vendors, sites (AdminSelectQueryUtil)
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'Partner portal');
INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) VALUES (13, 'SDChangeManager', NULL), (14, 'AERemoteControl', NULL), (15, 'PartnerAdmin', 1);
INSERT INTO AaaRoleToCategory (ROLE_ID, CATEGORY_ID) VALUES (12, 1);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5, 'Former Clerk');
INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (5, 'Former', 'INACTIVE');
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (4, 5, 1, 'RESIGNED');
UPDATE SDUser SET LASTNAME = 'Admin', EMPLOYEEID = 'E-1', JOBTITLE = 'Head of IT' WHERE USERID = 3;
UPDATE SDUser SET LASTNAME = 'User', EMPLOYEEID = 'E-2', JOBTITLE = 'Accountant', REPORTINGTO = 3 WHERE USERID = 4;
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID, LANDLINE, MOBILE, WEB_URL) VALUES (1, 'admin@example.com', '555-0100', '555-0101', NULL),
	(2, 'guest@example.com', '555-0200', NULL, NULL), (3, 'sales@acme.example', '555-0300', NULL, 'http://acme.example');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (3, 1), (4, 2);
INSERT INTO RegionDefinition (REGIONID, REGIONNAME, REGIONDESC) VALUES (1, 'Europe', 'European sites');
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (10, 'Head Office'), (11, 'Branch Office'), (20, 'Acme Supplies'), (21, 'Globex');
INSERT INTO SDOrgContactInfo (ORG_ID, CONTACTINFO_ID) VALUES (20, 3);
INSERT INTO SiteDefinition (SITEID, REGIONID) VALUES (10, 1), (11, NULL);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, DEPTHEADID, SITEID, ISDELETED) VALUES (1, 'IT', 3, 10, FALSE), (2, 'Finance', NULL, 11, FALSE), (3, 'Archive', NULL, 10, TRUE);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (3, 1), (4, 2);
INSERT INTO ResourceOwner (RESOURCEOWNERID, DEPTID) VALUES (1, 1);
INSERT INTO Currency (CURRENCYID, CURRENCYNAME, CURRENCYCODE) VALUES (1, 'Euro', 'EUR');
INSERT INTO VendorDefinition (VENDORID, CURRENCYID, CONTACTPERSON) VALUES (20, 1, 'Jane Roe'), (21, 1, 'John Doe');
INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (1, 'Asset');
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (1, 'Workstation');
INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, DESCRIPTION, ISVISIBLE, RESOURCECATEGORYID, RESOURCETYPEID) VALUES (1, 'Laptop', 'Portable computers', TRUE, 1, 1),
	(2, 'Scanner', 'No longer bought', FALSE, 1, 1);
INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID, MANUFACTURERNAME) VALUES (1, 'Notebook 14', 1, 'Contoso'), (2, 'Notebook 16', 1, 'Contoso');
INSERT INTO ComponentVendor (COMPONENTVENDORID, COMPONENTID, VENDORID, COMPONENTPRICE, WARRANTYPERIODYRS, WARRANTYPERIODMTHS, COMMENTS) VALUES (1, 1, 20, 999.0, 1, 0, 'Next-day delivery'),
	(2, 1, 21, 949.5, 2, 6, NULL), (3, 2, 20, 1299.0, 3, 0, NULL);
INSERT INTO ResourceGroup (GROUPID, GROUPNAME, GROUPDESCRIPTION) VALUES (1, 'Windows laptops', 'Laptops running Windows'), (2, 'Spare parts', 'Chosen by hand');
INSERT INTO DynamicGroup (GROUPID) VALUES (1);
INSERT INTO SoftwareManufacturer (SWMANUFACTURERID, NAME, SUPPORTDEFLICENSETYPES) VALUES (1, 'Contoso', TRUE), (2, 'Fabrikam', FALSE);
INSERT INTO SoftwareComplianceTracking (TRACKBYID, TRACKBY) VALUES (1, 'Installations');
INSERT INTO SoftwareInstallationTypes (INSTALLATIONTYPEID, DISPLAYNAME) VALUES (1, 'Per device');
INSERT INTO SoftwareLicenseTypes (LICENSETYPEID, SWMANUFACTURERID, TRACKBYID, INSTALLATIONTYPEID, CREATEDBY, DISPLAYNAME, ISPERPETUAL, ISFREELICENSE, ISNODELOCKED) VALUES
	(1, NULL, 1, 1, 3, 'Volume', TRUE, FALSE, FALSE), (2, 1, 1, 1, 3, 'Contoso Enterprise', TRUE, FALSE, TRUE), (3, 2, 1, 1, 3, 'Fabrikam Site', FALSE, FALSE, FALSE);
-- Users, sessions, roles cache and feature flags (MDHUsers rest, FeatureConfigurator)
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, '$DEPT_HEAD$');
INSERT INTO AaaAccSession (SESSION_ID, ACCOUNT_ID, STATUS, OPENTIME) VALUES (1, 2, 'ACTIVE', 1735689600000);
INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID) VALUES (1, 'node0seeded');
INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, UPDATEDTIME) VALUES (1, '127.0.0.1', 1735693200000);
INSERT INTO SDRoles (ROLE_ID) VALUES (1), (3), (12), (13), (14), (15);
-- Reports home, report folders and report settings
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
-- Request guards and two-factor re-authentication
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'REMOVE_EXIF_METADATA', 'false'), ('SECURITY_SETTINGS', 'DISABLE_THROTTLES', 'false'),
	('FileAttachment', 'Upload_Throttle_Limit', '15'), ('FileAttachment', 'Allowed_Extensions', 'jpg,jpeg,png,gif,pdf,txt,docx,xlsx,zip'), ('FileAttachment', 'Max_Size_In_KB', '10240');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('TwoFactor', 'TWO_FACTOR_ENABLED', 'false');
INSERT INTO IDSFwEndpointAccessRule (ACCESS_RULE_ID, DISPLAY_NAME, ACCESS_TYPE_FLAG, IS_MFA_TRUST_ALLOWED, MFA_TRUST_PERIOD, MFA_TRUST_PERIOD_UNIT) VALUES (1, 'OPERATION_TFA', 1, FALSE, 1, 4);
INSERT INTO IDSFwEndpointAccessRuleVsResources (ACCESS_RULE_ID, ACTION_NAME, IS_PROTECTED) VALUES (1, 'Security_Settings', FALSE), (1, 'Password_Policy', FALSE),
	(1, 'saveTwoFactorModeConfig', TRUE), (1, 'saveAdminConfigTFA', TRUE), (1, 'deleteEnrolledUsers', TRUE);
-- Support file and support mail, security-alert registration, approval summary by stage
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Product', 'PRODUCT_NAME', 'Help desk'), ('Product', 'BUILD_NUMBER', '10000');
INSERT INTO UpgradeHistory (UPGRADEID, "from", "to", PATCH_NAME, UPDATED_ON) VALUES (1, '9900', '10000', 'patch-9900-10000', 1700000000000);
INSERT INTO Country (COUNTRYID, NAME) VALUES (1, 'United Kingdom');
INSERT INTO State (STATEID, NAME) VALUES (1, 'England');
INSERT INTO ContactCollectionDetails (ID, ORGANIZATION, EMAIL_ID, PHONE_NUMBER, COUNTRYID, STATEID) VALUES (1, 'Example Ltd', 'it@example.com', '555-0400', 1, 1);
INSERT INTO ChangeStage (ID, NAME, STAGE_INDEX) VALUES (1, 'Submission', 1), (2, 'Planning', 2), (3, 'Approval', 3), (4, 'Implementation', 4), (5, 'Review', 5), (6, 'Close', 6);
INSERT INTO ChangeStatus (ID, NAME, STAGEID, STAGE_STATE) VALUES (1, 'Requested', 1, NULL), (2, 'Planning Completed', 2, 'completed'), (3, 'Rejected', 3, 'cancelled'),
	(4, 'In Review', 5, NULL), (5, 'Approved', 3, 'completed');
INSERT INTO ChangeDetails (ID, TITLE, STAGEID, STATUSID) VALUES (1, 'Upgrade the mail server', 5, 4), (2, 'Replace the core switch', 1, 1);
INSERT INTO ChangeStatusComments (ID, CHANGEID, STAGEID, STATUSID, COMMENTEDBY, COMMENTEDON, COMMENTS) VALUES (1, 1, 1, 1, 4, 1700000000000, 'Submitted'),
	(2, 1, 2, 2, 3, 1700000100000, 'Plan ready'), (3, 1, 3, 5, 3, 1700000200000, 'Approved'), (4, 1, 3, 3, 3, 1700000300000, 'Rejected on review'),
	(5, 1, 5, 4, 3, 1700000400000, 'Reviewing'), (6, 2, 1, 1, 4, 1700000500000, 'Submitted');
INSERT INTO ApprovalStatus (ID, NAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied');
INSERT INTO ApprovalLevel (ID, MODULE, MODULEID, NAME, STAGEID, STATUSID, DELETED) VALUES (1, 'change', 1, 'Plan review', 2, 2, FALSE), (2, 'change', 1, 'Board', 3, 3, FALSE),
	(3, 'change', 1, 'Finance', 3, 1, FALSE), (4, 'change', 1, 'Closure', 6, 1, FALSE), (5, 'change', 1, 'Review', 5, 2, TRUE), (6, 'change', 2, 'Triage', 1, 2, FALSE);
INSERT INTO ApprovalHistory (ID, APPROVAL_LEVEL_ID, OPERATION, ACTION_DATE) VALUES (1, 1, 'approve', 1700000150000), (2, 2, 'deny', 1700000250000),
	(3, 6, 'approve', 1700000550000), (4, 3, 'send', 1700000220000);
-- Report schedules (/ScheduleReport.do): once, daily, weekly, monthly; edit, delete, enable/disable
INSERT INTO ReportModuleConfiguration (ID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (2, 'Schedule_Multiple_Reports', 'Reports_Limit', '5');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, ISENABLED) VALUES (4, 'Report_EditDelete_Notification', TRUE);
-- Notification templates and notification mail (NotificationStringParser)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Server_Properties', 'SCHEME', 'http'), ('Server_Properties', 'WEB_URL', 'localhost:8080'),
	('EMailNotification', 'NotifyRequesterOnLogin', 'true'), ('EMailNotification', 'NotifyRequesterOnRejection', 'false'),
	('TASK_CLASS', 'PasswordResetNotificationTemplate', 'com.adventnet.servicedesk.notification.util.PasswordResetNotificationTask');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES (1, 'RequesterLogin_E-Mail', 'Your login to $ProductName',
	'Dear $RequesterName, your login name is $LoginName. Set your password at $PasswordResetLink and sign in at $ServerAliasURL'),
	(2, 'Contract_Notification', 'Contract $ContractName expires on $ActiveTill', 'The contract $ContractName with $VendorName is active till $ActiveTill.'),
	(3, 'RequesterAck', 'Request $RequestId received', 'Dear $RequesterName, your request $RequestId, $Title, was received: $RequestLink');
INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID, VARIABLENAME, DISPLAYNAME) VALUES (2, '$ContractName', 'Contract Name'), (2, '$ActiveTill', 'Active Till'),
	(3, '$ServerAliasURL', 'sdp.admin.notificationrules.customize.notify.template.serverurl'), (3, '$RequestId', 'Request ID'), (3, '$Title', 'Subject');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, ALIASNAME, FIELD_TYPE) VALUES ('WorkOrder_Fields', 'UDF_CHAR1', 'Steps to reproduce', 'Multi Line'),
	('Contract_Fields', 'UDF_CHAR1', 'Contract owner', 'Single Line');
INSERT INTO AaaPostalAddress (POSTALADDR_ID, STREET, CITY, POSTALCODE) VALUES (1, '1 Main Street', 'Springfield', '12345');
INSERT INTO SDOrgPostalAddr (ORG_ID, POSTALADDR_ID) VALUES (10, 1);
-- Report engine, SQL query reports and report output
INSERT INTO WorkOrder (WORKORDERID, TITLE, STATUS, CREATEDTIME, TIMESPENT) VALUES (1, 'Printer jam', 'Open', 1700000000000, 5400000),
	(2, 'Password reset', 'Closed', 1700086400000, 900000), (3, 'New laptop', 'Open', 1700172800000, NULL);
INSERT INTO CustomReport_SQLQuery (REPORTID, QUERYTEXT) VALUES (3, 'SELECT WORKORDERID AS "Id", TITLE AS "Title", STATUS AS "Status" FROM WorkOrder WHERE CREATEDTIME <= <to_today> ORDER BY WORKORDERID');
-- Designed tabular and matrix reports: build, filter, run, save, edit, duplicate
UPDATE WorkOrder SET SITEID = 10, REQUESTERID = 3 WHERE WORKORDERID = 1;
UPDATE WorkOrder SET SITEID = 11, REQUESTERID = 3 WHERE WORKORDERID = 2;
UPDATE WorkOrder SET SITEID = 11, REQUESTERID = 4 WHERE WORKORDERID = 3;
INSERT INTO WorkOrderStates (WORKORDERID, OWNERID) VALUES (1, 3), (2, 3), (3, NULL);
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (4, 10);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (1, 'Hardware', 10), (2, 'Network', 11);
INSERT INTO QueueTechnician (QUEUEID, TECHNICIANID) VALUES (2, 4);
INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID) VALUES (1, 1), (2, 2);
INSERT INTO RDTDefinition (TYPE_ID, TYPE_NAME) VALUES (1, 'java.lang.String'), (2, 'javax.lang.Text'), (3, 'java.lang.Long'), (4, 'java.lang.Integer'),
	(5, 'java.lang.Double'), (6, 'java.lang.Boolean'), (7, 'java.util.Date');
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, TABLE_NAME, TABLE_ALIAS, JOIN_ALIAS, JOIN_COLUMN, TABLE_COLUMN) VALUES (1, 1, 'WorkOrder', 'wo', NULL, NULL, NULL),
	(2, 1, 'SDOrganization', 'site', 'wo', 'SITEID', 'ORG_ID'), (3, 1, 'WorkOrder_Fields', 'wof', 'wo', 'WORKORDERID', 'WORKORDERID');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, COLUMN_NAME, DISPLAY_NAME, ORDERID, DATA_TYPE, PICKSTATUS) VALUES (1, 1, 'WORKORDERID', 'Request ID', 1, 3, FALSE),
	(2, 1, 'TITLE', 'Subject', 2, 1, FALSE), (3, 1, 'STATUS', 'Status', 3, 1, TRUE), (4, 1, 'CREATEDTIME', 'Created Time', 4, 7, FALSE),
	(5, 1, 'TIMESPENT', 'Time Spent', 5, 3, FALSE), (6, 2, 'NAME', 'Site', 6, 1, TRUE);
INSERT INTO ReportCriteriaType (CRITERIA_TYPEID, CRITERIA_TYPE) VALUES (1, 'String'), (2, 'Number'), (3, 'Boolean'), (4, 'Date');
INSERT INTO ReportCriteria (CRITERIA_ID, CRITERIA_TYPEID, CRITERIA_NAME) VALUES (1, 1, 'is'), (2, 1, 'is not'), (3, 1, 'contains'), (4, 1, 'not contains'),
	(5, 1, 'starts with'), (6, 1, 'ends with'), (7, 2, 'is'), (8, 2, 'is not'), (9, 2, 'greater than'), (10, 2, 'less than'), (11, 3, 'is'),
	(12, 4, 'is'), (13, 4, 'before'), (14, 4, 'after');
INSERT INTO CustomReport_DisplayCols (ID, REPORTID, COLUMN_NAME) VALUES (1, 1, 'wo.WORKORDERID'), (2, 1, 'wo.TITLE'), (3, 1, 'wo.STATUS');
INSERT INTO CustomReportFilterColumns (ID, REPORTID, COLUMN_NAME, CRITERIA_ID, CRITERIA_VALUE) VALUES (1, 1, 'wo.STATUS', 1, 'Open');
INSERT INTO CustomReport_DisplayCols (ID, REPORTID, COLUMN_NAME) VALUES (4, 2, 'wo.TITLE'), (5, 4, 'wo.TITLE'), (6, 5, 'wo.TITLE'), (7, 6, 'wo.TITLE'), (8, 7, 'wo.TITLE');
INSERT INTO CustomReportFilterColumns (ID, REPORTID, COLUMN_NAME, CRITERIA_ID, CRITERIA_VALUE) VALUES (2, 6, 'wo.STATUS', 1, 'Closed');
INSERT INTO CustomReport_Sorting (ID, REPORTID, COLUMN_NAME, ISASCENDING) VALUES (1, 1, 'wo.WORKORDERID', TRUE);
INSERT INTO APICustomReport_HyperLink (URL_ID, URL) VALUES (1, '/WorkOrder.do?woID=$WORKORDERID');
INSERT INTO APICustomReport_HyperLinkConfiguration (HREF_ID, MODULE_ID, COLUMN_NAME, URL_ID) VALUES (1, 1, 'wo.TITLE', 1);
UPDATE ColumnAliases SET COLUMNALIASID = 1, ENTITYID = 1 WHERE TABLENAME = 'WorkOrder_Fields' AND COLUMNNAME = 'UDF_CHAR1';
UPDATE ColumnAliases SET COLUMNALIASID = 2, ENTITYID = 2 WHERE TABLENAME = 'Contract_Fields' AND COLUMNNAME = 'UDF_CHAR1';
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, SELECTABLE_AS_TEXT) VALUES (1, 'Hardware', FALSE);
-- Audit reports and CI history reports (/AuditReport.do, /CIHistoryReport.do)
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (81, 'ViewInventoryWS'), (82, 'EnableCMDB');
INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) VALUES (1, 81), (1, 82);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ModuleStatus', 'CMDBModule', 'true');
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_ID) VALUES (20, 'sdp.reports.audit', NULL), (21, 'sdp.reports.cihistory', NULL);
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, TABLE_NAME, TABLE_ALIAS) VALUES (20, 20, 'InventoryAudit', 'ia'), (21, 21, 'CIHistory', 'cih');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, COLUMN_NAME, DISPLAY_NAME, ORDERID, DATA_TYPE) VALUES (201, 20, 'WORKSTATION', 'Workstation', 1, 1),
	(202, 20, 'AUDITTYPE', 'Audit type', 2, 1), (203, 20, 'CHANGEDETAILS', 'Change', 3, 1), (204, 20, 'AUDITTIME', 'Audit time', 4, 7), (211, 21, 'CINAME', 'CI', 1, 1),
	(212, 21, 'ATTRIBUTE', 'Attribute', 2, 1), (213, 21, 'PREVIOUSVALUE', 'Previous value', 3, 1), (214, 21, 'CURRENTVALUE', 'Current value', 4, 1), (215, 21, 'MODIFIEDTIME', 'Modified time', 5, 7);
INSERT INTO InventoryAudit (AUDITID, WORKSTATION, AUDITTYPE, CHANGEDETAILS, AUDITTIME) VALUES (1, 'WS-ACCOUNTS-01', 'Hardware', 'Memory 8 GB to 16 GB', 1709546400000),
	(2, 'WS-ACCOUNTS-01', 'Software', 'Installed LibreOffice 7.6', 1710257400000), (3, 'WS-SALES-02', 'Software', 'Uninstalled Flash Player', 1712049300000),
	(4, 'WS-SALES-02', 'Hardware', 'Added disk 500 GB', 1713610800000);
INSERT INTO CIHistory (HISTORYID, CINAME, ATTRIBUTE, PREVIOUSVALUE, CURRENTVALUE, MODIFIEDTIME) VALUES (1, 'mail-server', 'Memory', '8 GB', '16 GB', 1709625600000),
	(2, 'mail-server', 'OS version', 'Debian 11', 'Debian 12', 1710769500000), (3, 'web-portal', 'Owner', 'Sales', 'Marketing', 1712658600000),
	(4, 'backup-server', 'Location', 'Room 1', 'Room 4', 1711382400000);
INSERT INTO CustomReport_Folder (FOLDER_ID, FOLDER_NAME, FOLDER_DESC, OWNERID) VALUES (20, 'sdp.folder.auditreport', 'Audits of the inventory', -1),
	(21, 'sdp.folder.cihistoryreport', 'Changes of the CIs', -1);
INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, DESCRIPTION, FOLDER_ID, OWNERID, IS_PUBLIC, REPORTTYPE_ID, MODULE_ID) VALUES
	(20, 'Software changes of March 2024', NULL, 20, -1, TRUE, 4, 20), (21, 'Mail server changes of March 2024', NULL, 21, -1, TRUE, 5, 21);
INSERT INTO CustomReport_HistoryDetails (REPORTID, HISTORYREPORT, DATEFILTERCOLUMN, FROMDATE, TODATE, CRITERIA) VALUES (20, 2, 204, '2024-03-01', '2024-03-31', NULL),
	(21, NULL, 215, '2024-03-01', '2024-03-31', '[{"COLUMN_ID": 211, "CRITERIA_ID": 3, "VALUE": "mail"}]');
