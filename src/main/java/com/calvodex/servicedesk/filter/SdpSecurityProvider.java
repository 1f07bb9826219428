package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.security.ZSecConstants;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementation of ZAC SecurityProvider interface to provide options for the SDP module to apply ZAC features dynamically and support common interceptors.
 *
 * This handles scenarios like upload, throttling, etc., where filter config in the global level is either not required or not suitable.
 *
 */
public class SdpSecurityProvider extends DefaultSecurityProvider {

    private static final Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());
    private final String apiV3URI = "/api/v3/";
    private final String upload = "/upload";
    private final String underscore_upload = "/_upload";
    private final String notifications = "/notifications";
    private final String oldAttachmentAPIURI = "/api/v3/attachment(s?)";
    private final String fileAttachmentJspURI = "/common/FileAttachment.jsp";
    private final String changeAttachmentJspURI = "/change/ChangeAttachments.jsp";
    private final String problemAttachmentJspURI = "/problem/ProblemAttachments.jsp";
    private final String attachmentActionURI = "/AttachmentAction.do";
    private final String uploadNewExtension = "/api/v3/attachment_settings/upload_new_extension";
    private final String externalThrottleKeyStr = "externalThrottleKey";
    private final String uploadThrottleLimit = "Upload_Throttle_Limit";
    private final String throttleKey = "url.path+url.dynamic_key";
    private final String uploadThrottleName = "upload";
    private final String fileAttachment = "FileAttachment";
    private final Pattern attachmentAPIURLPattern = Pattern.compile("/api/v3/[a-z0-9_/]+/upload/[a-z0-9_]{1,50}");
    private final String isImportOperation = "IS_IMPORT_OPERATION";   //No I18N

    /**
     *
     * Sets the removeExif flag on the upload rule when the global REMOVE_EXIF_METADATA security setting is enabled.
     *
     * @param request - the HttpServletRequest object to the URI
     * @param actionRule - the rule set that applies to the matched request
     * @param fileItem - the fileItem object that contains the uploaded file and it's display name, etc
     * @param uploadRule - the rule based on which the file upload is filtered
     * @return UploadFileRule
     */
    public UploadFileRule getUpdatedFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem, UploadFileRule uploadRule) {
        try {
            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS").equalsIgnoreCase("true")) {
                uploadRule.setRemoveExif(true);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return uploadRule;
    }

    /**
     * This method is to allow CORS to help IAM security check the trust of the specified origin for the type of operation as in the request.
     *
     * @param req the HttpServletRequest object to the URI
     * @param origin the origin of the request to be validated for trust
     * @param type the operation on which the trust is being asserted
     * @return boolean is the trust for the type of operation
     */
    @Override
    public boolean isTrusted (HttpServletRequest req, String origin, int type) {
        return super.isTrusted(req, origin, type);
    }

    /**
     * Helps to limit the size of uploaded files, types of files allowed, etc on matching URLs.
     *
     * @param request the HttpServletRequest object to the URI
     * @param actionRule the rule set that applies to the matched request
     * @param fileItem the fileItem object that contains the uploaded file and it's display name, etc
     * @return UploadFileRule that gets applied on the uploaded file
     */
    public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) {
        String uri = SecurityUtil.getRequestPath(request);
        if ((uri.startsWith(apiV3URI) && (uri.equals(uploadNewExtension) || uri.endsWith(upload) || uri.endsWith(underscore_upload) || uri.endsWith(notifications))) ||
            (uri.matches(oldAttachmentAPIURI) || fileAttachmentJspURI.equals(uri) || changeAttachmentJspURI.equals(uri) || problemAttachmentJspURI.equals(uri) || attachmentActionURI.equals(uri) || attachmentAPIURLPattern.matcher(uri).matches())) {
            boolean allowAllFiles = uri.equals(uploadNewExtension);
            return AttachmentAPIUtil.getInstance().getUploadFileRule(request, fileItem.getFileName(), fileItem.getFieldName(), allowAllFiles);
        }
        return null;
    }

    /**
     * Helps to authorize request with the given role setup.
     *
     * @param req the HttpServletRequest object to the URI
     * @param res the HttpServletResponse object to the URI
     * @param ar the ActionRule rule involved in the filter level for the URI
     * @throws IAMSecurityException if the request does not have the privilege to proceed.
     */
    public void authorize(HttpServletRequest req, HttpServletResponse res, ActionRule ar) {
        try {
            String isDynamicRoles = ar.getCustomAttribute("dynamic-roles");
            if (isDynamicRoles != null && isDynamicRoles.equals("true")) {
                CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
                if(! customRolesImplObj.authorize(req, res, ar)){
                    throw new IAMSecurityException("UNAUTHORISED");
                }
            }
            else {
                String[] userRoles = ar.getRoles();
                //input roles configured in the filter
                if (userRoles != null)  {
                    boolean isRoleMatched = false;
                    for (String role : userRoles) {
                        if (ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
                            isRoleMatched = true;
                            break;
                        }
                    }
                    if (!isRoleMatched) {
                        //haven't found matching roles for the logged-in user
                        LOGGER.log(Level.INFO,"=======================================================");
                        LOGGER.log(Level.INFO,"Role '" +userRoles[0] + "' not matched for the URI : "+req.getRequestURI());
                        LOGGER.log(Level.INFO,"=======================================================");
                        if ("/logs".equalsIgnoreCase(req.getContextPath())) {
                            throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
                        }
                        throw new IAMSecurityException("UNAUTHORISED");
                    }
                }
            }
        }
        catch (IAMSecurityException ex) {
            throw ex;
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new IAMSecurityException("UNAUTHORISED");
        }
    }

    /**
     * Provides a String key to distinguish the request for a specific ThrottlesRule and a rolling window.
     *
     * @param request the HttpServletRequest object to the URl
     * @param rule the {@link ActionRule} that applies for the request URI
     * @param throttles the ThrottlesRule that decides the capacity and scope to maintain for the request
     * @param throttlesName the name of the throttles rule
     * @return the external key if provided, else the user id, else the remote IP address
     */
    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName) {
        Object externalThrottleKey = MDHThreadLocal.getAdditionalInfo(externalThrottleKeyStr);
        if (externalThrottleKey != null) {
            MDHThreadLocal.removeAdditionalInfo(externalThrottleKeyStr);
            return externalThrottleKey.toString();
        }
        else if(MDHThreadLocal.getUserId() != null){
            return MDHThreadLocal.getUserId().toString();
        }
        return ((SecurityRequestWrapper)request).getRemoteUserIPAddr();
    }

    /**
     * Provides a list of throttle rules applicable for a given URL
     *
     * @param request the HttpServletRequest object to the URl
     * @param rule the ActionRule that applies for the request URI
     * @return the throttles rule list
     */
    public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule rule) {
        String uri = SecurityUtil.getRequestPath(request);
        if ((uri.startsWith(apiV3URI)) && (uri.endsWith(upload) || uri.endsWith(underscore_upload))) {
            List<ThrottlesRule> rules = new ArrayList<>();
            ThrottlesRule throttles = new ThrottlesRule(ThrottlesRule.Windows.ROLLING, ThrottlesRule.Scopes.APPSERVER, throttleKey, uploadThrottleName, false);
            int throttleLimit;
            try {
                throttleLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(uploadThrottleLimit, fileAttachment));
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Unexpected error occurred in feting the throttle limit from globalConfig", exception);
                throttleLimit = 15;
            }

            ThrottleRule throttle = new RollingWindowThrottleRule("1m", throttleLimit, "5m");    //No I18N
            throttles.addThrottle(throttle);
            rules.add(throttles);
            return rules;
        }
        return null;
    }

    /**
     * Helps to indicate whether throttling is disabled and hence no throttle rules be applied.
     *
     * @param request the HttpServletRequest object to the URI
     * @param rule the ActionRule rule that applies to the URI
     * @return boolean - if the throttling disabled or not
     */
    public boolean isDOSControlDisabled(HttpServletRequest request, ActionRule rule) {
        if(Boolean.TRUE.equals(request.getAttribute(isImportOperation))){
            return true;
        }
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
