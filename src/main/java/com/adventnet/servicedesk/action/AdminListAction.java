/*
 * Fills the admin list page from one of three table models, chosen by which request parameters are
 * present. It then forwards to showList with that model's column names and rows as request
 * attributes.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /AdminList.do?task=...: the first page of an admin list, its columns and rows. With vendorID
 * and/or componentID: the vendor prices of a product or vendor; with search: the requesters that
 * match the text.
 */
public class AdminListAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdminSelectQueryUtil util = AdminSelectQueryUtil.getInstance();
		String vendorID = request.getParameter("vendorID");
		String componentID = request.getParameter("componentID");
		String search = request.getParameter("search");
		CVTableModel model;
		// A vendor or component id takes precedence over search and task. Either id may be absent
		// and is then passed as null. A non-numeric id makes Long.valueOf throw
		// NumberFormatException, which leaves the action.
		if (vendorID != null || componentID != null) {
			model = util.getCVModel(vendorID == null ? null : Long.valueOf(vendorID), componentID == null ? null : Long.valueOf(componentID));
		} else if (search != null) {
			// The search text becomes a user criteria that runs through the custom view manager.
			// The select query's second argument is null.
			CustomViewRequest list = new CustomViewRequest(util.getUserSelectQuery(util.getUserSearchCriteria(search), null));
			model = (CVTableModel) ResourcesUtil.getInstance().getCustomViewManager().getData(list).getModel();
		} else {
			// With none of the three parameters present, the task parameter alone picks the list,
			// and it is passed even when absent (null).
			model = util.getCVModel(request.getParameter("task"));
		}
		request.setAttribute("columns", model.getColumnNames());
		request.setAttribute("rows", model.getRows());
		return mapping.findForward("showList");
	}
}
