package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * Attachments: what may be uploaded, from the attachment settings (GlobalConfig FileAttachment:
 * Allowed_Extensions, Max_Size_In_KB).
 */
public class AttachmentAPIUtil {

	private static AttachmentAPIUtil attachmentAPIUtil = null;

	public static synchronized AttachmentAPIUtil getInstance() {
		if (attachmentAPIUtil == null) {
			attachmentAPIUtil = new AttachmentAPIUtil();
		}
		return attachmentAPIUtil;
	}

	/**
	 * The rule for a file uploaded in the field: the allowed extensions (any with allowAllFiles)
	 * and the largest size.
	 */
	public UploadFileRule getUploadFileRule(HttpServletRequest request, String fileName, String fieldName, boolean allowAllFiles) {
		try {
			GlobalConfigUtil settings = GlobalConfigUtil.getInstance();
			long maxSize = Long.parseLong(settings.getGlobalConfigValue("Max_Size_In_KB", "FileAttachment"));
			return new UploadFileRule(fieldName, allowAllFiles ? null : Arrays.asList(settings.getGlobalConfigValue("Allowed_Extensions", "FileAttachment").split(",")), maxSize);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the attachment settings", e);
		}
	}
}
