package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportDesigner extends CoreReportDesigner
{

	/**
	 * User whose report properties this designer reads and writes; it is also the technician whose
	 * groups and queues are looked up in the queue-restricted path. Until a constructor or
	 * setUserID sets it, it is null, and property keys are built from the text "null".
	 */
	private Long ownerId = null;
	/**
	 * Cached by alterCustomReportSQL from getSelectedModuleName; alterFinalReportSQL only logs it,
	 * so it holds whatever the last alterCustomReportSQL call resolved.
	 */
	private String moduleName = null;
	private static Logger logger = Logger.getLogger(CustomReportDesigner.class.getName());
    public CustomReportDesigner()
    {
    }
    /**
     * Passes the id to the base designer and keeps a local copy, so the property keys built here
     * and the base class's user stay the same.
     */
    public CustomReportDesigner(Long userId)
    {
        super(userId);
        ownerId = userId;
    }
	
	/**
	 * Updates both the base designer's user and ownerId, so later property keys and group lookups
	 * use the new user.
	 */
	public void setUserID(Long userId){
		super.setUserID(userId);
        this.ownerId = userId;
		
	}
	
	/**
	 * Stores the list under ownerId plus "_criteriaDetails", so user 5 writes to
	 * "5_criteriaDetails"; getCriteriaDetails reads the same key back.
	 */
	public void setCriteriaDetails(ArrayList criteriaDetails)throws Exception
    {
		ReportUtil.getObject().setUserReportProperties(ownerId+"_criteriaDetails",criteriaDetails);
	}
		
	/**
	 * Returns the list stored by setCriteriaDetails for the same ownerId, or whatever ReportUtil
	 * yields when nothing was stored.
	 */
	public ArrayList getCriteriaDetails()
    {
		ArrayList criteriaDetails = (ArrayList)ReportUtil.getObject().getUserReportProperties(ownerId+"_criteriaDetails");
		return criteriaDetails;
	}
	

	/**
	 * Mutates and returns the given query. In order, it adds module joins for request tasks, notes
	 * and conversations, then the restriction block when isRestrctionApplicable is true, then the
	 * purchase-order status filter, project membership, the change trash filter and module
	 * permission criteria. The restricted path returns early for modules it does not list, so
	 * those later steps are skipped for them.
	 */
	public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql, Long userId) throws Exception
    {
		moduleName = getSelectedModuleName();
        // Report id stored under userId plus "_reportId"; only the purchase-order branch below
        // compares it.
        Long reportId = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_reportId");
        logger.log(Level.INFO, "***"+" moduleName is "+moduleName);
        boolean isRequestReport = false;
		boolean isArchivedReport = false;
		Criteria shareCriteria = null;
		// Computed once here, but the CI branch can clear it for requester users before site
		// criteria are added.
		boolean applySiteRestriction = isRestrctionApplicable(userId);

		AeSdpBridgeInterface sdpBridge = null;
		// The bridge is created by reflection only when isServiceDeskBuild is true. It supplies
		// the share, site-and-group, group, project and module permission criteria used below.
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}

		// The share criteria exists only when the report setting "includeShare" is the string
		// "true"; request reports later OR it in, so shared requests stay visible.
		if (ReportUtil.getInstance().getReportSettingVariables().get("includeShare").equals("true")) {
			shareCriteria = sdpBridge.getShareRequestCriteria(userId, "wo");
		}

		// Chains TaskDetails to WorkOrderToTaskDetails to WorkOrder under alias wotask, which the
		// restriction code uses as the base alias for this module. Each addJoin sits in its own
		// try, so an exception from the first still lets the second be attempted.
		if("request.tasks".equals(moduleName)){
			try
			{
				String base[] = {"TASKID"};
		    	String reference[] = {"TASKID"};
		    	sql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails",base,reference,"taskdet","wototaskdet", 1));
			}
             catch(Exception ex)
            {
                ex.getMessage();
            }
			
			try
			{
				String base[] = {"WORKORDERID"};
		    	String reference[] = {"WORKORDERID"};
		    	sql.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder",base,reference,"wototaskdet","wotask", 1));
			}
             catch(Exception ex)
            {
                ex.getMessage();
            }
		}

        // Links Notes through WorkOrderNotes to WorkOrder under alias wo, the alias the request
        // restriction code expects for this module; failures are swallowed as above.
        if("request.reports.notes".equals(moduleName)){
			try
			{
				String base[] = {"NOTESID"};
		    	String reference[] = {"NOTESID"};
		    	sql.addJoin(new Join("Notes", "WorkOrderNotes",base,reference,"note","wo_note", 1));
			}
             catch(Exception ex)
            {
                ex.getMessage();
            }
			
			try
			{
				String base[] = {"WORKORDERID"};
		    	String reference[] = {"WORKORDERID"};
		    	sql.addJoin(new Join("WorkOrderNotes", "WorkOrder",base,reference,"wo_note","wo", 1));
			}
             catch(Exception ex)
            {
                ex.getMessage();
            }
		}

		// Links RequestNotification through Notify_WorkOrder to WorkOrder under alias wo, so
		// conversation reports can be restricted like other request reports.
		if("request.reports.conversation".equals(moduleName)){
			try
			{
				String base[] = {"NOTIFICATIONID"};
		    	String reference[] = {"NOTIFICATIONID"};
		    	sql.addJoin(new Join("RequestNotification", "Notify_WorkOrder",base,reference,"req_notif","wo_notif", 1));
			}
             catch(Exception ex)
            {
                ex.getMessage();
            }
			
			try
			{
				String base[] = {"WORKORDERID"};
		    	String reference[] = {"WORKORDERID"};
		    	sql.addJoin(new Join("Notify_WorkOrder", "WorkOrder",base,reference,"wo_notif","wo", 1));
			}
             catch(Exception ex)
            {
                ex.getMessage();
            }
		}
		 
        if(applySiteRestriction){
			logger.log(Level.INFO,"***"+" YES ITS RESTRICTED");
			String baseTable = null;
			String refTable = null;
			Criteria restrictionCriteria = null;
			Criteria ownerCrit = null;
			Criteria requesterCrit = null;
            // Classifies the module: the request-style modules set isRequestReport, the archive
            // module sets isArchivedReport, and every other module leaves both false.
            if("sdp.header.survey".equals(moduleName) || "sdp.home.summary.allRequestsTitle".equals(moduleName) || "sdp.header.requests".equals(moduleName) || "sdp.header.timespent".equals(moduleName) || "sdp.requests.viewrequest.servicerequests".equals(moduleName) || "sdp.report.title.incidentrequest".equals(moduleName) || "request.metrics.report".equals(moduleName) ||  "request.tasks".equals(moduleName) || "request.reports.notes".equals(moduleName) || "request.reports.conversation".equals(moduleName) ||
"sdp.folder.timeAnalysis.status".equals(moduleName) || "sdp.folder.timeAnalysis.technician".equals(moduleName) || "sdp.folder.timeAnalysis.group".equals(moduleName))
			{
				isRequestReport = true;
			} 
			else if("sdp.archive.arcRequests".equals(moduleName)){
				isArchivedReport = true;
			}
			
			// Site restriction is used unless the module is a request or archive report and the
			// user holds ViewScopedReq or ViewQueueReq. For example, a request module with
			// ViewScopedReq goes to the ownership branch, while a change module goes to site
			// restriction regardless of role.
			if (!((isRequestReport ||isArchivedReport) && ((ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq" , userId ))||(ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq" , userId))))) {
				logger.log(Level.INFO,"***"+" ELSE BLOCK YES ITS RESTRICTED");
				// Picks the base and referenced table aliases per module; the alias pair must
				// match the aliases in the query, because site criteria and joins below are
				// written against them.
				if ("sdp.reports.newreport.module.wsalone".equals(moduleName) || "sdp.reports.newreport.module.serveralone".equals(moduleName) || "sdp.folder.allcomputers".equals(moduleName) || "sdp.inventory.assets.all".equals(moduleName))
            	{
	            	baseTable = "resource";
	            	refTable  = "resLocation";
            	}
				else if("sdp.home.summary.allRequestsTitle".equals(moduleName) || "sdp.header.requests".equals(moduleName) ||"sdp.header.timespent".equals(moduleName) ||"sdp.report.title.incidentrequest".equals(moduleName)  ||"sdp.requests.viewrequest.servicerequests".equals(moduleName) || "request.metrics.report".equals(moduleName) || "sdp.folder.timeAnalysis.status".equals(moduleName)|| "sdp.folder.timeAnalysis.technician".equals(moduleName)|| "sdp.folder.timeAnalysis.group".equals(moduleName) || "request.reports.notes".equals(moduleName) || "request.reports.conversation".equals(moduleName))
				{
					baseTable = "wo";
					refTable  = "wo";
				}	
				else if("request.tasks".equals(moduleName)){

					baseTable = "wotask";
					refTable  = "wotask";
				}else if("ae.report.module.softwareby.site".equals(moduleName)){
					baseTable = "scd";
					refTable = "scd";
				}
				else if("sdp.header.survey".equals(moduleName))
				{
					baseTable = "srrm";
					refTable  = "wo";
				}
				else if("sdp.header.changes".equals(moduleName) ){
					baseTable = "chdt";
					refTable = "chdt";
				}
				else if("sdp.header.problems".equals(moduleName) ){
					baseTable = "prob";
					refTable = "prob";
				}
			    else if("sdp.archive.arcRequests".equals(moduleName))
				{

					baseTable = "arcwo";
					refTable  = "arcwo";
				}
				else if("sdp.reports.tasks".equals(moduleName)){
					refTable = "taskdet";
					baseTable = "taskdet";
				}
				else if("sdp.requests.common.worklog".equals(moduleName)){
					refTable = "chargestable";
					baseTable = "chargestable";
				}
				else if("problem.tasks".equals(moduleName)){
					refTable = "taskprob";
					baseTable = "taskprob";
				}
				else if("change.tasks".equals(moduleName)){
					refTable = "taskchange";
					baseTable = "taskchange";
				}
				else if("release.tasks".equals(moduleName)){
					refTable = "reltask";
					baseTable = "reltask";
				}
				else if("projects.tasks".equals(moduleName)){
					refTable = "taskproject";
					baseTable = "taskproject";
				}
				else if("milestone.tasks".equals(moduleName)){
					refTable = "taskmilestone";
					baseTable = "taskmilestone";
				}else{
					String ciTable = "CI";
					String siteTable = "SDOrganization";
					boolean isCITableJoined = false;
					List innerTables =sql.getTableList();
					for(Object tableobj : innerTables){
						Table tableobject = (Table) tableobj;
						
						if(ciTable.equals(tableobject.getTableName())){
							isCITableJoined = true;
							if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
								applySiteRestriction = false;
							}
							break;
						}
					}

					

					if(isCITableJoined && applySiteRestriction ){
						addSiteCriteria (sql , null , userId , "ci" , ciTable, true);
					}
					return sql;
				}
					
				// When both aliases are the same, the site column sits on the query's own table,
				// so size becomes -1 to skip the scan. Otherwise the joins are searched for one
				// whose base and referenced aliases match exactly, e.g. srrm to wo for survey
				// reports.
				if(baseTable != null && refTable != null){
					List joins = sql.getJoins();
					boolean isRSLTableJoined = false;
					int size = (joins != null)? joins.size() : 0;
					if(baseTable.equals(refTable)){
						size = -1;
						isRSLTableJoined = true;
					}
					if(size > 0){
						Join join = null;
						for(int i =0; i < size; i++)
						{
							join = (Join) joins.get(i);
							if((baseTable.equals(join.getBaseTableAlias())) && (refTable.equals(join.getReferencedTableAlias())))
							{
								isRSLTableJoined = true;
								break;
							}
						}
					}
					// Adds only the join that links the report's table to the table holding the
					// site column, and only when that link is not already present.
					if(!isRSLTableJoined)
					{
						if ("sdp.reports.newreport.module.wsalone".equals(moduleName) || "sdp.reports.newreport.module.serveralone".equals(moduleName) || "sdp.folder.allcomputers".equals(moduleName))
						{ 
							String[] base ={"WORKSTATIONID"};
							String[] ref={"RESOURCEID"};	
							sql.addJoin(new Join("SystemInfo", "ResourceLocation",base,ref,"workstation","resLocation",1));
						}
						else if ("sdp.inventory.assets.all".equals(moduleName) || "sdp.header.resources".equals(moduleName))
						{
							String base[] = {"RESOURCEID"};
							String reference[] = {"RESOURCEID"};
							sql.addJoin(new Join("Resources", "ResourceLocation", base, reference, "resource", "resLocation", 1));	
						}
						else if("sdp.header.survey".equals(moduleName)){
							String base[] = {"WORKORDERID"};
							String reference[] = {"WORKORDERID"};
							sql.addJoin(new Join("SurveyResponseRequestMapping","WorkOrder",base,reference,"srrm","wo",1));
						}
					}
					
					
					// Joins WorkOrder under baseTable to WorkOrderStates as wos, so wos.OWNERID
					// can be used by addSiteCriteriaForRequestReport; an exception from addJoin is
					// swallowed.
					if(isRequestReport)
					{
						try
						{
							String base[] = {"WORKORDERID"};
							String reference[] = {"WORKORDERID"};
							sql.addJoin(new Join("WorkOrder", "WorkOrderStates", base, reference, baseTable, "wos", 2));
						}
						 catch(Exception ex)
						{
							ex.getMessage();
						}
					}
					
					// Each module family gets its own form of site criteria: resource modules go
					// through the ResourceLocation site subquery, others through per-site ids on
					// their own alias, request and archive reports through their dedicated
					// helpers.
					if(applySiteRestriction)
					{
						if("sdp.reports.newreport.module.wsalone".equals(moduleName) || "sdp.reports.newreport.module.serveralone".equals(moduleName) || "sdp.folder.allcomputers".equals(moduleName) || "sdp.inventory.assets.all".equals(moduleName) || "sdp.header.resources".equals(moduleName) || "sdp.header.software".equals(moduleName)) //ResourceLocation
						{
							addSiteCriteria(sql,null,userId,"resLocation", "ResourceLocation", false);
						}
						else if("sdp.header.changes".equals(moduleName)){
							// MSP licences use per-site ids on chdt. Otherwise the bridge's
							// site-and-group criteria for "-2" is ANDed onto the existing
							// criteria; when either side is null, the query's criteria is set to
							// the bridge criteria exactly as returned.
							if(ServiceDeskUtil.getInstance().isMSPLicense()){
								addSiteCriteria(sql,null,userId,"chdt", "ChangeDetails", true);
							} else {
								Criteria SGRCrit = sdpBridge.getSiteAndGroupRestrictionCriteriaForChange("-2","chdt"); 
								Criteria existingCrit = sql.getCriteria();
								if (existingCrit == null || SGRCrit == null) {
									sql.setCriteria(SGRCrit);
								} else {
									SGRCrit = SGRCrit.and(existingCrit);
									sql.setCriteria(SGRCrit);
								}
							}
						}
						else if("sdp.header.problems".equals(moduleName)){
							addSiteCriteria(sql,null,userId,"prob", "Problem", true);
							
							// After site criteria, problems also get group restriction, which
							// refers to ProblemToQueue. That join is added only when the table is
							// not already in the query, so it is never joined twice, and then the
							// group criteria is merged in.
							Criteria grpCrit = sdpBridge.getGroupRestrictionCriteria("prob");

							if (grpCrit != null) {
								boolean isQueuePresent =false;
								ArrayList queueTable = new ArrayList();
								queueTable.add("ProblemToQueue");
								List innerTables =sql.getTableList();
								for(Object tableobj : innerTables){
									Table tableobject = (Table) tableobj;


									if(queueTable.contains(tableobject.getTableName())){
										isQueuePresent = true;
										break;
									}
						}
								if (!isQueuePresent) {
                                    String[] base = {"PROBLEMID"};
							        String[] reference = {"PROBLEMID"};
                                    sql.addJoin(new Join("Problem","ProblemToQueue",base,reference,"prob","ProblemToQueue",1));
								}

								sql.setCriteria(SDPAPIUtil.mergeCriteria(sql.getCriteria(), grpCrit));
						}
						
						}
						else if("ae.report.module.softwareby.site".equals(moduleName)){
							addSiteCriteria(sql,null,userId,"scd", "SWComplianceBySite", true);
						}

						else if(isRequestReport)
						{

							addSiteCriteriaForRequestReport(sql,userId,shareCriteria);
						}
						else if(isArchivedReport)
						{
							addSiteCriteriaForArchive(sql,userId);
					   }
					}
				}
			}
			else{
	        if("sdp.home.summary.allRequestsTitle".equals(moduleName) || "sdp.header.requests".equals(moduleName) ||"sdp.header.timespent".equals(moduleName) ||"sdp.report.title.incidentrequest".equals(moduleName)  ||"sdp.requests.viewrequest.servicerequests".equals(moduleName) || "request.metrics.report".equals(moduleName) || "sdp.folder.timeAnalysis.status".equals(moduleName)|| "sdp.folder.timeAnalysis.technician".equals(moduleName)|| "sdp.folder.timeAnalysis.group".equals(moduleName) || "request.reports.notes".equals(moduleName)|| "request.reports.conversation".equals(moduleName)) //WorkOrder
	        {
	        	baseTable = "wo";
	        	refTable = "wo";
	        }
	        else if("request.tasks".equals(moduleName)){
				baseTable = "wotask";
				refTable  = "wotask";
			}else if("sdp.header.survey".equals(moduleName)){
				baseTable = "srrm";
				refTable  = "wo";
			}
            else if("sdp.archive.arcRequests".equals(moduleName))
			{
				baseTable = "arcwo";
				refTable  = "arcwo";
			}else{
				return sql;
			}
            // Same join check as in the site branch; only survey reports need an extra link, from
            // SurveyResponseRequestMapping to WorkOrder.
            if(baseTable != null && refTable != null)
            {
            	List joins = sql.getJoins();
				boolean isRSLTableJoined = false;
				int size = (joins != null)? joins.size() : 0;
				if(baseTable.equals(refTable)){
					size = -1;
					isRSLTableJoined = true;
				}
				if(size > 0){
					Join join = null;
					for(int i =0; i < size; i++)
					{
						join = (Join) joins.get(i);
						if((baseTable.equals(join.getBaseTableAlias())) && (refTable.equals(join.getReferencedTableAlias())))
						{
							isRSLTableJoined = true;
							break;
						}
					}
				}
            	if(!isRSLTableJoined){
					if("sdp.header.survey".equals(moduleName)){
						String[] base ={"WORKORDERID"};
				    	String[] ref={"WORKORDERID"};	
				    	sql.addJoin(new Join("SurveyResponseRequestMapping", "WorkOrder",base,ref,"srrm","wo",1));
					} 	
				}
                if(isRequestReport)
				{
					try
					{
						String base[] = {"WORKORDERID"};
						String reference[] = {"WORKORDERID"};
						sql.addJoin(new Join("WorkOrder", "WorkOrderStates", base, reference, baseTable, "wos", 2));
					}
					 catch(Exception ex)
					{
						ex.getMessage();
					}
				}
				
            }
			 // The owner and requester criteria are built in finally, so they exist whatever
			 // addJoin does. The owner criterion uses the wos alias from the WorkOrderStates join.
			 // For survey reports the requester column is taken from alias wo rather than srrm.
			 if(isRequestReport)
				{
					try
					{
						String base[] = {"WORKORDERID"};
						String reference[] = {"WORKORDERID"};
						sql.addJoin(new Join("WorkOrder", "WorkOrderStates", base, reference, baseTable, "wos", 2));
					}
					 catch(Exception ex)
					{
						ex.getMessage();
					}
					finally{
						ownerCrit = new Criteria(Column.getColumn("wos","OWNERID"), userId, 0);
						String baseTableName = baseTable;
						logger.log(Level.INFO,"Base Table Name - 1" +baseTableName);
						if("sdp.header.survey".equals(moduleName))
						{
							baseTableName = "wo";
							logger.log(Level.INFO,"Base Table Name - 2" +baseTableName);
						}
					 	requesterCrit = new Criteria(Column.getColumn(baseTableName,"REQUESTERID"), userId, 0);
				 	}
			   }
            else if (isArchivedReport){
	            // Archived requests carry owner and requester columns on arcwo itself, so no join
	            // is needed.
	            ownerCrit = new Criteria(Column.getColumn("arcwo","OWNERID"), userId, 0);
				requesterCrit = new Criteria(Column.getColumn("arcwo","REQUESTERID"), userId, 0);
			}
			Criteria queueCrit = null;
			Criteria finalCrit = sql.getCriteria();    
			// Scoped viewers see rows they own or requested, plus shared ones for request reports,
			// all ANDed onto any existing filter: an existing filter C becomes C AND (owner OR
			// requester OR share).
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq" , userId )){
	        	if(finalCrit != null){
					if (isRequestReport && shareCriteria != null) {
						finalCrit = finalCrit.and(ownerCrit.or(requesterCrit).or(shareCriteria));		
					}
					else {
						finalCrit = finalCrit.and(ownerCrit.or(requesterCrit));
					}
				}
				else{
					if (isRequestReport && shareCriteria != null) {
						finalCrit = ownerCrit.or(requesterCrit).or(shareCriteria);			
					}
					else {
						finalCrit = ownerCrit.or(requesterCrit);
					}
				}
				sql.setCriteria(finalCrit);
			}
			else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq" , userId )){
				String woAlias = workOrderTableAliasName(sql);
				if(isRequestReport && woAlias != null){
					ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(ownerId);
					Object groupIds[] = null;
					if(!groupList.isEmpty()){
						groupIds = groupList.toArray();
					}else{
						groupIds = new Long[1];
				 		groupIds[0] = new Long(-1);
					}
					try
					{
						String base[] = {"WORKORDERID"};
						String reference[] = {"WORKORDERID"};
						sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", base,reference,woAlias,"woq", 1));
					}
					catch(Exception ex){
						ex.getMessage();
					}

					queueCrit = new Criteria(Column.getColumn("woq", "QUEUEID"),groupIds,8);
				}	
                else if(isArchivedReport){
					// Archived rows are matched by queue and site name text. Each queue of the
					// technician adds (QUEUENAME and SITENAME) joined by OR; for example, queues A
					// in site S1 and B in site S2 give (A and S1) or (B and S2).
					DataObject techQueueDataObject = ServiceDeskUtil.getInstance().getTechnicianQueueDO(ownerId);
					if(!techQueueDataObject.isEmpty()){
						 Iterator queNameItr = techQueueDataObject.getRows("QueueDefinition");
						 String queueName = null;
						 Long queueSiteId  = null;
						 while(queNameItr.hasNext()){
						 	Row queueRow = (Row) queNameItr.next();
							Criteria c =null;
							queueName = (String) queueRow.get("QUEUENAME");
							queueSiteId = (Long) queueRow.get("SITEID");
							if(queueCrit == null)
							{
								queueCrit = new Criteria(Column.getColumn("arcwo", "QUEUENAME"),queueName,0);
								queueCrit = queueCrit.and( new Criteria(Column.getColumn("arcwo", "SITENAME"),ServiceDeskUtil.getInstance().getSiteName(queueSiteId),0));
							}
							else
							{
								c = new Criteria(Column.getColumn("arcwo", "QUEUENAME"),queueName,0);
								c = c.and(new Criteria(Column.getColumn("arcwo", "SITENAME"),ServiceDeskUtil.getInstance().getSiteName(queueSiteId),0));
								queueCrit = queueCrit.or(c);
							}
						}
					}
				}

				// Owning or having requested a row always grants visibility alongside queue
				// membership. Shares are added for request reports, and the result is ANDed onto
				// the existing filter, or becomes the filter when there is none.
				if(queueCrit != null)
				{
					queueCrit = queueCrit.or(ownerCrit.or(requesterCrit));
				}
				else
				{
					queueCrit = ownerCrit.or(requesterCrit);
				}
				if (isRequestReport && shareCriteria != null) {
					queueCrit=queueCrit.or(shareCriteria);
				}
				if(finalCrit != null){ 
					finalCrit = finalCrit.and(queueCrit);
					sql.setCriteria(finalCrit);
				}
				else
				{
					sql.setCriteria(queueCrit);
				}

				
			}
			// Applies the dashboard widget site stored under WIDGET_<userId>_SITEID. The value -2
			// means all sites and adds nothing, -1 becomes a null SITEID match, and any other id,
			// e.g. 7, restricts baseTable.SITEID to 7.
			if(isRequestReport){

				Long siteId = (Long)ReportUtil.getInstance().getUserReportProperties("WIDGET_"+userId +"_SITEID");
				if(siteId != null && !(siteId.equals(-2L))){
					if(siteId.equals(-1L)){
						siteId = null;
					}
					
					Criteria sqlCriteria  = sql.getCriteria();
					Criteria siteCriteria = new Criteria(new Column(baseTable,"SITEID") ,siteId , 0);
					sql.setCriteria(sqlCriteria.and(siteCriteria));
				}


			}


        }

        // Only under restriction, tabular reports with at least one select column get the grouping
        // rewrite from updateGroupColumn.
        if(sql.getSelectColumns().size()>0 && getReportType().equals("Tabular Reports"))
        {
            updateGroupColumn(sql);		 
        }
	} 

	 // Three report ids are read from UVHValues by fixed PATTERN strings. When the current report
	 // is one of them, a po.STATUSID criterion against the id of the status named Canceled is
	 // ANDed on, or becomes the whole filter when the query had none.
	 if((moduleName!=null) && "sdp.header.purchase".equals(moduleName)){
            Long vendorReportId =(Long) DBUtilities.getInstance().getResultObject("UVHValues",new Criteria( Column.getColumn("UVHValues","PATTERN"),"CustomReport_Details:reportid:UVH@24450551",0),"GENVALUES");

            Long orderDateReportId = (Long) DBUtilities.getInstance().getResultObject("UVHValues",new Criteria( Column.getColumn("UVHValues","PATTERN"),"CustomReport_Details:reportid:UVH@15993943",0),"GENVALUES");
               
            Long requireDateReportId = (Long) DBUtilities.getInstance().getResultObject("UVHValues",new Criteria( Column.getColumn("UVHValues","PATTERN"),"CustomReport_Details:reportid:UVH@31843177",0),"GENVALUES");


			
			if(reportId != null && (reportId.equals(vendorReportId) || reportId.equals(orderDateReportId) || reportId.equals(requireDateReportId)))
			{
				Long statusId =(Long) DBUtilities.getInstance().getResultObject("POStatus",new Criteria( Column.getColumn("POStatus","STATUSNAME"),"Canceled",0),"STATUSID");
				Criteria cri = null;
				if(sql.getCriteria() == null)
				{
					cri = new Criteria(Column.getColumn("po","STATUSID"),statusId,1);
				}
				else
				{
					cri = sql.getCriteria();
					cri =cri.and(new Criteria(Column.getColumn("po","STATUSID"),statusId,1));
				}
				
				sql.setCriteria(cri);
             }
			
		
		}

		// Unless the bridge grants ViewAllProjects, ProjectDetails is joined to ProjectMembers as
		// pm on PROJECTID, and pm.USERID must match the user, so only projects the user is a
		// member of appear.
		if ("sdp.reports.projects".equals(moduleName) && (!sdpBridge.isUserPermittedTo("ViewAllProjects"))) {
			String PROJECT_MEMBERS_TABLENAME = "ProjectMembers";
			Criteria crit = null;
			String activityIdColumnName = "PROJECTID";
			String PROJECT_DETAILS = "ProjectDetails";
			String projectAlias = "projectdet";
			String alias = "pm";
			String[] base = {activityIdColumnName};
			sql.addJoin(new Join(PROJECT_DETAILS, PROJECT_MEMBERS_TABLENAME, base,base, projectAlias, alias, 1));
			crit = new Criteria(Column.getColumn(alias, "USERID"), userId, 0);
			sql.setCriteria(SDPAPIUtil.mergeCriteria(sql.getCriteria(), crit));
		 }
 
		 // The ChangeDetails alias is found from the table list, so the DELETEDTIME null criterion
		 // works with any alias the report uses; nothing is added when ChangeDetails is not in the
		 // query.
		 if("sdp.header.changes".equals(moduleName)) {
			// The changes should not display in changes reports which are moved to Trash.
			Optional<String> tableAlias = sql.getTableList().stream()
				.filter(table -> "ChangeDetails".equalsIgnoreCase(table.getTableName())) 
				.map(Table::getTableAlias)
				.findFirst();

			if(tableAlias.isPresent()) {
				Criteria trashCriteria = new Criteria(Column.getColumn(tableAlias.get(), "DELETEDTIME"), null, 0);
				sql.setCriteria(sql.getCriteria() != null ? sql.getCriteria().and(trashCriteria) : trashCriteria);
			}
		}

		// Adds module permission criteria from the bridge. Task and worklog modules use fixed
		// keys; any other module ending in ".tasks" except request.tasks passes the text before
		// its first dot, so "problem.tasks" passes "problem".
		if ("sdp.reports.tasks".equals(moduleName)) {
			Criteria task_permission_criteria = sdpBridge.getCriteriaForModuleReports("TaskDetails", "task");
			sql.setCriteria(sql.getCriteria() != null ? sql.getCriteria().and(task_permission_criteria) : task_permission_criteria);
        } else if ("sdp.requests.common.worklog".equals(moduleName)) {
			Criteria worklog_permission_criteria = sdpBridge.getCriteriaForModuleReports("ChargesTable", "worklog");
			sql.setCriteria(sql.getCriteria() != null ? sql.getCriteria().and(worklog_permission_criteria) : worklog_permission_criteria);
        } else if (moduleName.endsWith(".tasks") && !moduleName.equals("request.tasks")) {
			Criteria module_permission_criteria = sdpBridge.getCriteriaForModuleReports("TaskDetails", moduleName.split("[.]")[0]);
			sql.setCriteria(SDPAPIUtil.mergeCriteria(sql.getCriteria(), module_permission_criteria));
		}

        return sql;
    }
	/**
	 * Builds a new query rooted at SWComplianceBySite as scd. Every join is copied with
	 * SWComplianceDetails swapped for scd, using only each join's first column pair and join type
	 * 1. Criteria and range are copied unchanged, so they must not name SWComplianceDetails
	 * columns. Grouping is not copied; updateAggregateFunction adds it afterwards.
	 */
	private SelectQuery modifySoftwareModuleQuery(SelectQuery query) throws Exception {
		SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("SWComplianceBySite", "scd"));
		List<Join> joins = query.getJoins();
		String baseTable = null;
		String baseTableAlias = null;
		String referenceTable = null;
		String referenceTableAlias = null;
		Join join = null;
		for (Join joins1 : joins) {
			join = joins1;
			baseTable = join.getBaseTableName();
			baseTableAlias = join.getBaseTableAlias();
			// Joins without an alias are referred to by their table name, so the copy keeps naming
			// them the same way.
			if (baseTableAlias == null) {
				baseTableAlias = baseTable;
			}
			if ("SWComplianceDetails".equals(baseTable)) {
				baseTable = "SWComplianceBySite";
				baseTableAlias = "scd";
			}
			referenceTable = join.getReferencedTableName();
			referenceTableAlias = join.getReferencedTableAlias();
			if (referenceTableAlias == null) {
				referenceTableAlias = referenceTable;
			}
			if ("SWComplianceDetails".equals(referenceTable)) {
				referenceTable = "SWComplianceBySite";
				referenceTableAlias = "scd";
			}
			siteQuery.addJoin(new Join(baseTable, referenceTable, new String[]{join.getBaseTableColumn(0)}, new String[]{join.getReferencedTableColumn(0)}, baseTableAlias, referenceTableAlias, 1));
		}
		List<Column> selectColumns = query.getSelectColumns();
		Column columnObj = null;
		for (Column selectColumn : selectColumns) {
			columnObj = selectColumn;
			// PURCHASED becomes per-site TOTALSITELICENSES while keeping the original column
			// alias, so the report column label does not change; other SWComplianceDetails columns
			// move to scd under their own names.
			if ("PURCHASED".equals(columnObj.getColumnName())) {
				columnObj = new Column("scd", "TOTALSITELICENSES", columnObj.getColumnAlias());
				siteQuery.addSelectColumn(columnObj);
			} else if (columnObj.getTableAlias().equals("SWComplianceDetails")) {
				siteQuery.addSelectColumn(Column.getColumn("scd", columnObj.getColumnName()));
			} else {
				siteQuery.addSelectColumn(columnObj);
			}
		}
		// Sort columns are rebuilt with table name SWComplianceBySite rather than alias scd;
		// PURCHASED again maps to TOTALSITELICENSES, aliased PURCHASED.
		List<SortColumn> sortColumns = query.getSortColumns();
		SortColumn sortColumn = null;
		for (SortColumn sortColumn1 : sortColumns) {
			sortColumn = sortColumn1;
			columnObj = sortColumn.getColumn();
			if ("PURCHASED".equals(columnObj.getColumnName())) {
				columnObj = new Column("SWComplianceBySite", "TOTALSITELICENSES", "PURCHASED");
			} else if ("SWComplianceDetails".equals(columnObj.getTableAlias())) {
				columnObj = Column.getColumn("SWComplianceBySite", columnObj.getColumnName());
			}
			siteQuery.addSortColumn(new SortColumn(columnObj, sortColumn.isAscending()));
		}
		siteQuery.setCriteria(query.getCriteria());
		siteQuery.setRange(query.getRange());
		return siteQuery;
	}
	/**
	 * For tabular reports, grouping is applied first. Then, for restricted users on the software
	 * module, the query is replaced by its per-site form with aggregates and site criteria.
	 * Because of that, callers must use the returned object rather than the one they passed in.
	 */
	public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql, Long userId) throws Exception
    {
	 	if(getReportType().equals("Tabular Reports"))
		{
			updateGroupColumn(sql);
			if(isRestrictedAccess(userId))
            {
				if("sdp.header.software".equals(getSelectedModuleName()))
				{
					logger.log(Level.INFO,"YEEAH moduleName is " +moduleName);
                    sql = (SelectQueryImpl) modifySoftwareModuleQuery(sql);
					updateAggregateFunction(sql);
					addSiteCriteria(sql,null,userId,"scd", "SWComplianceBySite", true);
					logger.log(Level.INFO,"YEEAH sql " +sql);
				}
			}

		}
		return sql;
	}		 
	// check Datatype of the updatedColumn
	private String getDataType(Column columnObj) throws Exception {
		String tableAlias = columnObj.getTableAlias();
		String columnName = columnObj.getColumnName();

		if ("scd".equals(tableAlias)) {
			tableAlias = "SWComplianceBySite";
			columnName = "TOTALSITELICENSES";
		} else if ("softl".equals(tableAlias)) {
			tableAlias = "SoftwareList";
		} else if ("softcomp".equals(tableAlias)) {
			tableAlias = "SWComplianceType";
		} else if ("softcat".equals(tableAlias)) {
			tableAlias = "SoftwareCategory";
		} else if ("softtype".equals(tableAlias)) {
			tableAlias = "SoftwareType";
		} else if ("swmfg".equals(tableAlias)) {
			tableAlias = "SoftwareManufacturer";
		}
		return MetaDataUtil.getTableDefinitionByName(tableAlias).getColumnDefinitionByName(columnName).getDataType();
	}
	/**
	 * Replaces every select column with an aggregate that keeps its name, alias and table alias,
	 * so result labels match. BIGINT columns other than SOFTWAREID are summed and everything else
	 * takes its maximum; for example, a BIGINT value of 3 in one site row and 5 in another becomes
	 * 8 for that software. Sort columns become maximums, and the result is grouped by
	 * scd.SOFTWAREID.
	 */
	private void updateAggregateFunction(SelectQueryImpl query) throws Exception {
		List<Column> selectColumns = query.getSelectColumns();
		Column columnObj = null;
		for (Column selectColumn : selectColumns) {
			columnObj = selectColumn;
			query.removeSelectColumn(columnObj);
		}
		Column tmpColumn = null;
		for (Column selectColumn : selectColumns) {
			columnObj = selectColumn;
			if ("BIGINT".equals(getDataType(columnObj)) && !columnObj.getColumnName().equals("SOFTWAREID")) {
				tmpColumn = columnObj.summation();
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());
				query.addSelectColumn(tmpColumn);
			} else {
				tmpColumn = columnObj.maximum();
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());
				query.addSelectColumn(tmpColumn);
			}
		}
		List<SortColumn> sortColumns = query.getSortColumns();
		SortColumn sortColumn = null;
		if (sortColumns != null) {
			for (SortColumn sortColumn1 : sortColumns) {
				sortColumn = sortColumn1;
				query.removeSortColumn(sortColumn);
			}
			for (SortColumn sortColumn1 : sortColumns) {
				sortColumn = sortColumn1;
				columnObj = sortColumn.getColumn();
				tmpColumn = columnObj.maximum();
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());
				query.addSortColumn(new SortColumn(tmpColumn, sortColumn.isAscending()));
			}
		}
		ArrayList group = new ArrayList(2);
		group.add(Column.getColumn("scd", "SOFTWAREID"));
		GroupByClause gbc = new GroupByClause(group);
		query.setGroupByClause(gbc);
	}
	/**
	 * When any of the five listed tables is joined, one base row can come back many times. Every
	 * select column is then wrapped in a maximum and the query is grouped by the first primary-key
	 * column of the first table in the list, so there is one row per base record.
	 */
	private void updateGroupColumn(SelectQueryImpl sql) throws Exception {
		ArrayList multiValuedTables = new ArrayList();  
		multiValuedTables.add("NetworkInfo");
		multiValuedTables.add("ProcessorInfo");
		multiValuedTables.add("ResourceLease");
		multiValuedTables.add("ResourceAssociation");
		multiValuedTables.add("MonitorInfo");
		boolean isMultiValueTablePresent =false;
		List innerTables =sql.getTableList();
		for(Object tableobj : innerTables){
			Table tableobject = (Table) tableobj;
			if(multiValuedTables.contains(tableobject.getTableName())){
				isMultiValueTablePresent = true;
				break;
			}
		}
		if(isMultiValueTablePresent){

		    Table baseTable = sql.getTableList().get(0);
		    List  selectColumns = sql.getSelectColumns();

		    Iterator<Column> colitr = selectColumns.iterator();
		    Column column = null;
		    while(colitr.hasNext()){
		    	column = colitr.next();
	            sql.removeSelectColumn(column);
	            sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(column));
		    }
	        PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(baseTable.getTableName()).getPrimaryKey();
	        sql.addGroupByColumn(Column.getColumn(baseTable.getTableAlias() , pkd.getColumnList().get(0)));
		}
		// On mssql and postgres, a grouped query may only sort by grouped or aggregated
		// expressions, so each sort column is rewrapped as a maximum that keeps its alias, name
		// and direction.
		String dbserver = ReportUtil.getInstance().getActiveDBServer();
        if(("mssql".equals(dbserver) || "postgres".equals(dbserver)) && sql.getGroupByColumns() != null && !sql.getGroupByColumns().isEmpty()){
        	List list = sql.getSortColumns();
            int size = list.size();
			if(size > 0){
				SortColumn sortColumn = null;
                SortColumn newSortColumn = null;
                Column column = null;
                String tableAlias = null, columnName = null, columnAlias = null ;
                for(int i =0; i < size; i++)
                {
                    sortColumn = (SortColumn) list.get(i);
                    column = sortColumn.getColumn();
                    sql.removeSortColumn(sortColumn);
                    tableAlias = column.getTableAlias();
                    columnName = column.getColumnName();
                    columnAlias = column.getColumnAlias(); 
		    		column = column.maximum();
		            column.setTableAlias(tableAlias);
		            column.setColumnName(columnName);
		            column.setColumnAlias(columnAlias);
					
				    newSortColumn = new SortColumn( column, sortColumn.isAscending());
                    sql.addSortColumn(newSortColumn);
                }
			}
        }
    }
	 /**
	  * Looks up Report_Modules by getModuleID and returns MODULE_NAME from the first matching row,
	  * or null when there is none.
	  */
	 protected String getSelectedModuleName() throws Exception
    {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		Column column = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, getModuleID(), 0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String  parent_id = null;
		if(dObject.containsTable("Report_Modules"))
		{
			Iterator it = dObject.getRows("Report_Modules");
			if(it.hasNext()){
				Row userRow = (Row) it.next();
				return (String) userRow.get("MODULE_NAME");
			}
		}
		return null;
	}
	/**
	 * An MSP licence restricts every user; otherwise the user must hold the "Restrict site access"
	 * role.
	 */
	public static boolean isRestrictedAccess(Long userID) throws Exception
    {
        if (ServiceDeskUtil.getInstance().isMSPLicense())//checks whether it is an MSP setup
        {
            return true;
        }
        return ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access" , userID );
    }
    /**
     * Same role check as ServiceDeskUtil, with the argument order swapped.
     */
    public static boolean isUserContainsRole(Long userID,String roleName) throws Exception
    {
        
        return ServiceDeskUtil.getInstance().isUserContainsRole(roleName ,userID);
    }
	/**
	 * Builds a site criterion on the SITEID column of alias tableName, defaulting to
	 * ResourceLocation. With joinWithORoperator, each permitted site id is ORed as its own match;
	 * otherwise SITEID is compared against a subquery of the user's mapped sites joined through
	 * the named table. customcriteria is ORed in to widen access, and the result is ANDed onto
	 * existing criteria. For example, sites {3, 7} in OR mode give C AND (SITEID 3 OR SITEID 7).
	 * When no site or not-in-any-site condition is found, the query is left unchanged.
	 */
	public void addSiteCriteria(SelectQueryImpl sql, Criteria customcriteria,Long userId, String tableName,String table, boolean joinWithORoperator) throws Exception{ 
        String siteIdColumnName = "SITEID";
		if(tableName == null){ 
			tableName = "ResourceLocation";
		}
		Map siteDetails =getSiteIdsForRestrictedAccess(userId);
        SelectQueryImpl userSiteSQL = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        userSiteSQL.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
        userSiteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        userSiteSQL.addJoin(new Join("UserSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1));
        userSiteSQL.addJoin(new Join("UserSiteMapping", table, new String[]{"SITEID"}, new String[]{siteIdColumnName}, 1));
        DerivedColumn column = new DerivedColumn(siteIdColumnName, userSiteSQL);
        // The -1 key is dropped before any site criteria is built, so it never becomes a compared
        // site id.
        siteDetails.remove(new Long(-1)); 
		Criteria site = null;
		// When the user may see records without a site, a null SITEID match starts the criteria
		// and is also ORed into the subquery's own filter; the site ids below are then added to it
		// by OR.
		if(canAddNotInAnySiteCriteria(userId)){
			site = new Criteria(Column.getColumn(tableName,siteIdColumnName),null, 0);
			userSiteSQL.setCriteria(userSiteSQL.getCriteria().or(site));
			removeNotInAnySiteKeyinMap(siteDetails);	
        }
		if (siteDetails != null && siteDetails.size() > 0) {
			if(site == null){
                if(joinWithORoperator){
                    Object tmp[] = siteDetails.keySet().toArray();
                    for(Object siteId: tmp) {
                        if(site == null){
                            site = new Criteria(Column.getColumn(tableName,siteIdColumnName),siteId,0);
                        }
                        else{
                            site = site.or(Column.getColumn(tableName,siteIdColumnName),siteId,0);
                        }
                    }
                }
                else{
					if(site == null){
                    	site = new Criteria(Column.getColumn(tableName,siteIdColumnName),column,8);
					}
					else{
                    	site = site.or(Column.getColumn(tableName,siteIdColumnName),column,8);
					}
                }
            }
            else
            {
                if(joinWithORoperator)
                {
					Object tmp[] = siteDetails.keySet().toArray();
                    for(Object siteId: tmp) {
						if(site == null){
                            site = new Criteria(Column.getColumn(tableName,siteIdColumnName),siteId,0);
                        }
                        else{
                            site = site.or(Column.getColumn(tableName,siteIdColumnName),siteId,0);
                        }
                    }
                }
                else
                {
					site = site.or(new Criteria(Column.getColumn(tableName,siteIdColumnName),column,8));
                }
            }
        }

        if(site != null)
		{
			if (customcriteria != null) {
				site = site.or(customcriteria);
			}
			Criteria cri = sql.getCriteria();
			if (cri != null) {
				cri = cri.and(site);
			} else {
				cri = site;
			}
			sql.setCriteria(cri);
		}
    }
	
	/**
	 * Single-site form: with a non-null siteID, tableName.SITEID must match it, optionally widened
	 * by customcriteria; a null siteID leaves the query untouched.
	 */
	public  static void addSiteCriteria(SelectQueryImpl sql, Criteria customcriteria,String tableName, boolean joinWithORoperator, Long siteID) throws Exception{ 
		if(tableName == null){ 
			tableName = "ResourceLocation";
		}
		Criteria site= null;
    

		if(siteID != null){
			site = new Criteria(Column.getColumn(tableName,"SITEID"),siteID,0);
		}

		if (site != null) {
			if (customcriteria != null) {
				site = site.or(customcriteria);
			}
			Criteria cri = sql.getCriteria();
			if (cri != null) {
				cri = cri.and(site);
			} else {
				cri = site;
			}
			sql.setCriteria(cri);
		}
    }
	
	/**
	 * Lists the displayable columns of module mid, taken from sub-modules that are not one-to-many
	 * and whose MAP2SUBMODULE is "-1", ordered by ORDERID. A non-null filters array keeps only
	 * columns whose data type name is in it, and also returns the RDTDefinition columns. Without
	 * the Assets module, the SystemInfo and ServiceDefinition sub-modules are excluded.
	 */
	public static DataObject getAvailableColumnForFilter(Integer mid,String filters[],Locale locale) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		String base1[] = {"SUBMODULE_ID"};
    	String refer1[] = {"SUBMODULE_ID"};
    	
    	Join join1 = new Join("ReportSubModules", "ReportColumnDetails",base1,refer1,2);
    	sql.addJoin(join1);
    	sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));		
    	sql.addSortColumn(new SortColumn("ReportColumnDetails","ORDERID",true));
		 
		
		Column column1 = Column.getColumn("ReportSubModules", "MODULE_ID");
		Criteria cri = new Criteria(column1, mid, 0);
    	Column column11 = Column.getColumn("ReportSubModules", "ONE2MANYRELATION");
		cri = cri.and(column11, new Boolean(false), 0);
		
		if (filters != null)
        {
	    	String base2[] = {"DATA_TYPE"};
	    	String refer2[] = {"TYPE_ID"};
	    	Join join2 = new Join("ReportColumnDetails", "RDTDefinition",base2,refer2,2);
	    	
	    	sql.addJoin(join2);	    	
		    	
	    	Column column2 = Column.getColumn("RDTDefinition", "TYPE_NAME");
	    	
	    	cri = cri.and(column2, filters, 8);
	    	sql.addSelectColumn(Column.getColumn("RDTDefinition", "*"));
        }
    	
		Column column3 = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
    	cri = cri.and(column3, new Boolean(true), 0);
    	
		Column column4 = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
    	cri = cri.and(column4, "-1", 0);
		
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ) {
			Criteria excludeCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"),"SystemInfo", 3 , false);
			Criteria excludeCriteria1 = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"),"ServiceDefinition", 3 , false);
			if(cri==null){
				cri = excludeCriteria.and(excludeCriteria1);
			}else{
				cri = cri.and(excludeCriteria.and(excludeCriteria1));
			}
		}
		sql.setCriteria(cri);	
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		
		return dObject;
	}
	
	/**
	 * Folds the column's type name into String, Boolean, Date or Number; any unlisted type counts
	 * as Number. "javax.lang.Text" is treated as String but drops the "is" and "is not" operators.
	 * The LinkedHashMap keeps the database row order of criteria id to name.
	 */
	public static HashMap getCriteriasForFilter(String columnid)throws Exception
	{
		String dt = getColumnType(columnid);
		boolean text =false;
		if("java.lang.String".equals(dt)){
			dt = "String";
		}
		else if("javax.lang.Text".equals(dt)){
			dt = "String";
			text = true;
		}
		else if("java.lang.Boolean".equals(dt)){
			dt = "Boolean";
		}
		else if("java.util.Date".equals(dt)){
			dt = "Date";
		}
		else
			dt = "Number";
		HashMap hash = new LinkedHashMap();
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportCriteria"));
		String base[] = {"CRITERIA_TYPEID"};
    	String refer[] = {"CRITERIA_TYPEID"};
		
    	Join join1 = new Join("ReportCriteria", "ReportCriteriaType",base,refer,2);
    	sql.addJoin(join1);
    	sql.addSelectColumn(Column.getColumn("ReportCriteria", "CRITERIA_ID"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria", "CRITERIA_TYPEID"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria", "CRITERIA_NAME"));
		
		Column column1 = Column.getColumn("ReportCriteriaType", "CRITERIA_TYPE");
		Criteria cri = new Criteria(column1, dt, 2);
		sql.setCriteria(cri);	
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportCriteria"))
		{
			Iterator it = dObject.getRows("ReportCriteria");
			
			while(it.hasNext()){
				Row userRow = (Row) it.next(); 
				if(text){
					if(!(userRow.get("CRITERIA_NAME").toString().equals("is")) && !(userRow.get("CRITERIA_NAME").toString().equals("is not")))
						hash.put(userRow.get("CRITERIA_ID"),userRow.get("CRITERIA_NAME"));
				}else{
					hash.put(userRow.get("CRITERIA_ID"),userRow.get("CRITERIA_NAME"));
				}
			}
		}
		return hash;		
	}
	
	
	/**
	 * Returns RDTDefinition.TYPE_NAME for the column, and throws when the column has no type row.
	 */
	public static String getColumnType(String columnid)throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		
		String base[] = {"DATA_TYPE"};
    	String refer[] = {"TYPE_ID"};
    	
    	Join join1 = new Join("ReportColumnDetails", "RDTDefinition",base,refer,2);
    	
    	sql.addJoin(join1);	    	
    	sql.addSelectColumn(Column.getColumn("RDTDefinition", "TYPE_ID"));
		sql.addSelectColumn(Column.getColumn("RDTDefinition", "TYPE_NAME"));
    	
		Column column1 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
		Criteria cri = new Criteria(column1, columnid, 0);
		sql.setCriteria(cri);	
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String dt = null;
		if(dObject.containsTable("RDTDefinition"))
		{
			Row row = dObject.getFirstRow("RDTDefinition");
			dt = row.get("TYPE_NAME").toString();
		}
		else
			throw new Exception("Column type not found!!!");
		return dt;
	}
	
	
	
	/**
	 * Resolves the column's table, name and sub-module, and returns an empty vector when the table
	 * or column is unknown. It then runs the SQL from getFilterSQL, after updateHelpdeskCriteria
	 * has adjusted it, and collects non-null first-column strings. Errors are printed and whatever
	 * was collected so far is returned; the result set, statement and connection are closed in
	 * finally.
	 */
	public Vector getColumnData(String colid,Long userId)throws Exception{
		Vector col_data = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		String base1[] = {"SUBMODULE_ID"};
    	String refer1[] = {"SUBMODULE_ID"};
		Join join1 = new Join("ReportColumnDetails", "ReportSubModules",base1,refer1,2);
    	sql.addJoin(join1);
    	sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
    	sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		
		Column column1 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
		Criteria cri = new Criteria(column1, colid, 0);
		sql.setCriteria(cri);	
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String table = null;
		String column_name = null;
		String subModId = null;
		if(dObject.containsTable("ReportSubModules"))
		{
			Iterator it = dObject.getRows("ReportSubModules");
			Row userRow = null;
			if(it.hasNext()){
				userRow = (Row) it.next(); 
				table = userRow.get("TABLE_NAME").toString();
			}
			
		}
		if(dObject.containsTable("ReportColumnDetails"))
		{
			Iterator it = dObject.getRows("ReportColumnDetails");
			Row userRow = null;
			if(it.hasNext()){
				userRow = (Row) it.next(); 
				column_name = userRow.get("COLUMN_NAME").toString();
				subModId = userRow.get("SUBMODULE_ID").toString();
			}
			
		}
		if(table == null || column_name == null)
			return col_data;
		Connection conn= null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			SelectQueryImpl sql1 = getFilterSQL(table, column_name, subModId,  cri, userId, dObject);

			MDHSettings.getInstance().updateHelpdeskCriteria(sql1);
			String query = RelationalAPI.getInstance().getSelectSQL(sql1);
						
			conn= DBUtilities.getInstance().getConnection("Get report column data");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			String tmp = null;
			TreeSet sitesNameSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
			while(rs.next())
			{
				tmp = rs.getString(1);
				if(tmp != null){
					// For MSP site names (column NAME, sub-module "52"), values go into a
					// case-insensitive TreeSet, which both removes duplicates and sorts. Under an
					// SCP licence, the "$DEPT_HEAD$" value of FIRST_NAME in sub-module "46" is
					// skipped.
					if (ServiceDeskUtil.getInstance().isMSPLicense() && "NAME".equals(column_name) && "52".equals(subModId)) {
						sitesNameSet.add(tmp);
					} else if (ServiceDeskUtil.getInstance().isSCPLicense() && "FIRST_NAME".equals(column_name) && "46".equals(subModId) && "$DEPT_HEAD$".equals(tmp)) {
						continue;
					} else {
						col_data.add(tmp);
					}
				}
			}
			if (ServiceDeskUtil.getInstance().isMSPLicense() && "NAME".equals(column_name) && "52".equals(subModId)) {
				col_data = new Vector(sitesNameSet);
			}

			// For custom request and service catalog fields, distinct values already stored in the
			// table are added to the picklist values. The same statement is reused after the first
			// result set is closed.
			if(ReportUtil.getInstance().getSubModulesIdArr(dObject,"WorkOrder_Fields").contains(new Long(subModId)) || ReportUtil.getInstance().getSubModulesIdArr(dObject, "ServiceCatalog_Fields").contains(new Long(subModId))){
				String queryToGenerateFilterCriteria ="";
				rs.close();
				sql = new SelectQueryImpl(Table.getTable(table));
				sql.addSelectColumn(Column.getColumn(table, column_name,column_name).distinct());
				
				sql.addSortColumn(new SortColumn(table,column_name,true));
				queryToGenerateFilterCriteria = RelationalAPI.getInstance().getSelectSQL(sql);
				rs=stmt.executeQuery(queryToGenerateFilterCriteria);
				tmp = null;
				
				while(rs.next())
				{
					tmp = rs.getString(1);
					if(tmp != null)
                    {
						col_data.add(tmp);
					}
				}		
				
				// The TreeSet drops values present in both sources and sorts them naturally,
				// case-sensitively; for example ["b", "a", "b"] becomes ["a", "b"].
				Collection deleteDuplicates = new TreeSet(col_data);
				col_data.clear();
				col_data.addAll(deleteDuplicates);
			}
			
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
        finally{
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
		}
		return col_data;
	}
	/**
	 * Picks the value query by column and sub-module. One group of FIRST_NAME sub-modules lists
	 * active users, with department-site restriction; another lists active technicians. Sub-module
	 * 52 lists sites, custom fields list picklist values, and anything else comes from
	 * constructSQL. The passed cri is overwritten in the user branches. Exceptions are printed and
	 * the method returns whatever sql holds, possibly null.
	 */
	protected SelectQueryImpl getFilterSQL(String table, String column_name, String subModId, Criteria cri, Long userId, DataObject dObject) throws Exception{
		SelectQueryImpl sql = null;
		try{
		if(("FIRST_NAME".equals(column_name) && "13".equals(subModId)) || ("FIRST_NAME".equals(column_name) && "113".equals(subModId)) || ("FIRST_NAME".equals(column_name) && "618".equals(subModId))
				|| ("FIRST_NAME".equals(column_name) && "46".equals(subModId) && ServiceDeskUtil.getInstance().isMSPLicense()) || (ServiceDeskUtil.getInstance().isSCPLicense() && "211".equals(subModId) && "FIRST_NAME".equals(column_name))){

			sql = new SelectQueryImpl(Table.getTable("SDUser"));
			Column col = Column.getColumn("SDUser", "STATUS");
			cri = new Criteria(col,"ACTIVE",0);
			String baseCols2[] = {"USERID"};
			String refDCols2[] = {"USER_ID"};
			Join join2 = new Join("SDUser", "AaaUser", baseCols2, refDCols2, 2);
			sql.addJoin(join2);
			String baseCols2f[] = {"USERID"};
			String refDCols2f[] = {"TECHNICIANID"};
			// SDUser is joined to PortalUsers on USERID on both sides, and only rows with an
			// ACTIVE PortalUsers status are kept as well as an ACTIVE SDUser status.
			sql.addJoin(new Join("SDUser", "PortalUsers", baseCols2f, baseCols2f, 2));
			cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));

			if("FIRST_NAME".equals(column_name) && ("13".equals(subModId) || ("46".equals(subModId) && ServiceDeskUtil.getInstance().isMSPLicense()))){
				// technicians are left out when the requester search is set to requesters only
				Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
				String userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
				// With the RequesterOnly setting, PortalTechnicians is joined and only rows whose
				// PortalTechnicians.ID is null are kept, which is how users with a technician
				// record drop out.
				if(userSearchFltr != null && userSearchFltr.equals("RequesterOnly")){
					sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},1));
					cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));
				}
			}
			else if(ServiceDeskUtil.getInstance().isSCPLicense() && "211".equals(subModId) && "FIRST_NAME".equals(column_name)){
				cri = ReportUtil.getInstance().handleAccountManagerSQL(subModId, cri);
			}
			sql.setCriteria(cri);

			// Restricted users see names only from departments in their sites. The associated
			// technicians are ORed in by USERID; when that list is empty, viewCrit stays null and
			// there is nothing to widen with.
			if(isRestrictedAccess(userId)){
				String baseCols3[] = {"USER_ID"};
				String refDCols3[] = {"USERID"};
				Join join3 = new Join("AaaUser", "UserDepartment", baseCols3, refDCols3, 1);
				sql.addJoin(join3);
				String baseCols4[] = {"DEPTID"};
				String refDCols4[] = {"DEPTID"};
				Join join4 = new Join("UserDepartment", "DepartmentDefinition", baseCols4, refDCols4, 1);
				sql.addJoin(join4);
				ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(userId, "RequesterList");
				Criteria viewCrit = null;
				if(techList.size() != 0){
					viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
				}
				addSiteCriteria(sql, viewCrit, userId, "DepartmentDefinition", "DepartmentDefinition", false);
			}
			sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME",true));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME",column_name).distinct());
			return sql;
		}
		else if(("FIRST_NAME".equals(column_name) && "6".equals(subModId)) || ("FIRST_NAME".equals(column_name) && "144".equals(subModId)) || ("FIRST_NAME".equals(column_name) && "611".equals(subModId))
				|| ("FIRST_NAME".equals(column_name) && "706".equals(subModId)) || ("FIRST_NAME".equals(column_name) && "805".equals(subModId))){

			// Technician names come from users who have a PortalTechnicians row, reached through
			// PortalUsers; only ACTIVE SDUser rows count, and results are sorted and distinct by
			// FIRST_NAME.
			sql = new SelectQueryImpl(Table.getTable("SDUser"));
			Column col = Column.getColumn("SDUser", "STATUS");
			cri = new Criteria(col,"ACTIVE",0);
			sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},2));
			sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
			String[] refCols3 = {"USER_ID"};
			Join join3 = new Join("SDUser", "AaaUser", new String[]{"USERID"}, refCols3, 2);
			sql.addJoin(join3);
			sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME",true));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME",column_name).distinct());
			
			// Outside asset builds, users with restricted request access see only the associated
			// technicians, fetched here with a null user argument.
			if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId)){

				ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(null, "RequesterList");
				Criteria viewCrit = null;
				if(techList.size() != 0){
					viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
				}

				cri = cri.and(viewCrit);
			}	
			sql.setCriteria(cri);
			return sql;
		}
		else{
			// Site names come from SiteDefinition joined to SDOrganization; restricted users get
			// the site subquery, and MSP licences also drop sites flagged ISDELETED.
			if("NAME".equals(column_name) && "52".equals(subModId)){
				sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
				String baseCols2[]={"SITEID"};
				String refDCols2[]={"ORG_ID"};
				Join join2 = new Join("SiteDefinition", "SDOrganization", baseCols2, refDCols2, 2);
				sql.addJoin(join2);
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				if(isRestrictedAccess(userId)){
					addSiteCriteria(sql, null, userId, "SiteDefinition", "SiteDefinition", false);
				}
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					Criteria c = sql.getCriteria();
					Criteria isdel = new Criteria(new Column("SiteDefinition","ISDELETED"),Boolean.FALSE , 0);
					if (c != null) {
						c = c.and(isdel);	
					} else {
						c = isdel;
					}
					sql.setCriteria(c);	
				}
				
				sql.addSortColumn(new SortColumn("SDOrganization", "NAME",true));
				return sql;
			}
			else {
				// Custom field values come from UDF_PickListValues for this table and column,
				// matched with the case flag false. Deleted values are skipped and the rest are
				// ordered by VALUE_INDEX.
				if(ReportUtil.getInstance().getSubModulesIdArr(dObject, "WorkOrder_Fields").contains(new Long(subModId)) || ReportUtil.getInstance().getSubModulesIdArr(dObject, "ServiceCatalog_Fields").contains(new Long(subModId))){
					sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
					sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
					Criteria criteria1=new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"),table,0,Boolean.FALSE.booleanValue()); 
					criteria1=criteria1.and(new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),column_name,0,Boolean.FALSE.booleanValue()));
					criteria1 =criteria1.and( new Criteria(new Column("UDF_PickListValues","IS_DELETED") ,false, 0));
					sql.setCriteria(criteria1);
					sql.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX",true));

				}
				else {
					sql = ReportUtil.getInstance().constructSQL(table,column_name,subModId);
					// Department names (sub-module 18) and queue names (42) are site-limited on
					// their own table for restricted users.
					if((("DEPTNAME".equals(column_name) && "18".equals(subModId))||("QUEUENAME".equals(column_name) && "42".equals(subModId))) && isRestrictedAccess(userId)){
						addSiteCriteria(sql, null, userId, table, table, false);
						
					}else if(("CINAME".equals(column_name) && "17".equals(subModId))){
						String baseCols5[]={"CITYPEID"};
						String refDCols5[]={"TYPEID"};
						Join join5 = new Join("CI", "CIType", baseCols5, refDCols5, 1);
						sql.addJoin(join5);
						sql.setCriteria(new Criteria(Column.getColumn("CIType", "MAPTO"),null,1));
						if(isRestrictedAccess(userId)){
							String baseCols3[]={"CIID"};
							String refDCols3[]={"CIID"};
							Join join3 = new Join("CI", "Resources", baseCols3, refDCols3, 1);
							sql.addJoin(join3);
							String baseCols4[]={"RESOURCEID"};
							String refDCols4[]={"RESOURCEID"};
							Join join4 = new Join("Resources", "ResourceLocation", baseCols4, refDCols4, 1);
							sql.addJoin(join4);
							addSiteCriteria(sql, null, userId, "ResourceLocation", "ResourceLocation", false);
						}

						
					}
				}
				return sql;
			}
		}}catch(Exception e){
			e.printStackTrace();

		}
		return sql;
	}
		
		
	
	
	
	/**
	 * Returns the column's PICKSTATUS as text, and throws when no ReportColumnDetails row matches.
	 */
	public static String getPickStatus(String columnid)throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));		
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		
		Column column1 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
		Criteria cri = new Criteria(column1, columnid, 0);
		sql.setCriteria(cri);	
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String dt = null;
		if(dObject.containsTable("ReportColumnDetails"))
		{
			Row row = dObject.getFirstRow("ReportColumnDetails");
			dt = row.get("PICKSTATUS").toString();
		}
		else
			throw new Exception("Column type not found!!!");
		return dt;
	}
	
	// get WorkOrder alias name from the query's joins
	protected String workOrderTableAliasName(SelectQueryImpl sql){
		String woAlias = null;
        List joins = sql.getJoins();
        int size = (joins != null)?joins.size() : 0;
        if(size > 0){
            Join join = null;
            for(int i =0; i< size;i++){
                join = (Join) joins.get(i);
                String baseTableName = join.getBaseTableName();
				String baseTableAlias = join.getBaseTableAlias();
				String referenceTableName = join.getReferencedTableName();
				String referenceTableAlias = join.getReferencedTableAlias();
                if(baseTableName.equals("WorkOrder")){
                	woAlias = baseTableAlias;
                	break;
                }
                else if (referenceTableName.equals("WorkOrder")){
                	woAlias = referenceTableAlias;
                	break;
                }
            }
        }
        return woAlias;
	}

	/**
	 * Needs a WorkOrder join; without one, the query is left unchanged. SITEID must be among the
	 * user's mapped sites, or null for holders of ViewRequestsNotInAnySite. Rows owned (via the
	 * wos alias from the WorkOrderStates join) or requested by the user, and shared rows, stay
	 * visible by OR. For example, filter C becomes C AND (site OR owner OR requester OR share).
	 */
	protected void addSiteCriteriaForRequestReport(SelectQueryImpl sql,Long userId, Criteria shareCriteria) throws Exception {
			logger.log(Level.INFO,"Inside addSiteCriteriaForRequestReport and userId is: " + userId);
        String woAlias = workOrderTableAliasName(sql);
		if(woAlias != null){
			SelectQuery siteRestrictionQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
			siteRestrictionQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
			siteRestrictionQuery.setCriteria(new Criteria( Column.getColumn("UserSiteMapping","USERID"), userId,0));
			DerivedColumn siteDC = new DerivedColumn(woAlias, siteRestrictionQuery);
			Criteria siteCriteria = new Criteria(Column.getColumn(woAlias, "SITEID"), siteDC, 8);	
			
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
				Criteria notAssocCritera = new Criteria(Column.getColumn(woAlias, "SITEID"), null, 0);
				if(siteCriteria != null){
					siteCriteria = siteCriteria.or(notAssocCritera);
				}
				else{
					siteCriteria = notAssocCritera;
				}
					
						
			}
			Criteria ownerCrit = null;
			Criteria requesterCrit = null;
			Criteria finalCrit = sql.getCriteria();
			ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"), userId, 0);
			requesterCrit = new Criteria(Column.getColumn(woAlias,"REQUESTERID"), userId, 0);
			if(siteCriteria != null){
				siteCriteria = siteCriteria.or(ownerCrit.or(requesterCrit));
			}
			else{
				siteCriteria = ownerCrit.or(requesterCrit);
			}
			if (shareCriteria != null) {
				siteCriteria = siteCriteria.or(shareCriteria);
			}
			if(finalCrit != null){
				finalCrit = finalCrit.and(siteCriteria);
			}
			else{
				finalCrit = siteCriteria;
			}
			sql.setCriteria(finalCrit);
		
		}		
	}

    /**
     * Archived rows hold site names, so the user's site map values, not its keys, are compared
     * with arcwo.SITENAME using the case flag false. A null site name is allowed when
     * canAddNotInAnySiteCriteria holds, and owner or requester matches are always ORed in before
     * the result is ANDed onto existing criteria.
     */
    private void addSiteCriteriaForArchive(SelectQueryImpl sql, Long userId) throws Exception
    {
		Criteria ownerCrit = null;
		Criteria requesterCrit = null;
		Criteria finalCrit = sql.getCriteria();
		Criteria userSiteCriteria = null;
		ownerCrit = new Criteria(Column.getColumn("arcwo","OWNERID"), userId, 0);
		requesterCrit = new Criteria(Column.getColumn("arcwo","REQUESTERID"), userId, 0);

		Map userSitesMap = getSiteIdsForRestrictedAccess(userId);
		if (canAddNotInAnySiteCriteria(userId)) {
			userSiteCriteria = new Criteria(Column.getColumn("arcwo","SITENAME"),null,0,false);
			removeNotInAnySiteKeyinMap(userSitesMap);
		}
		if (userSitesMap != null && userSitesMap.size()>0){
			Object[] siteNames = userSitesMap.values().toArray();
			if(userSiteCriteria == null)
			{
				userSiteCriteria = new Criteria(Column.getColumn("arcwo","SITENAME"), siteNames, 8, false);
			}
			else
			{
				userSiteCriteria = userSiteCriteria.or(new Criteria(Column.getColumn("arcwo","SITENAME"), siteNames, 8, false));
			}
		}
		Logger.getLogger(CustomReportDesigner.class.getName()).log(Level.INFO,"Inside alterCustomReportSQL and userSiteCriteria is "+userSiteCriteria);
		if(userSiteCriteria != null){
			userSiteCriteria = userSiteCriteria.or(ownerCrit.or(requesterCrit));
		}
		else{
			userSiteCriteria = ownerCrit.or(requesterCrit);
		}
			
		if(finalCrit != null){
			finalCrit = finalCrit.and(userSiteCriteria);
		}
		else{
			finalCrit = userSiteCriteria;
		}
		sql.setCriteria(finalCrit);
    }

	
	/**
	 * Returns a map of site id to site name. A dashboard widget site other than -2 gives a
	 * one-entry map, e.g. widget site 7 gives {7: name}, with a null name if the user has no entry
	 * for 7. Otherwise, users restricted for Assets or SDP_REQUEST get all their sites, and anyone
	 * else gets an empty map.
	 */
	private static Map getSiteIdsForRestrictedAccess(Long userId)throws Exception{
		HashMap sitePreferenceMap = new HashMap();							//No I18N
		Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
		Long siteId = (Long)ReportUtil.getInstance().getUserReportProperties("WIDGET_"+userId+"_SITEID");
		logger.log(Level.INFO, "Inside getSiteIdsForRestrictedAccess and siteId is " + siteId);	
		if (siteId != null && !(siteId.equals(-2L))) {		//Selected site is not all sites
			sitePreferenceMap.put(siteId,siteDetails.get(siteId));
		}else
		{
			if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",userId) || ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId)){
				return siteDetails;
			}
		}
		logger.log(Level.INFO, "Inside getSiteIdsForRestrictedAccess and siteDetails is "+sitePreferenceMap);	

		return sitePreferenceMap;

	}
    /**
     * Non-MSP service-desk SDAdmin users are never restricted. Otherwise restriction applies when
     * isRestrictedAccess holds or the site map is non-empty, which covers a dashboard widget
     * pointing at one site.
     */
    private boolean isRestrctionApplicable(Long userId) throws Exception
    {
			if(!ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isServiceDeskBuild() && isUserContainsRole(userId,"SDAdmin")){
				return false;
			}
			boolean applySiteRestriction = false;
			Map restrictedSitesMap = getSiteIdsForRestrictedAccess(userId);
			if (isRestrictedAccess(userId)) {
				applySiteRestriction = true;
			} else if (restrictedSitesMap != null && restrictedSitesMap.size() > 0) {
				applySiteRestriction = true;
			}
			return applySiteRestriction;
	}

	/**
	 * Removes the -1 key so it is not turned into a site condition.
	 */
	private static void removeNotInAnySiteKeyinMap(Map siteMap) {
		if(siteMap.containsKey(-1L)){
			siteMap.remove(-1L);
		}
	}

	/**
	 * Decides whether records without a site may be shown. SDAdmin on a service-desk build and MSP
	 * licences get false. A widget site of -2 defers to the "Resources not in any site" role, -1
	 * gives true, and any other widget site gives false. With no widget site at all, the role
	 * decides.
	 */
	private static boolean canAddNotInAnySiteCriteria(Long userId) throws Exception{
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && isUserContainsRole(userId,"SDAdmin")){
			return false;
		}
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			return false;
		}
		boolean canAddNAS = false;
		boolean isFromDashboard = false;
		Long siteId = (Long)ReportUtil.getInstance().getUserReportProperties("WIDGET_"+userId+"_SITEID");
		if(siteId != null){
			isFromDashboard = true;
		}
		if(isFromDashboard){
			if(siteId.equals(-2L)){
				if (isUserContainsRole(userId,"Resources not in any site")) {
					canAddNAS = true;
				}
			}else if(siteId.equals(-1L)){
				canAddNAS = true;
			}
		}else{
			if (isUserContainsRole(userId,"Resources not in any site")) {
				canAddNAS = true;
			}
		}
		return canAddNAS;
	}
}
