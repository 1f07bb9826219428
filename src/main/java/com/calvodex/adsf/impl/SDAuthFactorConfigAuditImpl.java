/*
 * Implements two callbacks of the two-factor framework. `updateConfigAuditDetails` turns framework
 * audit events into field differences and an admin audit entry, and `getMacroAttributes` returns
 * localized labels for macro placeholders. The event's `AUDIT_NAME` selects one of four branches,
 * and each branch checks the `STATUS` suffix and returns early when there is nothing to record. A
 * thread-local notification flag stays set for the whole call and is cleared in `finally`.
 * `updateAuditDetails` does nothing.
 */
package com.calvodex.adsf.impl;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAuthFactorConfigAuditImpl implements ADSTwoFactorAuditInterface, ADSTwoFactorInterface {
	private static Logger logger = Logger.getLogger(SDAuthFactorConfigAuditImpl.class.getName());
	/**
	 * Pairs of server values and label resource keys; `getMacroAttributes` replaces each key with
	 * its translated text.
	 */
	private static final String MACRO_ATTRIBUTES = "[{\"SERVER_VALUE\":\"userName\",\"CLIENT_VALUE\":\"sdp.inventory.csvimport.username\"},{\"SERVER_VALUE\":\"secretCode\",\"CLIENT_VALUE\":\"secret.code\"},{\"SERVER_VALUE\":\"domainName\",\"CLIENT_VALUE\":\"sdp.inventory.newDomain.domainName\"}]";

	/**
	 * Empty body, so per-login events produce no record here.
	 */
	@Override
	public void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess,
			String statusMessage) {
	}

	@Override
	public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails) {
		try {
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
			// Set before any branch runs; the `finally` block clears it even on early returns and
			// exceptions.
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			HashMap<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("entityId",2L);
			paramMap.put("module","tfa");
			String oldValue = null, newValue = null, fieldOrColName= null;
			if (auditDetails.get("AUDIT_NAME").equals("EnableDisableTwoFactorConfig")) {
				// Failed disables are not recorded; for enables, only a success or the "enable at
				// least one config" status is recorded, and any other status returns.
				if(((String)(auditDetails.get("STATUS"))).endsWith("disable_failed")){
					return;
				}
				paramMap.put("operation","edit");
				if(auditDetails.get("IS_ENABLE") == Boolean.TRUE){
					if(((String)(auditDetails.get("STATUS"))).endsWith("enable_success")){
						oldValue="disabled";
						newValue="enabled";
					}else if(((String)(auditDetails.get("STATUS"))).endsWith("enable_atleast_one_config")){
						oldValue="disabled";
						newValue="enabled (MODES NOT ENABLED)";
					}else{
						return;
					}
				}
				else if(auditDetails.get("IS_ENABLE") == Boolean.FALSE){
					oldValue="enabled";
					newValue="disabled";
				}
				fieldOrColName = "TWO_FACTOR_AUTHENTICATION";
			}else if(auditDetails.get("AUDIT_NAME").equals("DeleteEnrolledUsers")){
				if(!((String)(auditDetails.get("STATUS"))).endsWith("user_details_deleted_successfully")){
					return;
				}
				JSONArray userIds = auditDetails.getJSONArray("DELETE_USER_IDS");
				oldValue = "DELETED_USER_IDS: "+userIds.toString();
				paramMap.put("operation","delete");
				paramMap.put("deletedColumnName","USER_ENROLLMENT_DELETION");
				paramMap.put("currentValue",oldValue);
				paramMap.put("previousValue","");
			}else if(auditDetails.get("AUDIT_NAME").equals("SaveTwoFactorConfig")){
				paramMap.put("operation","edit");
				if(!(((String)(auditDetails.get("STATUS"))).endsWith("settings_saved_successfully")||((String)(auditDetails.get("STATUS"))).endsWith("settings_saved_alert_enable_atleast_one_mode"))){
					return;
				}
				// The mode's previous enabled state is read from the pre-update config string; it
				// stays false if the mode is not listed.
				JSONObject oldTFAConfig = new JSONObject(auditDetails.getString("PRE_UPDATE_TFA_AUTH_CONFIG"));
				JSONArray tfaConfigList = oldTFAConfig.getJSONArray("TFA_CONFIG_LIST");
				Boolean oldIsEnabledStatus = false;
				for(int i = 0;i < tfaConfigList.length();i++){
					if((tfaConfigList.getJSONObject(i).getString("MODE_NAME")).equals((String)(auditDetails.get("MODE_NAME")))){
						oldIsEnabledStatus = tfaConfigList.getJSONObject(i).getBoolean("IS_ENABLED");
						break;
					}
				}
				// For the mail mode, the four texts submitted in the multipart request are
				// compared with the old params, and each difference is recorded under a key that
				// `MFAConfigAuditImpl` maps to a display name; `MESSAGE` is recorded as
				// `DESCRIPTION`.
				if(((String)(auditDetails.get("MODE_NAME"))).equals("TFA_MAIL_AUTHENTICATOR")){
					JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request).getJSONObject("REQUEST_PARAMS");
					JSONObject config = new JSONObject(requestParams.getString("TFA_MODE_CONFIG"));
					JSONObject params = config.getJSONObject("PARAMS");
					String description = params.getString("MESSAGE");
					String subject = params.getString("SUBJECT");
					String descriptionSensitiveResources = params.getString("MESSAGE_SENSITIVE_RESOURCES");
					String subjectSensitiveResources = params.getString("SUBJECT_SENSITIVE_RESOURCES");
					String oldDescription = null,oldSubject = null,oldDescriptionSensitiveResources = null,oldSubjectSensitiveResources=null;
					for(int i = 0;i < tfaConfigList.length();i++){
						if((tfaConfigList.getJSONObject(i).getString("MODE_NAME")).equals("TFA_MAIL_AUTHENTICATOR")){
							oldDescription = tfaConfigList.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE");
							if(!oldDescription.equals(description)){
								fieldDiffArrayList.add(new FieldDiff("DESCRIPTION", oldDescription, description));
							}
							oldSubject = tfaConfigList.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT");
							if(!oldSubject.equals(subject)){
								fieldDiffArrayList.add(new FieldDiff("SUBJECT", oldSubject, subject));
							}
							oldDescriptionSensitiveResources = tfaConfigList.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE_SENSITIVE_RESOURCES");
							if(!oldDescriptionSensitiveResources.equals(descriptionSensitiveResources)){
								fieldDiffArrayList.add(new FieldDiff("DESCRIPTION_SENSITIVE_RESOURCES", oldDescriptionSensitiveResources, descriptionSensitiveResources));
							}
							oldSubjectSensitiveResources = tfaConfigList.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT_SENSITIVE_RESOURCES");
							if(!oldSubjectSensitiveResources.equals(subjectSensitiveResources)){
								fieldDiffArrayList.add(new FieldDiff("SUBJECT_SENSITIVE_RESOURCES", oldSubjectSensitiveResources, subjectSensitiveResources));
							}
							break;
						}
					}
				}
				// Compares after unboxing, so an unchanged enabled state records nothing for the
				// mode itself.
				if(oldIsEnabledStatus != auditDetails.getBoolean("IS_ENABLED")){
					if(auditDetails.get("IS_ENABLED") == Boolean.FALSE){
						oldValue="enabled";
						if(((String)(auditDetails.get("STATUS"))).endsWith("settings_saved_alert_enable_atleast_one_mode")){
							newValue = "disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED";
						}else{
							newValue = "disabled";
						}
					}
					else if(auditDetails.get("IS_ENABLED") == Boolean.TRUE){
						oldValue="disabled";
						newValue="enabled";
					}
					fieldOrColName = (String)(auditDetails.get("MODE_NAME"));
					// When `isMSPOrSCP` holds and the mail mode is being turned on, users are
					// enrolled for email verification automatically.
					if (ServiceDeskUtil.isMSPOrSCP() && "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(fieldOrColName) && auditDetails.getBoolean("IS_ENABLED")) {
						MSPFactory.getMSPDeskUtil().autoEnrollForEmailVerification();
					}
				}
			}else if(auditDetails.get("AUDIT_NAME").equals("ExportBackupVerificationCode")){
				// Writes a file-IO log entry instead of audit history; the `finally` block still
				// clears the flag.
				SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request),"BackupVerificationCode for "+domainName+"\\"+loginName, null, "ADSTFABackupVerificationCode.VERIFICATION_CODE", ServiceDeskUtil.getInstance().getUserId(), "tfa", SDPAPIUtil.getClientIP(request), false);
				return;
			}else{
				return;
			}
			// Stays null for deletions and for saves that did not change the enabled state.
			if(fieldOrColName!=null){
				// The "modes not enabled" marker adds no difference; instead the two-factor config
				// status is switched off.
				if(newValue!="enabled (MODES NOT ENABLED)"){
					fieldDiffArrayList.add(new FieldDiff(fieldOrColName,oldValue,newValue));
				}else{
					ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
				}
			}
			// Writes only when there is something to record, so saves that changed nothing add no
			// entry.
			if (fieldDiffArrayList.size() != 0 || paramMap.containsKey("deletedColumnName")){
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
		}
	}

	@Override
	public JSONArray getMacroAttributes() throws Exception {
		// Parsed fresh on each call, so translating labels in place never alters the constant;
		// each label uses the current user's locale.
		JSONArray staticMacros = new JSONArray(MACRO_ATTRIBUTES);
		for(int i=0;i<staticMacros.length();i++){
			JSONObject macro = staticMacros.getJSONObject(i);
			macro.put("CLIENT_VALUE", ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(MDHThreadLocal.getUserId())).getString(macro.getString("CLIENT_VALUE")));
		}
		return staticMacros;
	}

}
