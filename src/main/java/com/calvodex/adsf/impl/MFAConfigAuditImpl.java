/*
 * Wraps the inherited access-rule settings API for multi-factor authentication, adding
 * display-name resource keys to reads and writing admin audit history on updates. A read passes
 * through `getAccessRuleSettings`, which attaches the field-to-resource-key map and keeps only
 * protected actions that have a known resource key. An update is refused on demo builds or when
 * validation returns a message key, and is otherwise delegated to the parent. On success, each
 * changed attribute is compared with a cached snapshot of the settings, the snapshot is updated in
 * place, and the differences are written as one audit entry. The snapshot is loaded lazily on the
 * first update and is shared by every caller of the single instance.
 */
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.wsmfw.ids.authn.base.common.apis.SettingsAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigAuditImpl extends SettingsAPI {

    /**
     * Holds the lazily created shared instance; `getInstance` is synchronized, so only one
     * instance is ever built.
     */
    private static volatile MFAConfigAuditImpl instance = null;

    public static synchronized MFAConfigAuditImpl getInstance() {
        if (instance == null) {
            instance = new MFAConfigAuditImpl();
        }
        return instance;
    }

    /**
     * Field initializers run before this body even though they are declared below it, so both maps
     * already exist when these entries are added.
     */
    private MFAConfigAuditImpl() {

        fieldDisplayNames.put("is_mfa_enabled", "mfa.config.enable.admintfa");
        fieldDisplayNames.put("is_mfa_trust_allowed", "mfa.config.admintfa.session.settings.mfatrust");
        fieldDisplayNames.put("is_mfa_trust_configuration", "mfa.config.admintfa.session.settings.description");
        fieldDisplayNames.put("TWO_FACTOR_AUTHENTICATION", "mfa.config.enable.logintfa");
        fieldDisplayNames.put("SUBJECT", "mfa.config.email.subject.logintfa");
        fieldDisplayNames.put("DESCRIPTION", "mfa.config.email.description.logintfa");
        fieldDisplayNames.put("SUBJECT_SENSITIVE_RESOURCES", "mfa.config.email.subject.admintfa");
        fieldDisplayNames.put("DESCRIPTION_SENSITIVE_RESOURCES", "mfa.config.email.description.admintfa");

        resourceKeyMap.put("Security_Settings", "mfa.config.operation.securitysettings.general.name");
        resourceKeyMap.put("Password_Policy", "mfa.config.operation.securitysettings.passworpolicy.name");
    }

    /**
     * Cached copy of the `authnsettings` object, loaded once on the first update and then changed
     * in place after each successful update, so the next comparison is against the last saved
     * values; it is never reloaded once set.
     */
    private JSONObject tfaConfig = null;

    /**
     * Maps settings keys to the resource-bundle keys used to label history entries; every read
     * response carries it.
     */
    private Map<String, String> fieldDisplayNames = new HashMap<>();

    /**
     * Maps `action_name` to a display-name resource key; actions not listed here are removed from
     * read responses.
     */
    private Map<String, String> resourceKeyMap = new HashMap<>();

    @Override
    public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
        JSONObject mfaResponse = super.getAccessRuleSettings(requestObject);
        addDisplayNamesForHistory(mfaResponse);
        return mfaResponse;
    }

    /**
     * Mutates the response in place; when `data` is present it expects
     * `data[0].attributes.authnsettings.resources.actions` to exist, and any missing level throws.
     * For actions `Security_Settings`, `Password_Policy` and `X`, only the first two are kept,
     * each with a `display_name`.
     */
    private void addDisplayNamesForHistory(JSONObject mfaResponse) {
        mfaResponse.put("fieldDisplayNames", fieldDisplayNames);
        if (mfaResponse.has("data")) {
            JSONArray criticalActions = mfaResponse.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").getJSONArray("actions");
            JSONArray validAction = new JSONArray();
            for (int i = 0; i < criticalActions.length(); i++) {
                JSONObject action = criticalActions.getJSONObject(i);
                if(resourceKeyMap.containsKey(action.get("action_name"))) {
                    action.put("display_name", resourceKeyMap.get(action.get("action_name")));
                    validAction.put(action);
                }
            }
            // Replaces the original array so that unmapped actions are not returned.
            mfaResponse.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").put("actions", validAction);
        }
    }

    /**
     * Synchronized so that concurrent updates cannot interleave their reads and writes of the
     * shared snapshot.
     */
    @Override
    public synchronized JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        if (SDDataManager.getInstance().isDemoBuild()) {
            JSONObject response = new JSONObject();
            response.put("status", "failure");
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            response.put("status_msg", bnd.getString("sdp.setup.orgdef.demoonline.jserror"));
            return response;
        }
        // Returns null when the request is valid, or an array holding a message key, optionally
        // followed by format arguments.
        Object[] validation = validateAccessRuleSettings(requestObject);
        if (validation != null) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            JSONObject response = new JSONObject();
            response.put("status", "failure");
            // The two-element form carries arguments, for example the allowed maximum from the
            // trust-period check.
            if (validation.length == 2) {
                response.put("status_msg", bnd.getString(validation[0].toString(), (Object[]) (validation[1])));
            } else {
                response.put("status_msg", bnd.getString(validation[0].toString()));
            }
            return response;
        }
        // Fetched before the parent update runs, so on the first call the snapshot holds the
        // values from before the change.
        if (tfaConfig == null) {
            tfaConfig = super.getAccessRuleSettings(new JSONObject()).getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings");
        }
        List<FieldDiff> fieldsToBeAddedInHistory = new ArrayList<>();
        JSONObject responseObject = super.updateAccessRuleSettings(requestObject);
        // Failed updates record no history and leave the snapshot untouched.
        if (responseObject.getString("status").equals("success")) {
            // Validation has already appended three action names to `resources` in this same
            // nested object, so the diff sees them as requested.
            JSONObject updatedFields = requestObject.getJSONObject("data").getJSONObject("attributes");
            // An `AtomicBoolean` is used because the lambda below cannot assign to a local
            // variable.
            AtomicBoolean updatedAuthDuration = new AtomicBoolean(false);

            updatedFields.keys().forEachRemaining(key -> {
                if ("action_not_enrolled".equals(key))
                    return;
                Object newValue = updatedFields.get(key);
                // Keys unknown to the snapshot are stored without producing a history entry.
                if (!tfaConfig.has(key)) {
                    tfaConfig.put(key, newValue);
                } else {
                    Object oldValue = tfaConfig.get(key);
                    // `resources` arrives as a list of action names to protect. If the snapshot
                    // has `Security_Settings` unprotected and the request lists it, the code
                    // records disabled→enabled and sets the flag; a protected action missing from
                    // the list records enabled→disabled. A missing `is_protected` counts as
                    // unprotected.
                    if (key.equals("resources")) {
                        List<Object> newResources = ((JSONArray) newValue).toList();
                        ((JSONObject) oldValue).getJSONArray("actions").forEach(action -> {
                            JSONObject actionJson = (JSONObject) action;
                            String actionName = actionJson.getString("action_name");
                            if (newResources.contains(actionName)) {
                                if (!actionJson.has("is_protected") || !actionJson.getBoolean("is_protected")) {
                                    fieldsToBeAddedInHistory.add(new FieldDiff(actionName, "disabled", "enabled"));
                                    actionJson.put("is_protected", true);
                                }
                            } else if (actionJson.has("is_protected") && actionJson.getBoolean("is_protected")) {
                                fieldsToBeAddedInHistory.add(new FieldDiff(actionName, "enabled", "disabled"));
                                actionJson.put("is_protected", false);
                            }
                        });
                    } else if (!oldValue.equals(newValue)) {
                        // A change to the trust period or its unit is folded into one
                        // `is_mfa_trust_configuration` entry, added once after the loop even if
                        // both changed.
                        if(key.equals("mfa_trust_period") || key.equals("mfa_trust_period_unit_type")){
                            updatedAuthDuration.set(true);
                        }else{
                            fieldsToBeAddedInHistory.add(new FieldDiff(key, checkAndUpdateValuesToShownInHistory(oldValue), checkAndUpdateValuesToShownInHistory(newValue)));
                        }
                        // The snapshot is updated for trust-period keys too, so later diffs start
                        // from the new value.
                        tfaConfig.put(key, newValue);
                    }
                }
            });

            if(updatedAuthDuration.get()){
                fieldsToBeAddedInHistory.add(new FieldDiff("is_mfa_trust_configuration", null, null));
            }
            if (fieldsToBeAddedInHistory.size() != 0) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("module", "tfa");
                // Same module and entity id that `SDAuthFactorConfigAuditImpl` uses for its
                // two-factor audit entries.
                paramMap.put("entityId", 2L);
                paramMap.put("operation", "edit");
                paramMap.put("isCommonData", true);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldsToBeAddedInHistory, null, paramMap);
            }
        }
        return responseObject;
    }

    /**
     * Turns Boolean values into the words shown in history; other values pass through unchanged,
     * so `true` becomes "enabled" and 15 stays 15.
     */
    private Object checkAndUpdateValuesToShownInHistory(Object value) {
        if (value.equals(true)) {
            return "enabled";
        } else if (value.equals(false)) {
            return "disabled";
        } else {
            return value;
        }
    }

    /**
     * Any exception, including a missing `mfa_trust_period_unit_type`, is wrapped and rethrown.
     * Requests without `data.attributes` skip validation. Enabling `is_mfa_enabled` is rejected
     * while no two-factor mode is enabled.
     */
    private Object[] validateAccessRuleSettings(JSONObject requestObject) throws Exception {
        try {
            if (!requestObject.has("data") || !requestObject.getJSONObject("data").has("attributes")) {
                return null;
            }
            requestObject = requestObject.getJSONObject("data").getJSONObject("attributes");
            if(!ADSTwoFactorHandler.isTwoFactorModeEnabled() && requestObject.has("is_mfa_enabled") && requestObject.getBoolean("is_mfa_enabled")){
                return new Object[]{"ads.admin.logon_settings.tfa_settings.enable_atleast_one_config"};
            }
            if (requestObject.has("resources")) {
                JSONArray resources = new JSONArray();
                resources = (JSONArray) requestObject.get("resources");
                // An empty list is rejected before the fixed entries are appended, so at least one
                // action must come from the caller.
                if (resources.isEmpty()) {
                    return new Object[]{"mfa.config.status.msg.invalid.resources"};
                }
                // Mutates the caller's request, so one submitted action becomes four names sent to
                // the parent update.
                resources.put("saveTwoFactorModeConfig");
                resources.put("saveAdminConfigTFA");
                resources.put("deleteEnrolledUsers");
                requestObject.put("resources", resources);
            }

            // The trust check runs only when a period is sent; the unit type is then required too.
            if (!requestObject.has("mfa_trust_period")) {
                return null;
            }

            // Parsing through `toString` accepts both numbers and numeric strings, so `12` and
            // `"12"` give the same result.
            int trustPeriod = Integer.parseInt(requestObject.get("mfa_trust_period").toString());
            int trustPeriodUnit = Integer.parseInt(requestObject.get("mfa_trust_period_unit_type").toString());
            return validateTrustPeriod(trustPeriod, trustPeriodUnit);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Unit codes 4, 3 and 2 allow maxima of 30, 24 and 60; any other code throws. Period 25 with
     * unit 3 exceeds 24 and returns the message key with argument 24; period 0 fails for every
     * unit.
     */
    private Object[] validateTrustPeriod(int trustPeriod, int trustPeriodUnit) throws Exception {
        int range;
        if (trustPeriodUnit == 4) {
            range = 30;
        } else if (trustPeriodUnit == 3) {
            range = 24;
        } else if (trustPeriodUnit == 2) {
            range = 60;
        } else {
            throw new Exception("Invalid mfa_trust_period_unit_type provided");
        }
        if (trustPeriod > range || trustPeriod < 1) {
            return new Object[]{"mfa.config.status_msg.trust_period", new Object[]{range}};
        }
        return null;
    }
}
