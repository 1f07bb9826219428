package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.form.SupportRequestBean;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * /SupportAction.do, the contact-support page: the form filled in (supportRequestForm);
 * operation=createSupportFile creates the support file (supportFile, in server/support/<userId>/);
 * operation=upload (multipart, field file) stores a file to attach in server/bin/Attachments/Support/<userId>/
 * while that folder stays within 50 MB (uploadStatus); operation=sendMail mails the support request (mailStatus).
 */
public class SupportAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SDRequestWrapper wrapper = new SDRequestWrapper(request);
		String operation = request.getParameter("operation");
		if ("createSupportFile".equals(operation)) {
			SupportZipUtil.getInstance(ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId()));
			String fileName = SupportZipUtil.fileName;
			SupportZipUtil.createSupportZip(fileName);
			request.setAttribute("supportFile", fileName + ".zip.gz");
		} else if ("upload".equals(operation)) {
			request.setAttribute("uploadStatus", upload(((SupportRequestBean) form).getFile()));
		} else if ("sendMail".equals(operation)) {
			request.setAttribute("mailStatus", SupportZipUtil.getInstance().sendMail(wrapper));
		}
		SupportZipUtil.getInstance().fillSupportBean(wrapper);
		return mapping.findForward("supportPage");
	}

	/**
	 * Stores the uploaded file (Struts gives its bare name) in the folder sendMail attaches the named files from,
	 * unless the folder would pass 50 MB; the upload's temporary data is dropped.
	 */
	private String upload(FormFile file) throws Exception {
		File folder = new File(ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "bin" + File.separator + "Attachments" + File.separator + "Support"
				+ File.separator + ServiceDeskUtil.getInstance().getUserId());
		try {
			if (SupportZipUtil.getFileSize(folder, file.getFileSize()) > 52428800L) {
				return "The files to attach may not exceed 50 MB in all";
			}
			try (InputStream in = file.getInputStream()) {
				FileUtils.copyInputStreamToFile(in, new File(folder, file.getFileName()));
			}
			return "Uploaded Successfully";
		} finally {
			file.destroy();
		}
	}
}
