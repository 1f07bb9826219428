/*
 * Chooses, once when the class loads, which product features are on. It asks ServiceDeskUtil
 * whether the deployment is MSP or SCP and, if so, whether it holds an MSP license, then writes a
 * fixed true or false into each public static flag. That gives three presets: MSP/SCP with an MSP
 * license, MSP/SCP without one, and the plain edition. Other code reads the flags directly as
 * static fields, while getInstance hands out one shared object whose getFeaturesStatus copies a
 * chosen subset of the flags into a JSONObject, adding four more keys only on MSP or SCP
 * deployments.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The class holds no instance state, since every flag is static, so the object from getInstance
 * serves only as the receiver for getFeaturesStatus.
 */
public class FeatureConfigurator {

    private static final Logger LOGGER = Logger.getLogger(FeatureConfigurator.class.getName());
    /**
     * Stays null until the first getInstance call builds the shared object, and nothing else in
     * the class assigns it.
     */
    private static FeatureConfigurator featureConfigurator = null;

    static {
        //<editor-fold defaultstate="collapsed" desc="Static Initializer for MSP and SCP">
        if (ServiceDeskUtil.isMSPOrSCP()) {
            // These settings are common to both MSP and SCP deployments and are applied before the
            // license check below. None of the flags set in this common block is assigned again in
            // either license sub-branch, so changing a value here changes it for both license
            // paths at once.
            IS_FEATURE2_ENABLED = false;
            // IS_REQUEST_PROPS_IN_TASK_ENABLED, IS_TAA_ONLINE_TECHS_ENABLED,
            // IS_APIKEY_GEN_OPTION_ENABLED, IS_CRIT_COST_FIELDS_IN_CT_ENABLED and the calendar,
            // Outlook and Teams visibility flags get true here and also in the plain-edition
            // branch, so every deployment starts with them on.
            IS_REQUEST_PROPS_IN_TASK_ENABLED = true;
            IS_SITE_GROUP_BROADCAST_ENABLED = false;
            IS_OP_TO_OD_MIGRATION_ENABLED = false;
            IS_TAA_ONLINE_TECHS_ENABLED = true;
            IS_APIKEY_GEN_OPTION_ENABLED = true;
            IS_USER_GROUPS_ENABLED_IN_CHAT = false;
            IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = false;
            IS_SERVLETAPI_ENABLED = false;
            IS_ZOHO_ASSIST_VISIBLE_IN_UI = true;
            IS_ZOOM_VISIBLE_IN_UI = true;
            IS_CRIT_COST_FIELDS_IN_CT_ENABLED = true;
            IS_SALES_REP_GLOBAL = true;
            IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = false;
            IS_MSCALENDAR_VISIBLE_IN_UI = true;
            IS_KEYMANAGERPLUS_VISIBLE_IN_UI = false;
            IS_OUTLOOKOFFICE_VISIBLE_IN_UI = true;
            IS_MICROSOFTTEAMS_VISIBLE_IN_UI = true;
            IS_RECOMMENDED_TEMPLATE_ENABLED = false;
            IS_REDIS_CACHE_ENABLED = false;
            IS_ADSSP_INTEGRATION_ENABLED = false;
            IS_PRODUCT_IMAGES_ENABLED = false;
            IS_SOFTWARE_IMAGES_ENABLED = false;
            IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = false;
            IS_DC_BUNDLED = false;
            IS_TOPICGROUPS_ENABLED = false;
            // The four flags that getFeaturesStatus adds only on MSP or SCP (requesters advisory,
            // worklog count, AD group, CTI shortcut) are all set in this common block. Both
            // license paths therefore report the same values for them, for example
            // is_worklog_count_enabled true and is_requesters_advisory_enabled false.
            IS_REQUESTERS_ADVISORY_ENABLED = false;
            IS_WORKLOG_COUNT_ENABLED = true;
            IS_SSO_ENABLED = false;
            IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = false;
            IS_SELF_MONITORING_SERVICE_ENABLED = false;
            IS_SGT_BASED_REPORTS_ENABLED = false;
            IS_UNAPPROVED_REQUESTER_ENABLED = true;
            IS_CHAT_PUSH_NOTIFICATION_ENABLED = false;
            IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = false;
            IS_ORG_ROLE_ENABLED_IN_REGION = false;
            IS_AD_GROUP_ENABLED = false;
            IS_GLOBAL_VARIABLE_ENABLED = false;
            IS_FLOWAGENT_ENABLED = false;
            IS_OFFICE_365_ENABLED = false;
            IS_SOFTWARE_METERING_ENABLED = false;
            IS_WORKLOG_TYPE_MANDATORY_ENABLED = true;
            IS_SEARCH_ACROSS_ENABLED = false;
            IS_CTI_KBSHORTCUT_ENABLED = true; 
            IS_ORGUSER_FEATURE_ENABLED = false;
            IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = true;
            NOTIFY_CSV_USER_IMPORT_FAILURE = true;

            // Only reached on MSP or SCP deployments. Both sub-branches assign the same 28 flags,
            // and every one gets opposite values in the two paths except IS_FEATURE1_ENABLED,
            // false in both, and IS_JIRA_VISIBLE_IN_UI, true in both. For example
            // IS_SCAN_NOW_ENABLED ends true with an MSP license and false without one.
            if (ServiceDeskUtil.isMSPLicense()) {
                //MSP license specific
                IS_FEATURE1_ENABLED = false;

                IS_SOFTWARE_RECONCILE_ENABLED = true;
                IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = true;
                IS_ASSET_REPLENISHMENT_ENABLED = true;
                IS_SCAN_NOW_ENABLED = true;
                IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = false;
                IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
                IS_ACCOUNT_INACTIVE_ENABLED = false;
                IS_ACCOUNT_BULK_EDIT_ENABLED = false;
                IS_ACCOUNT_ROLE_ENABLED = false;
                IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
                IS_ACCOUNT_CI_ADDITIONAL_ENABLED = true;
                IS_OTP_LOGIN_ENABLED = false;
                IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
                IS_SCANNED_XML_ENABLED = true;
                IS_SALESREP_ENABLED = false;
                SHOW_REQUESTER_PENDING_REQUEST_COUNT = true;
                IS_JIRA_VISIBLE_IN_UI = true;
                IS_ZOOM_INTEGRATION_ENABLED = false;
                IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
                IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;
                IS_MY_ASSETS_WIDGET_ENABLED = true;
                IS_CUSTOM_MOBILE_APP_ENABLED = true;
                IS_SAML_ADDITIONAL_CLAIM_ENABLED = true;
                IS_BACKUP_APPROVER_ENABLED = true;
                IS_ACCOUNT_GROUP_ENABLED = true;
                IS_LDAP_DOMAINBOX_ENABLED = true;
                IS_FAFR_API_FOR_MOBILE_ENABLED = true;
            }
            else {

                //MSP/SCP without an MSP license
                IS_FEATURE1_ENABLED = false;

                // Without an MSP license, five IS_ACCOUNT_* flags turn on (global attachments,
                // inactive, bulk edit, role, portal additional). IS_ACCOUNT_CI_ADDITIONAL_ENABLED
                // and IS_ACCOUNT_GROUP_ENABLED turn off, the reverse of the licensed path above.
                IS_SOFTWARE_RECONCILE_ENABLED = false;
                IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = false;
                IS_ASSET_REPLENISHMENT_ENABLED = false;
                IS_SCAN_NOW_ENABLED = false;
                IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = true;
                IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = true;
                IS_ACCOUNT_INACTIVE_ENABLED = true;
                IS_ACCOUNT_BULK_EDIT_ENABLED = true;
                IS_ACCOUNT_ROLE_ENABLED = true;
                IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = true;
                IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
                IS_OTP_LOGIN_ENABLED = true;
                IS_MOBILE_PUSH_NOTIFICATION_ENABLED = false;
                IS_SCANNED_XML_ENABLED = false;
                IS_SALESREP_ENABLED = true;
                SHOW_REQUESTER_PENDING_REQUEST_COUNT = false;
                IS_JIRA_VISIBLE_IN_UI = true;
                IS_ZOOM_INTEGRATION_ENABLED = true;
                IS_AUTO_ASSIGN_ACCOUNT_ENABLED = true;
                IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = true;
                IS_MY_ASSETS_WIDGET_ENABLED = false;
                IS_CUSTOM_MOBILE_APP_ENABLED = false;
                IS_SAML_ADDITIONAL_CLAIM_ENABLED = false;
                IS_BACKUP_APPROVER_ENABLED = false;
                IS_ACCOUNT_GROUP_ENABLED = false;
                IS_LDAP_DOMAINBOX_ENABLED = false;
                IS_FAFR_API_FOR_MOBILE_ENABLED = false;
            }
        }
        //</editor-fold>
        else {
            //<editor-fold defaultstate="collapsed" desc="Static Initializer only For SD">

            IS_FEATURE1_ENABLED = true;
            // Plain-edition preset, used when isMSPOrSCP() returned false at class load. The
            // license check is not consulted here. All seven IS_ACCOUNT_* flags end false in this
            // branch. IS_ZOOM_INTEGRATION_ENABLED is false here and on the licensed MSP path, so
            // it is true only for MSP or SCP without an MSP license.
            IS_FEATURE2_ENABLED = true;
            IS_REQUEST_PROPS_IN_TASK_ENABLED = true;
            IS_BACKUP_APPROVER_ENABLED = true;
            IS_SITE_GROUP_BROADCAST_ENABLED = true;
            IS_OFFICE_365_ENABLED = true;
            IS_SOFTWARE_METERING_ENABLED = true;
            IS_OP_TO_OD_MIGRATION_ENABLED = true;
            IS_TAA_ONLINE_TECHS_ENABLED = true;
            IS_APIKEY_GEN_OPTION_ENABLED = true;
            IS_USER_GROUPS_ENABLED_IN_CHAT = true;
            IS_CUSTOM_MOBILE_APP_ENABLED = true;
            IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = true;
            IS_SERVLETAPI_ENABLED = true;
            IS_ZOHO_ASSIST_VISIBLE_IN_UI = false;
            IS_ZOOM_VISIBLE_IN_UI = false;
            SHOW_REQUESTER_PENDING_REQUEST_COUNT = true;
            IS_CRIT_COST_FIELDS_IN_CT_ENABLED = true;
            IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = true;
            IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = false;
            IS_MY_ASSETS_WIDGET_ENABLED = true;
            IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
            IS_TOPICGROUPS_ENABLED = false;
            IS_REQUESTERS_ADVISORY_ENABLED = false;
            IS_ACCOUNT_INACTIVE_ENABLED = false;
            IS_ACCOUNT_BULK_EDIT_ENABLED = false;
            IS_ACCOUNT_ROLE_ENABLED = false;
            IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
            IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
            IS_OTP_LOGIN_ENABLED = false;
            IS_SALESREP_ENABLED = false;
            IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
            IS_SCANNED_XML_ENABLED = true;
            IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = true;
            IS_SALES_REP_GLOBAL = false;
            IS_MSCALENDAR_VISIBLE_IN_UI = true;
            IS_KEYMANAGERPLUS_VISIBLE_IN_UI = true;
            IS_OUTLOOKOFFICE_VISIBLE_IN_UI = true;
            IS_MICROSOFTTEAMS_VISIBLE_IN_UI = true;
            IS_RECOMMENDED_TEMPLATE_ENABLED = true;
            IS_SOFTWARE_RECONCILE_ENABLED = true;
            IS_REDIS_CACHE_ENABLED = true;
            IS_ADSSP_INTEGRATION_ENABLED = true;
            IS_PRODUCT_IMAGES_ENABLED = true;
            IS_SOFTWARE_IMAGES_ENABLED = true;
            IS_JIRA_VISIBLE_IN_UI = true;
            IS_ZOOM_INTEGRATION_ENABLED = false;
            IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = true;
            IS_DC_BUNDLED = true; 
            IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
            IS_WORKLOG_COUNT_ENABLED = false;
            IS_SSO_ENABLED = true;
            IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = true;
            IS_SELF_MONITORING_SERVICE_ENABLED = true;
            IS_SGT_BASED_REPORTS_ENABLED = true;
            IS_ASSET_REPLENISHMENT_ENABLED = true;
            IS_SCAN_NOW_ENABLED = true;
            IS_UNAPPROVED_REQUESTER_ENABLED = false;
            IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;
            IS_CHAT_PUSH_NOTIFICATION_ENABLED = true;
            IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = true;
            IS_SAML_ADDITIONAL_CLAIM_ENABLED = true;
            IS_ORG_ROLE_ENABLED_IN_REGION = true;
            IS_AD_GROUP_ENABLED = true;
            IS_GLOBAL_VARIABLE_ENABLED = true;
            IS_FLOWAGENT_ENABLED = true;
            IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
            IS_SEARCH_ACROSS_ENABLED = true;
            IS_CTI_KBSHORTCUT_ENABLED = false;
            IS_ORGUSER_FEATURE_ENABLED = false;
            IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = false;
            IS_ACCOUNT_GROUP_ENABLED = false;
            IS_FAFR_API_FOR_MOBILE_ENABLED = true;
            IS_LDAP_DOMAINBOX_ENABLED = false;
            NOTIFY_CSV_USER_IMPORT_FAILURE = false;
            //</editor-fold>
        }
    }
    // <editor-fold defaultstate="collapsed" desc="Static Variables - Start">

    public static boolean IS_FEATURE1_ENABLED;
    /**
     * These fields are declared after the static block that assigns them, which Java allows for an
     * assignment by simple name. Because they carry no initializers, the block's values stand.
     * Adding "= false" to a declaration would run after the block, since static initializers run
     * in textual order, and would overwrite the chosen value. Being public, static and non-final,
     * any code can reassign a flag later, and getFeaturesStatus reports whatever value is current
     * at call time.
     */
    public static boolean IS_FEATURE2_ENABLED;
    public static boolean IS_REQUEST_PROPS_IN_TASK_ENABLED;
    public static boolean IS_BACKUP_APPROVER_ENABLED;
    public static boolean IS_SSO_ENABLED;
    public static boolean IS_OP_TO_OD_MIGRATION_ENABLED;
    public static boolean IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS;
    public static boolean IS_MOBILE_PUSH_NOTIFICATION_ENABLED;
    public static boolean IS_REDIS_CACHE_ENABLED;
    public static boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI;
    public static boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI;
    public static boolean IS_SITE_GROUP_BROADCAST_ENABLED;
    public static boolean IS_SEARCH_ACROSS_ENABLED;
    public static boolean IS_LDAP_DOMAINBOX_ENABLED;
    public static boolean IS_OFFICE_365_ENABLED;
    public static boolean IS_SOFTWARE_METERING_ENABLED;
    public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI;
    public static boolean IS_MSCALENDAR_VISIBLE_IN_UI;
    public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI;
    public static boolean IS_ZOOM_VISIBLE_IN_UI;
    public static boolean IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE;
    public static boolean IS_MY_ASSETS_WIDGET_ENABLED;
    public static boolean IS_SCANNED_XML_ENABLED;
    public static boolean IS_SOFTWARE_RECONCILE_ENABLED;
    public static boolean IS_ADSSP_INTEGRATION_ENABLED;
    public static boolean IS_PRODUCT_IMAGES_ENABLED;
    public static boolean IS_SOFTWARE_IMAGES_ENABLED;
    public static boolean IS_JIRA_VISIBLE_IN_UI;
    public static boolean IS_ZOOM_INTEGRATION_ENABLED;
    public static boolean IS_SAML_ADDITIONAL_CLAIM_ENABLED;
    public static boolean IS_OTP_LOGIN_ENABLED;
    public static boolean IS_DC_BUNDLED;
    public static boolean IS_ASSET_REPLENISHMENT_ENABLED;
    public static boolean IS_SCAN_NOW_ENABLED;
    public static boolean IS_SELF_MONITORING_SERVICE_ENABLED;
    public static boolean IS_CTI_KBSHORTCUT_ENABLED;
    public static boolean IS_TAA_ONLINE_TECHS_ENABLED;
    public static boolean IS_APIKEY_GEN_OPTION_ENABLED;
    public static boolean IS_USER_GROUPS_ENABLED_IN_CHAT;
    public static boolean IS_CUSTOM_MOBILE_APP_ENABLED;
    public static boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT;
    public static boolean IS_CRIT_COST_FIELDS_IN_CT_ENABLED;
    public static boolean IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED;
    public static boolean IS_ACCOUNT_INACTIVE_ENABLED;
    public static boolean IS_ACCOUNT_BULK_EDIT_ENABLED;
    public static boolean IS_ACCOUNT_ROLE_ENABLED;
    public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED;
    public static boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED;
    public static boolean IS_ACCOUNT_GROUP_ENABLED;
    public static boolean IS_TOPICGROUPS_ENABLED;
    public static boolean IS_REQUESTERS_ADVISORY_ENABLED;
    public static boolean IS_SGT_BASED_REPORTS_ENABLED;
    public static boolean IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED;
    public static boolean SHOW_REQUESTER_PENDING_REQUEST_COUNT;
    public static boolean IS_SERVLETAPI_ENABLED;   // Servlet API
    public static boolean IS_SALESREP_ENABLED;
    public static boolean IS_SALES_REP_GLOBAL;
    public static boolean IS_RECOMMENDED_TEMPLATE_ENABLED;
    public static boolean IS_SERVICECATALOG_GUIDEDTOUR_ENABLED;
    public static boolean IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED;
    public static boolean IS_AUTO_ASSIGN_ACCOUNT_ENABLED;
    public static boolean IS_WORKLOG_COUNT_ENABLED;
    public static boolean IS_UNAPPROVED_REQUESTER_ENABLED;
    public static boolean IS_REQ_ADD_FIELDS_IN_SLA__ENABLED;
    public static boolean IS_CHAT_PUSH_NOTIFICATION_ENABLED;
    public static boolean IS_SOLUTION_NON_LOGIN_BANNER_ENABLED;
    public static boolean IS_AD_GROUP_ENABLED;
    public static boolean IS_ORG_ROLE_ENABLED_IN_REGION; 
    public static boolean IS_GLOBAL_VARIABLE_ENABLED;
    public static boolean IS_FLOWAGENT_ENABLED;
    public static boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED;
    public static boolean IS_ORGUSER_FEATURE_ENABLED;
    public static boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED;
    public static boolean IS_FAFR_API_FOR_MOBILE_ENABLED;
    public static boolean NOTIFY_CSV_USER_IMPORT_FAILURE;
    //</editor-fold>

    //Singleton instance
    public static FeatureConfigurator getInstance() throws Exception {
        
        // Builds the shared instance on the first call and returns that same object on every later
        // call. It does not touch the flags, which are already set when the class loaded.
        if(featureConfigurator==null){
            featureConfigurator = new FeatureConfigurator();
        }
        return featureConfigurator;
    }

    //Returns the state of selected feature flags as JSON
    public JSONObject getFeaturesStatus() throws Exception {
        // A new JSONObject is built on each call, and the boolean values are copied in. A caller
        // can therefore change the result without affecting the flags or any later result.
        JSONObject statusJson = new JSONObject();
        // Key names are written out by hand and mix styles: some match the field name, some are
        // lower case with an is_ prefix, and some are shortened, such as backup_approver.
        // Consumers look values up by these exact strings, so renaming a field leaves its key
        // unchanged, but editing a string breaks any reader of the old key.
        statusJson.put("req_props_in_task_enabled", IS_REQUEST_PROPS_IN_TASK_ENABLED);
        statusJson.put("IS_SITE_GROUP_BROADCAST_ENABLED", IS_SITE_GROUP_BROADCAST_ENABLED);
        statusJson.put("IS_OFFICE_365_ENABLED", IS_OFFICE_365_ENABLED);
        statusJson.put("IS_SOFTWARE_METERING_ENABLED", IS_SOFTWARE_METERING_ENABLED);
        statusJson.put("backup_approver", IS_BACKUP_APPROVER_ENABLED);
        statusJson.put("taa_online_techs", IS_TAA_ONLINE_TECHS_ENABLED);
        statusJson.put("apikey_gen_option", IS_APIKEY_GEN_OPTION_ENABLED);
        statusJson.put("user_groups_in_chat", IS_USER_GROUPS_ENABLED_IN_CHAT);
        statusJson.put("include_criteria_in_chat", IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT);
        statusJson.put("show_requester_pending_request_count", SHOW_REQUESTER_PENDING_REQUEST_COUNT);
        statusJson.put("is_zoho_assist_visible_in_ui",IS_ZOHO_ASSIST_VISIBLE_IN_UI);
        statusJson.put("is_zoom_visible_in_ui",IS_ZOOM_VISIBLE_IN_UI);
        statusJson.put("is_portal_usage_video_link_visible",IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE);
        statusJson.put("is_sms_notification_custom_trigger_enabled",IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED);
        statusJson.put("is_sc_tour_enabled",IS_SERVICECATALOG_GUIDEDTOUR_ENABLED);
        // The key differs from the field: IS_DC_BUNDLED is reported as is_dc_enabled. It comes out
        // true on the plain edition and false on MSP or SCP, whatever the license.
        statusJson.put("is_dc_enabled",IS_DC_BUNDLED);
        statusJson.put("is_unapproved_requester_enabled",IS_UNAPPROVED_REQUESTER_ENABLED);
        statusJson.put("IS_SAML_ADDITIONAL_CLAIM_ENABLED", IS_SAML_ADDITIONAL_CLAIM_ENABLED);
        statusJson.put("is_search_across_enabled",IS_SEARCH_ACROSS_ENABLED);
        statusJson.put("is_account_group_enabled",IS_ACCOUNT_GROUP_ENABLED);
        statusJson.put("IS_REQ_ADD_FIELDS_IN_SLA__ENABLED",IS_REQ_ADD_FIELDS_IN_SLA__ENABLED);
        statusJson.put("is_fafr_api_for_mobile_enabled",IS_FAFR_API_FOR_MOBILE_ENABLED);
        statusJson.put("is_org_role_enabled_in_region",IS_ORG_ROLE_ENABLED_IN_REGION);
        statusJson.put("is_ldap_domainbox_enabled",IS_LDAP_DOMAINBOX_ENABLED);
   
        // Evaluated again at call time rather than reusing the class-load decision. On MSP or SCP
        // deployments the result holds 28 keys, the 24 above plus these four, and elsewhere it
        // holds 24. For example, with an MSP license is_ad_group_enabled comes out false and
        // is_cti_kbshortcut_enabled true.
        if(ServiceDeskUtil.isMSPOrSCP()) {
            statusJson.put("is_requesters_advisory_enabled",IS_REQUESTERS_ADVISORY_ENABLED);
            statusJson.put("is_worklog_count_enabled",IS_WORKLOG_COUNT_ENABLED);
            statusJson.put("is_ad_group_enabled", IS_AD_GROUP_ENABLED);
            statusJson.put("is_cti_kbshortcut_enabled", IS_CTI_KBSHORTCUT_ENABLED);
        }
        return statusJson;
    }
}
