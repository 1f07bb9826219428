package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /SupportAction.do, the contact-support page: the form filled in (supportRequestForm);
 * operation=createSupportFile creates the support file (supportFile, in server/support/<userId>/);
 * operation=sendMail mails the support request (mailStatus).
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
		} else if ("sendMail".equals(operation)) {
			request.setAttribute("mailStatus", SupportZipUtil.getInstance().sendMail(wrapper));
		}
		SupportZipUtil.getInstance().fillSupportBean(wrapper);
		return mapping.findForward("supportPage");
	}
}
