package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

/**
 * Does the security filter framework's part for an uploaded file: asks SdpSecurityProvider for
 * the rule of a file uploaded to the path (first argument, else a request's attachment upload)
 * and prints it.
 */
public class UploadRuleExample {

	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : "/api/v3/requests/1/_upload";
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(UploadRuleExample.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, arguments) -> "getServletPath".equals(method.getName()) ? path : null);
		SdpSecurityProvider provider = new SdpSecurityProvider();
		UploadedFileItem item = new UploadedFileItem("attachment", "photo.jpg");
		UploadFileRule rule = provider.getDynamicFileRule(request, null, item);
		System.out.println(path + ": " + (rule == null ? "no upload rule" : provider.getUpdatedFileRule(request, null, item, rule)));
	}
}
