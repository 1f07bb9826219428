/*
 * Exercises the request security provider's three hooks: role checks on URL rules, upload
 * throttling and the key it throttles by, and the file rule applied to an upload. Each test checks
 * behaviour both end to end, through HTTP calls to TestServer, and by calling the provider
 * directly with fixture requests. Some steps store a user id, an extra value or a credential in
 * thread-local state, so clearThread empties that state after every test. GlobalConfig flags are
 * switched by SQL, and the tests set the DISABLE_THROTTLES and REMOVE_EXIF_METADATA flags back to
 * false once their checks are done.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SdpSecurityProviderTest {

	/**
	 * JUnit 5 creates a new test instance for each test method by default, so each test gets its
	 * own provider for the direct calls.
	 */
	private final SdpSecurityProvider provider = new SdpSecurityProvider();

	@AfterEach
	void clearThread() {
		// Without these two resets, a user id, external throttle key or credential set by one test
		// would still be present for the next test run on the same thread.
		MDHThreadLocal.clear();
		// In AuthUtil a null credential removes the thread's value instead of storing null.
		AuthUtil.setUserCredential(null);
	}

	@Test
	void authorizesByTheRolesOfTheUrlRule() throws Exception {
		// A guest asking for a URL whose rule it lacks the roles for gets 403, with UNAUTHORISED
		// in the body; the administrator gets 200 for the same URL.
		HttpResponse<String> refused = TestServer.get("guest", "/api/v3/tfa_settings");
		assertEquals(403, refused.statusCode());
		assertTrue(refused.body().contains("UNAUTHORISED"));
		assertEquals(200, TestServer.get("administrator", "/api/v3/tfa_settings").statusCode());
		// dynamic roles: a technician of the helpdesk
		assertEquals(403, TestServer.get("guest", "/api/v3/tfa_enabled_resources").statusCode());
		assertEquals(200, TestServer.get("administrator", "/api/v3/tfa_enabled_resources").statusCode());

		// User id 4 and account id 2 with an empty role list; the id is above zero, so this
		// credential does not count as empty.
		AuthUtil.setUserCredential(new Credential(4, 2, List.of()));
		HttpServletRequest logs = Fixtures.request(Map.of("getContextPath", "/logs"));
		// The fixture request gives /logs as its context path, and the expected outcome is an
		// IAMSecurityException with the message URL_RULE_NOT_CONFIGURED rather than a role
		// decision.
		assertEquals("URL_RULE_NOT_CONFIGURED", assertThrows(IAMSecurityException.class, () -> provider.authorize(logs, null, new ActionRule(Map.of("roles", "SDAdmin")))).getMessage());
		// A check that fails refuses the request.
		HttpServletRequest failing = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			// Every method called on this request throws, so any request data the provider reads
			// fails.
			throw new IllegalStateException(method.getName());
		});
		// The failure is expected to come out as an UNAUTHORISED IAMSecurityException and not as
		// the IllegalStateException that the request threw.
		assertEquals("UNAUTHORISED", assertThrows(IAMSecurityException.class, () -> provider.authorize(failing, null, new ActionRule(Map.of("roles", "SDAdmin")))).getMessage());
	}

	@Test
	void throttlesUploadsByExternalKeyUserOrAddress() throws Exception {
		// With the limit at 2, the administrator's third upload within this test is the first to
		// be refused.
		Fixtures.sql("UPDATE GlobalConfig SET PARAMVALUE = '2' WHERE PARAMETER = 'Upload_Throttle_Limit'");
		String upload = "/api/v3/requests/7/upload";
		// The first two posts get past the throttle and are answered 405; the third gets 429.
		assertEquals(405, TestServer.post("administrator", upload, Map.of()).statusCode());
		assertEquals(405, TestServer.post("administrator", upload, Map.of()).statusCode());
		assertEquals(429, TestServer.post("administrator", upload, Map.of()).statusCode());
		// The guest has a count of its own, so its first post is answered 405 even though the
		// administrator is already over the limit.
		assertEquals(405, TestServer.post("guest", upload, Map.of()).statusCode());
		Fixtures.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'DISABLE_THROTTLES'");
		// With throttles disabled, a fourth post by the administrator is not refused with 429.
		assertEquals(405, TestServer.post("administrator", upload, Map.of()).statusCode());
		Fixtures.sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'DISABLE_THROTTLES'");

		HttpServletRequest request = new SecurityRequestWrapper(Fixtures.request(Map.of("getRemoteAddr", "127.0.0.2", "getAttribute", Boolean.TRUE)));
		MDHThreadLocal.setUserId(3L);
		MDHThreadLocal.setAdditionalInfo("externalThrottleKey", "import-7");
		// The external throttle key comes first and wins over user id 3.
		assertEquals("import-7", provider.getDynamicThrottlesKey(request, null, null, "upload"));
		// The same request now gives the user id "3", so the external key does not serve a second
		// lookup.
		assertEquals("3", provider.getDynamicThrottlesKey(request, null, null, "upload"));
		MDHThreadLocal.setUserId(null);
		// With no user id left, the remote address is the key.
		assertEquals("127.0.0.2", provider.getDynamicThrottlesKey(request, null, null, "upload"));
		// The wrapped request above, whose fixture returns TRUE from getAttribute, is expected to
		// report DoS control as disabled.
		assertTrue(provider.isDOSControlDisabled(request, null));
	}

	@Test
	void givesTheAttachmentRuleOfAnUpload() throws Exception {
		UploadedFileItem item = new UploadedFileItem("attachment", "photo.jpg");
		// An upload under /api/v3/requests gets the extension allow-list and a 10240 KB limit.
		assertEquals("attachment: [jpg, jpeg, png, gif, pdf, txt, docx, xlsx, zip], at most 10240 KB", provider.getDynamicFileRule(upload("/api/v3/requests/7/_upload"), null, item).toString());
		// The upload_new_extension path allows any file type but keeps the same size limit.
		assertEquals("attachment: any file, at most 10240 KB", provider.getDynamicFileRule(upload("/api/v3/attachment_settings/upload_new_extension"), null, item).toString());
		// A path with no upload rule gives null.
		assertNull(provider.getDynamicFileRule(upload("/HomePage.do"), null, item));

		Fixtures.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'REMOVE_EXIF_METADATA'");
		HttpServletRequest request = upload("/AttachmentAction.do");
		// With REMOVE_EXIF_METADATA on, getUpdatedFileRule takes the rule from getDynamicFileRule
		// and adds EXIF metadata removal to it.
		assertEquals("attachment: [jpg, jpeg, png, gif, pdf, txt, docx, xlsx, zip], at most 10240 KB, EXIF metadata removed",
				provider.getUpdatedFileRule(request, null, item, provider.getDynamicFileRule(request, null, item)).toString());
		Fixtures.sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'REMOVE_EXIF_METADATA'");
	}

	/**
	 * Builds a fixture request whose only configured value is the servlet path, which is all that
	 * getDynamicFileRule is given here.
	 */
	private static HttpServletRequest upload(String path) {
		return Fixtures.request(Map.of("getServletPath", path));
	}
}
