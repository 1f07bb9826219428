/*
 * Handles report scheduling requests. It checks the caller's report permissions and then, by mode,
 * shows the schedule form, creates, replaces or deletes a calendar schedule, or toggles a
 * schedule's status. A save turns form fields into scheduler Properties and lets CalendarScheduler
 * create the schedule. It then records a ReportScheduleTask row, plus ReportScheduleMapping rows
 * for the reports, under the new task's INSTANCE_ID. Editing reads the stored Calendar or Periodic
 * rows back into the form. Update, save, delete and status changes each take a before and after
 * snapshot of the scheduled-report DataObject for the audit history and write a system log entry.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportRequestScheduler
{
	private static Logger logger = Logger.getLogger(ReportRequestScheduler.class.getName());
	/**
	 * Shared instance used to resolve schedule ids from instance ids, delete calendar schedules
	 * and read the Reports_Limit configuration value.
	 */
	private ReportDataUtil reportDataUtil = ReportDataUtil.getInstance();
	
	
	/**
	 * Looks up the four report permissions for the request and passes them to handleOperations. A
	 * null result means the response body has already been written (save and delete), so no page
	 * is forwarded. Any other value names the view to show.
	 */
	public String handleSchedule(String mode, String forward, Long userId, Long instanceId, HttpServletRequest req, HttpServletResponse res, ReportSchedulerForm rhf) throws Exception {
		SDAuthorizationUtil  sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewReports");
		Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreateReports");
		Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyReports");
		Boolean canDelete = sdAuthUtil.isUserPermitted(req, "DeleteReports");
		forward = handleOperations(mode, forward, userId, instanceId, req, res, rhf, canView, canCreate, canModify, canDelete);
		if(forward==null) {
			return null;
		}
		return forward;
	}

	/**
	 * Dispatches on mode, and each mode runs only with its permission: edit and new need view,
	 * update needs modify, save needs create and delete needs delete. A mode whose permission is
	 * missing, or any other mode, falls to the final branch. That branch returns "failure" when
	 * the user cannot view and otherwise returns forward unchanged. Update and delete also require
	 * the caller to own the schedule or hold the SDAdmin role.
	 */
	public String handleOperations(String mode, String forward, Long userId, Long instanceId, HttpServletRequest req, HttpServletResponse res, ReportSchedulerForm rhf, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete) throws Exception{
		String[] report_Id = null;
		Long folder_Id = null;
		HashMap hashFolderNames = null;
		String folder_Name = "";
		StringBuilder report_Name = new StringBuilder();
		boolean isOutgoingMailConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
		List tableName = new ArrayList<>(1);
		tableName.add("ReportScheduleTask");
		// Collects the names and folder names of the reports posted in the form, each followed by
		// a comma. The log messages later drop the trailing comma with substring or chop, so ids
		// "5,9" naming reports A and B log as "A,B". A report without FOLDER_ID adds no folder
		// name, and folder_Id keeps the last folder found.
		if (rhf.getReportName() != null) {
			report_Id = rhf.getReportName().split(",");
			for (int i=0;i<report_Id.length;i++) {
				HashMap hashReport = APIReportData.getInstance().getReportInformation(Long.parseLong(report_Id[i]));
				report_Name.append((String)hashReport.get("REPORT_NAME")).append(",");
				if (hashReport.get("FOLDER_ID") != null) {
					folder_Id = (Long)hashReport.get("FOLDER_ID");
					hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
					folder_Name += ((String)hashFolderNames.get(folder_Id.toString()))+",";
				}
			}
		}
		// The form page always gets the folder tree. For edit it also gets the stored task row,
		// its mapped report ids and the stored timing copied into rhf.
		if (("edit".equals(mode) || "new".equals(mode)) && canView) {
			Long folderId = null;
			if(req.getParameter("folder_id")!=null){
				folderId = new Long(req.getParameter("folder_id"));
			}
			req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(null, null, userId));
			if ("edit".equals(mode)) {
				req.setAttribute("instance_id", instanceId);
				setReportDetails(req, instanceId);
				getScheduleDetails(rhf, instanceId);
			}
			// Without outgoing mail configured, the page still opens but carries the localized
			// mail server error message.
			if(!isOutgoingMailConfigured) {
				req.setAttribute("error", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.mail.serverErr"));
			}
			// Preselects a report only when a new schedule is started with a report_id parameter.
			if(req.getParameter("report_id")!=null){
				if("new".equals(mode)){
					req.setAttribute("selectedreport_id", req.getParameter("report_id"));
				}
			}
			forward = "schedule_page";
		}else if("update".equals(mode) && canModify){
		  	System.out.println("Inside deletting..."+instanceId);
			// A null instanceId makes update do nothing and return forward unchanged.
			if (instanceId != null) {
				HashMap details = getScheduleReportDetails(instanceId);
				// Ownership compares the stored OWNERID with the caller. A user with the SDAdmin
				// role passes even when not the owner.
				if (!details.get("ownerid").equals(userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					throw new Exception("User doesn't have sufficient privileges to do respective action.");
				}
				// Snapshot taken before saveDetails so the audit history can compare the schedule
				// list before and after the edit.
				DataObject oldDo = getScheduledReportDO();
				// saveDetails removes the existing calendar schedules and creates a new schedule
				// under the original owner. Its instance id is logged next to the old one.
				Long instance = saveDetails(rhf, (Long)details.get("ownerid"), instanceId);
				// Mail goes out only when the first NotificationContent row of the edit/delete
				// notification has ISENABLED set.
				if(NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")) {
					ReportUtil.getInstance().sendMailNotification(details, Boolean.TRUE, Boolean.TRUE, userId);
				} else {
					logger.log(Level.INFO,"SDAdmin has configured as not to send mail. Hence Technician is not notified");
				}
				DataObject newDo = getScheduledReportDO();
				ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null, 1L, "scheduledreport", "edit");
				//System Logs
				ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", "Report schedule edited \n"+"Old InstanceID: "+instanceId+"\n"+"New InstanceID: "+instance+"\n"+"Report Name: "+report_Name.substring(0, report_Name.length()-1)+"\n"+"Folder ID: "+folder_Id+"\n"+"Folder Name: "+StringUtils.chop(folder_Name)+"\n"+"Owner Id: "+details.get("ownerid"), "Edit initiated", 2, 2); 
			}
		}else if("save".equals(mode) && canCreate){
			// Taken before saving so the audit entry can show the schedule that was added.
			DataObject oldDo = getScheduledReportDO();
	    	System.out.println("Entering saving.....");
			try
			{
				// If instanceId is non-null, saveDetails first deletes that instance's calendar
				// schedules.
				Long instance = saveDetails(rhf, userId, instanceId);
				// To record audit information when creating new Report Schedule
				DataObject newDo = getScheduledReportDO();
				ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null, 1L, "scheduledreport", "save");
				//System Logs
				ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", "Report schedule added \n"+"InstanceID: "+instance+"\n"+"Report Name: "+report_Name.substring(0, report_Name.length()-1)+"\n"+"Folder ID: "+folder_Id+"\n"+"Folder Name: "+StringUtils.chop(folder_Name), "New Schedule initiated", 2, 1);
			}
			catch (Exception e)
			{
				// Any failure, including a refused XML export, is reported to the client through
				// showErrorMessage. The success text is then never written.
				e.printStackTrace();
				ReportUtil.getInstance().showErrorMessage(res, e);
				return null;
			}

			// The response carries plain text rather than a page, so null tells the caller not to
			// forward.
			PrintWriter pout = res.getWriter();
			pout.print("Schedule information saved successfully!!!");
			pout.close();
			return null;
		}else if("delete".equals(mode) && canDelete){
			// Starts false and is set true only after every delete step has run; the client
			// receives the boolean as text.
			Boolean deleted = new Boolean(false);
			try	{
			  	if(instanceId != null){
					HashMap details = getScheduleReportDetails(instanceId);
					if (!details.get("ownerid").equals(userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
						throw new Exception("User doesn't have sufficient privileges to do respective action.");
					}
					DataObject oldDo = getScheduledReportDO();
					// The schedule name is read before the schedules are deleted. Its layout is
					// userId_type_reportIds_timestamp, as built in saveDetails, so field 2 holds
					// the report ids: "12_Weekly_5,9_..." yields "5" and "9". These ids replace
					// any taken from the form, while names and folders are appended to what the
					// opening loop collected.
					String scheduleName = getScheduleName(reportDataUtil.getScheduleID(instanceId));
					HashMap hashReport =null;
					if (scheduleName != null) {
						try {
							String[] scheduleSplit =scheduleName.split("_");
							report_Id =scheduleSplit[2].split(",");
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while splitting the report name to obtain the id"+e);
						}
						for (int i=0;i<report_Id.length;i++) {
							hashReport = APIReportData.getInstance().getReportInformation(Long.parseLong(report_Id[i]));
							report_Name.append((String)hashReport.get("REPORT_NAME")).append(",");
							if (hashReport.get("FOLDER_ID")!=null) {
								folder_Id = (Long)hashReport.get("FOLDER_ID");
								hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
								folder_Name += ((String)hashFolderNames.get(folder_Id.toString()))+",";
							}
						}
					}
					// Removes the calendar schedules tied to this instance. The instance is
					// resolved to its schedule id again here.
					reportDataUtil.deleteExistingCalendarSchedules(reportDataUtil.getScheduleID(instanceId));
					// Uses the same enabled check as update, but passes FALSE where update passes
					// TRUE as the first flag.
					if(NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")) {
						ReportUtil.getInstance().sendMailNotification(details, Boolean.FALSE, Boolean.TRUE, userId);
					} else {
						logger.log(Level.INFO,"SDAdmin has configured as not to send mail. Hence Technician is not notified");
					}
					DataObject newDo = getScheduledReportDO();
					ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null, 1L, "scheduledreport", "delete");
					//System Logs
					ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", "Report schedule deleted \n"+"InstanceID: "+instanceId+"\n"+"Report ID: "+String.join(",",report_Id)+"\n"+"Report Name: "+report_Name.substring(0, report_Name.length()-1)+"\n"+"Folder ID: "+folder_Id+"\n"+"Folder Name: "+StringUtils.chop(folder_Name)+"\n"+"Owner Id: "+details.get("ownerid"), "Delete initiated", 2, 3);
					deleted = new Boolean(true);
				}
			}catch (Exception e){
			  // Failures, including the ownership check, are printed, and the client receives
			  // false.
			  e.printStackTrace();
			}
		    	PrintWriter pout = res.getWriter();
			pout.print(deleted);
			pout.close();
			return null;
		}else{
			// The fallback branch sets the error attribute to the plain text "true" instead of the
			// localized message used by the form page.
			if(!isOutgoingMailConfigured) {
				req.setAttribute("error", "true");
			}
			req.removeAttribute("model");
			// A user without view rights has their report properties cleared and gets the folder
			// listing for the optional folder_id before the "failure" view.
			if(!canView) {
				ReportUtil.getInstance().clearUserProperties(userId);
				
				req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
				Long folderId = null;
				if(req.getParameter("folder_id")!=null){
					folderId = new Long(req.getParameter("folder_id"));
				}
				req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(null, folderId, userId));
				return "failure";
			}
		}
		return forward;
	}

	/**
	 * Returns SCHEDULE_NAME from the first Schedule row with this id, or null when no row is
	 * found.
	 */
	private String getScheduleName(Long scheduleID) throws Exception{
		String scheduleName = null;
		SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
		sq.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
		sq.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
		Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleID, 0);
		sq.setCriteria(c);
		DataObject dObject = ResourcesUtil.getInstance().get(sq);
		Iterator iter = null;
		Row userRow = null;
		Map map = new LinkedHashMap();
		if (dObject.containsTable("Schedule")){
			iter = dObject.getRows("Schedule");
			if (iter.hasNext()){
				userRow = (Row) iter.next();
				scheduleName = (String) userRow.get("SCHEDULE_NAME"); 
			}
		}
		return scheduleName;
	}

	/**
	 * Checks the export format, drops reports the user may not schedule, builds the schedule name
	 * and passes the form to handleCalendarScheduling. The form's report name is rewritten to the
	 * kept ids, so the mapping rows saved later cover only those.
	 */
	private Long saveDetails(ReportSchedulerForm ssf, Long userId, Long instanceId)throws Exception{
		Long instance=null;
		String[] reportId = ssf.getReportName().split(",");
		boolean isExportSupported = true;
		// XML is refused if any selected report lacks XML export support. The RuntimeException
		// reaches the save branch's error handler.
		for(String report : reportId) {
			if(!ReportUtil.getInstance().isXMLExportSupported(Long.valueOf(report))) {
				if(ssf.getFormat().equals("XML")) {
					isExportSupported = false;
				}
			}
		}
		if(!isExportSupported) {
			throw new RuntimeException("Export not supported");
		}
		if(reportId != null){
			// When editing, the old calendar schedules are removed before the new one is added.
			if(instanceId !=null){
				reportDataUtil.deleteExistingCalendarSchedules(reportDataUtil.getScheduleID(instanceId));
			}
			
			String schType = ssf.getScheduleType();
			Boolean isTransactionRequired = Boolean.TRUE;
			
			// A report for which canDeleteOrScheduleReport returns "-1" is removed, and i is
			// stepped back so the element moved into slot i is checked next. With ids 5,7,9 and 7
			// refused at i=1, the array becomes 5,9 and i returns to 1, pointing at 9.
			for(int i=0;i<reportId.length;i++) {
				if("-1".equals(ReportUtil.getInstance().canDeleteOrScheduleReport(Long.parseLong(reportId[i]),userId,Boolean.FALSE))) {
					reportId = ArrayUtils.remove(reportId,i--);
					continue;
				}
				// Any report whose CustomReport_Details REPORTTYPE_ID is "2" turns off
				// isTransactionRequired for the whole schedule.
				String reportTypeId = DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId[i],0), "REPORTTYPE_ID").toString();
				if("2".equalsIgnoreCase(reportTypeId)) {
					isTransactionRequired = Boolean.FALSE;
				}
			}
			// The name ends with the time down to milliseconds. Delete later splits this name on
			// underscores and reads field 2, so the report ids must stay third.
			SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_SSS");
			String scheduleName = userId+"_"+ schType + "_"+String.join(",",reportId)+"_"+df.format(new Date(System.currentTimeMillis()));
			System.out.println(" schType = " + schType);
			ssf.setReportName(String.join(",",reportId));
			instance = handleCalendarScheduling(scheduleName, schType, ssf, userId, isTransactionRequired);
			return instance;
		}
		return instance;
	}
	
	
  /**
   * Picks the Properties builder for schType, writes converted times back into the form, and
   * stores the task details from the resulting DataObject. An unknown type leaves dObj null and
   * throws "Unable to save schedule"; a null from CalendarScheduler.addSchedule throws the same.
   */
  private Long handleCalendarScheduling(String scheduleName, String schType, ReportSchedulerForm ssf, Long userId,Boolean isTransactionRequired) throws Exception{
    Long instance = null;
    DataObject dObj = null;
    if(schType.equals("Once")){
        // Once and Daily convert the user's date and time with the flag true, the counterpart of
        // the false used when loading. The converted values overwrite the form fields.
        HashMap modifiedDate=ReportUtil.getInstance().convertTimeForZone(ssf.getOnceDate(),ssf.getOnceHours(),ssf.getOnceMinutes(), userId, true);
        GregorianCalendar modifiedTime=(GregorianCalendar)modifiedDate.get("modifiedtime");
        ssf.setOnceHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
        ssf.setOnceMinutes(modifiedTime.get(Calendar.MINUTE));
        ssf.setOnceDate((String)modifiedDate.get("modifieddate"));
        Integer hours   = ssf.getOnceHours();
        Integer minutes = ssf.getOnceMinutes();
        String date   = ssf.getOnceDate();
        // The date is taken from the conversion result and turned from yyyy-MM-dd into dd-MM-yyyy,
        // the form passed to the CalendarScheduler date helpers.
        date   = (String)modifiedDate.get("modifieddate");
        Long dateL=new Long(DateTime.dateInLong(date,"yyyy-MM-dd"));
        date=DateTime.longdateToString(dateL, "dd-MM-yyyy");
        dObj = scheduleReportOnce(scheduleName, hours,minutes,date,isTransactionRequired);
      }      
      else if(schType.equals("Daily")){
        HashMap modifiedDate=ReportUtil.getInstance().convertTimeForZone(ssf.getDailyDate(),ssf.getDailyHours(),ssf.getDailyMinutes(), userId, true);
        GregorianCalendar modifiedTime=(GregorianCalendar)modifiedDate.get("modifiedtime");
        ssf.setDailyHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
        ssf.setDailyMinutes(modifiedTime.get(Calendar.MINUTE));
        ssf.setDailyDate((String)modifiedDate.get("modifieddate"));
        Integer hours   = ssf.getDailyHours();
        Integer minutes = ssf.getDailyMinutes();
        String date   = ssf.getDailyDate();
        Long dateL=new Long(DateTime.dateInLong(date, "yyyy-MM-dd"));
        date=DateTime.longdateToString(dateL, "dd-MM-yyyy");
        dObj = scheduleReportDaily(scheduleName, hours,minutes,date,isTransactionRequired);
      }    
      else if(schType.equals("Weekly")){
        // Weekly conversion can change both the time and the selected days, so the converted days
        // array replaces the form's selection.
        HashMap convertedWeeklyTime=ReportUtil.getInstance().convertTimeForWeeklySchedule(ssf.getWeeklyHours(),ssf.getWeeklyMinutes(), ssf.getSelectedDays(), userId, true);
        GregorianCalendar modifiedTime=(GregorianCalendar)convertedWeeklyTime.get("modifiedtime");
        ssf.setWeeklyHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
        ssf.setWeeklyMinutes(modifiedTime.get(Calendar.MINUTE));
        ssf.setSelectedDays((String [])convertedWeeklyTime.get("modifieddays"));        
        Integer hours   = ssf.getWeeklyHours();
        Integer minutes = ssf.getWeeklyMinutes();
        String[] daysOfWeek   = ssf.getSelectedDays();
        dObj = scheduleReportWeekly(scheduleName, hours,minutes,daysOfWeek,isTransactionRequired);
      }    
      else if(schType.equals("Monthly")){        
        // Monthly time and months are passed as entered, with no zone conversion;
        // setMonthlyDetails also reads them back unconverted.
        Integer hours   = ssf.getMonthlyHours();
        Integer minutes = ssf.getMonthlyMinutes();
        String[] months   = ssf.getSelectedMonths();
        String monthlyPerform = ssf.getWeekOrDay();
        String dayOfWeek = null;
        String dayOfMonth = null;
        System.out.println("The Monthly Perform : "+monthlyPerform);
        // Only one of dayOfWeek or dayOfMonth is set, chosen by "WeekDay" or "Day"; any other
        // value leaves both null.
        if(monthlyPerform.equals("WeekDay")){
          dayOfWeek = ssf.getDayOfWeek();
        }
        else if(monthlyPerform.equals("Day")){
          dayOfMonth = ssf.getDayOfMonth();
        }
        dObj = scheduleReportMonthly(scheduleName, hours,minutes,monthlyPerform,months,dayOfWeek,dayOfMonth,isTransactionRequired);
      }    
      if (dObj != null)
      {
          // The report ids come from the form as rewritten by saveDetails, so refused reports are
          // not mapped.
          instance = saveReportSchedule(dObj, userId, ssf.getReportName(), ssf.getScheduleLocation(), ssf.getTo(), ssf.getSubject(), ssf.getMessage(), scheduleName, ssf.getFormat(), ssf.getAccount(), ssf.getSite());
      }
      else
      {
        throw new Exception("Unable to save schedule");
      }
      return instance;
  }

  /**
   * Describes a one-time run to CalendarScheduler: the time of day from hours and minutes, and
   * day, month and year split out of the dd-MM-yyyy date. All four builders set workflowName
   * ScheduledReportTemplate and pass the transaction flag.
   */
  private DataObject scheduleReportOnce(String scheduleName,
      Integer hours, Integer minutes, String date,Boolean isTransactionRequired)
  {
    Properties prop=new Properties();
    prop.put("workflowName","ScheduledReportTemplate");
    prop.put("scheduleName",scheduleName);
    prop.put("scheduleType","Once");
    prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
    prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
    prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
    prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
    prop.put("isTransactionRequired", isTransactionRequired);
    CalendarScheduler scheduler=new CalendarScheduler();
    return scheduler.addSchedule(prop);
  }

  /**
   * Uses the same keys and value sources as scheduleReportOnce, except that scheduleType is Daily.
   */
  private DataObject scheduleReportDaily(String scheduleName, Integer hours,
      Integer minutes, String date,Boolean isTransactionRequired)
  {
    Properties prop=new Properties();
    prop.put("workflowName","ScheduledReportTemplate");
    prop.put("scheduleType","Daily");
    prop.put("scheduleName",scheduleName);
    prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
    prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
    prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
    prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
    prop.put("isTransactionRequired", isTransactionRequired);
    CalendarScheduler scheduler=new CalendarScheduler();
    return scheduler.addSchedule(prop);
  }

  /**
   * Weekly schedules carry no date fields; the selected days are copied into a list under
   * daysOfWeek.
   */
  private DataObject scheduleReportWeekly(String scheduleName, Integer hours,
      Integer minutes, String[] daysOfWeek,Boolean isTransactionRequired)
  {
    Properties prop=new Properties();
    prop.put("workflowName","ScheduledReportTemplate");
    prop.put("scheduleType","Weekly");
    prop.put("scheduleName",scheduleName);
    prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
    prop.put("isTransactionRequired", isTransactionRequired);
    ArrayList daysOfWeekList=new ArrayList();
    for(int i=0;i<daysOfWeek.length;i++)
    {
      daysOfWeekList.add(daysOfWeek[i]);
    }
    prop.put("daysOfWeek",daysOfWeekList);
    CalendarScheduler scheduler=new CalendarScheduler();
    return scheduler.addSchedule(prop);
  }

  /**
   * Months are copied into a list under monthsList. dayType decides whether dayOfWeek or
   * dateOfMonth is set, and any other dayType sets neither.
   */
  private DataObject scheduleReportMonthly(String scheduleName,
      Integer hours, Integer minutes, String dayType, String[] months, String dayOfWeek, String dayOfMonth,Boolean isTransactionRequired)
  {
    Properties prop=new Properties();
    prop.put("workflowName","ScheduledReportTemplate");
    prop.put("scheduleType","Monthly");
    prop.put("isTransactionRequired", isTransactionRequired);
    prop.put("scheduleName",scheduleName);
    prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
    ArrayList monthsList=new ArrayList();
    for(int i=0;i<months.length;i++)
    {
      monthsList.add(months[i]);
    }
    prop.put("monthsList",monthsList);
    if(dayType.equals("WeekDay"))
    {
      prop.put("dayOfWeek",dayOfWeek);
    }
    else if(dayType.equals("Day"))
    {
      prop.put("dateOfMonth", dayOfMonth);
    }
    CalendarScheduler scheduler=new CalendarScheduler();
    return scheduler.addSchedule(prop);
  }

	/* Schedule Report code */
	protected Long saveReportSchedule(DataObject spTaskInput, Long userId, String reportId, String scheduleLocation, String mailId, String subject, String message, String scheduleName, String format, String accountId, String site) throws Exception
	{
		// Reads the first Task_Input row the scheduler produced and takes its INSTANCE_ID. It
		// stores a ReportScheduleTask row with the mail details under that id, then the
		// ReportScheduleMapping rows. When the DataObject has no Task_Input row, nothing is stored
		// and null is returned.
		Long instance = null;
		// A non-numeric config value throws NumberFormatException before anything is stored.
		int maxScheduleReportsLimit = Integer.parseInt(reportDataUtil.getReportConfigParamValue("Schedule_Multiple_Reports","Reports_Limit"));
		String[] report_id = reportId.split(",");
		String tableName = "ReportScheduleTask";
		Iterator it = null;
		Row userRow = null;
		if (spTaskInput.containsTable("Task_Input"))
		{
			it = spTaskInput.getRows("Task_Input");
			if (it.hasNext())
			{
				userRow = (Row) it.next();
				Row rst = new Row(tableName);
				rst.set("INSTANCE_ID", userRow.get("INSTANCE_ID"));
				instance = (Long)userRow.get("INSTANCE_ID");
				rst.set("SCHEDULENAME", scheduleName);
				rst.set("SCHEDULELOCATION", scheduleLocation);
				rst.set("MAILID", mailId);
				rst.set("OWNERID", userId);
				// A null message is stored as empty text and a null subject as "[no subject]".
				rst.set("MESSAGE", (message == null ? "" : message));
				rst.set("SUBJECT", (subject == null ? "[no subject]" : subject));
				rst.set("REPORT_TYPE", format);
				DataObject DO = ResourcesUtil.getInstance().constructDataObject();
				DO.addRow(rst);
				// The task row is added first because the mapping rows read TASKID and HELPDESKID
				// from rst after that add.
				ResourcesUtil.getInstance().add(DO);
				DataObject DOM = ResourcesUtil.getInstance().constructDataObject();
				// Reports_Limit caps the number of mappings. With a limit of 3 and ids 5,7,9,11,
				// only 5, 7 and 9 are mapped, while the task row is still saved.
				for (int i = 0; i < report_id.length && i<maxScheduleReportsLimit; i++){
					Row rsm = new Row("ReportScheduleMapping");
					rsm.set("TASKID", rst.getLong("TASKID"));
					rsm.set("REPORTID", new Long(report_id[i]));
					rsm.set("HELPDESKID", rst.getLong("HELPDESKID"));
					DOM.addRow(rsm);
				}
				ResourcesUtil.getInstance().add(DOM);
			}
		}
		return instance;
	}
	
	/**
	 * Puts the ReportScheduleTask row for instanceId into the request as schedule_general_info. It
	 * also adds the ids of the mapped reports as report_ids, comma-terminated, such as "5,9,".
	 */
	protected void setReportDetails(HttpServletRequest req, Long instanceId) throws Exception
	{
		String tableName = "ReportScheduleTask";
		Iterator it = null;
		Row userRow = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		String report_id ="";
		sql.addSelectColumn(new Column(tableName, "TASKID"));
		sql.addSelectColumn(new Column(tableName, "INSTANCE_ID"));
		sql.addSelectColumn(new Column(tableName, "SCHEDULENAME"));
		sql.addSelectColumn(new Column(tableName, "MAILID"));
		sql.addSelectColumn(new Column(tableName, "SUBJECT"));
		sql.addSelectColumn(new Column(tableName, "MESSAGE"));
		sql.addSelectColumn(new Column(tableName, "REPORT_TYPE"));
		sql.addSelectColumn(new Column(tableName, "SCHEDULELOCATION"));
		Column column = new Column(tableName, "INSTANCE_ID");
		Criteria cri = new Criteria(column, instanceId, 0);
		sql.setCriteria(cri);
		// Goes through fetchScheduledReportsDO, which runs the query without using the request.
		DataObject dObject = fetchScheduledReportsDO(req, sql);
		if (dObject.containsTable(tableName)){
			it = dObject.getRows(tableName);
			userRow = (Row) it.next();
			if (userRow != null){
				req.setAttribute("schedule_general_info",userRow);
				// Mappings come from ReportUtil's full mapping DataObject and are filtered by
				// TASKID in memory.
				DataObject dObj = ReportUtil.getInstance().getReportScheduleMapping();
				if(dObj!=null){
					Criteria cri1 = new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), userRow.getLong("TASKID"), 0);
					Iterator itr = dObj.getRows("ReportScheduleMapping", cri1);
					while(itr.hasNext())
					{
						Row row = (Row)itr.next();
						if(row!=null)
						{
							report_id += (row.get("REPORTID")+",");
						}
					}
					req.setAttribute("report_ids",report_id);
				}
			}
		}
	}
	
	/**
	 * Resolves the instance's schedule id and fills the form from calendar rows first, then from
	 * periodic rows. An enabled periodic schedule therefore overrides the schedule type set from
	 * the calendar.
	 */
	private void getScheduleDetails(ReportSchedulerForm rhf, Long instanceId) throws Exception{
		Long scheduleId = reportDataUtil.getScheduleID(instanceId);
		getCalendarDetails(rhf, scheduleId);
		getPeriodicDetails(rhf, scheduleId);
	}

	/**
	 * Acts only when a Periodic row joins the schedule. The type becomes Periodic if the named
	 * schedule is enabled. The interval is TIME_PERIOD divided by 24 in integer arithmetic, so 168
	 * gives "7" and 30 gives "1".
	 */
	private void getPeriodicDetails(ReportSchedulerForm ssf, Long scheduleID) throws Exception{
		DataObject periodicDo = getPeriodicDO(scheduleID);
		if(!periodicDo.isEmpty()){
			Row periodicRow = periodicDo.getFirstRow("Periodic");

			if(CalendarScheduler.isScheduleEnabled(getScheduleName(scheduleID))){
				ssf.setScheduleType("Periodic");
			}

			Long interval = (Long)periodicRow.get("TIME_PERIOD");
			if(interval.toString() !=null){
				long inter = interval.longValue();
				inter = (inter/24);
				ssf.setScheduleInterval(new Long(inter).toString());
			}
		}
	}

	/**
	 * Joins Schedule with Periodic on SCHEDULE_ID for a single schedule id, selecting all columns
	 * of both tables.
	 */
	private DataObject getPeriodicDO(Long scheduleID) throws Exception{
		String table0 = "Schedule";
		String table1 = "Periodic";
		SelectQuery sq = new SelectQueryImpl(new Table(table0));
		sq.addSelectColumn(new Column(table0, "*"));
		sq.addSelectColumn(new Column(table1, "*"));
		Criteria c = new Criteria(new Column(table0, "SCHEDULE_ID"), scheduleID, 0);
		sq.setCriteria(c);
		String[] base = {"SCHEDULE_ID"};
		Join j0 = new Join(table0, table1, base, base, 2);
		sq.addJoin(j0);
		DataObject periodicDO = ResourcesUtil.getInstance().get(sq);
		return periodicDO;
	}

	private void getCalendarDetails(ReportSchedulerForm rhf, Long scheduleID) throws Exception{
		System.out.println("getCalendarDetails");
		DataObject calendarDo = getCalendarDO(scheduleID);
		getConfiguredScheduleDetails(rhf, calendarDo);
	}

	/**
	 * Starts from scheduleID and keeps asking getScheduleIDs for the next pair. Both ids of each
	 * pair are collected, and the first becomes the next lookup until null comes back: 10 →
	 * [11,12] → [13,14] → null gives 10,11,12,13,14. Calendar rows for all collected ids are then
	 * fetched in one query joined on SCHEDULE_ID.
	 */
	private DataObject getCalendarDO(Long scheduleID) throws Exception{
		Vector v = new Vector();
		v.add(scheduleID);
		Long[] tmp = null;
		while((tmp = reportDataUtil.getScheduleIDs(scheduleID))!=null){
			v.add(tmp[0]);
			v.add(tmp[1]);
			scheduleID = tmp[0];
		} 
		String table0 = "Schedule";
		String table1 = "Calendar";
		SelectQuery sq = new SelectQueryImpl(new Table(table0));
		sq.addSelectColumn(new Column(table0, "*"));
		sq.addSelectColumn(new Column(table1, "*"));
		Criteria c = new Criteria(new Column(table0, "SCHEDULE_ID"), v.toArray(), 8);
		sq.setCriteria(c);
		String[] base = {"SCHEDULE_ID"};
		Join j0 = new Join(table0, table1, base, base, 2);
		sq.addJoin(j0);
		// Prints the generated SQL to standard output.
		System.out.println("QUERY = "+RelationalAPI.getInstance().getSelectSQL(sq));
		return ResourcesUtil.getInstance().get(sq);
	}

	/**
	 * The first Calendar row's REPEAT_FREQUENCY decides the form type. With no Calendar rows the
	 * form is left unchanged.
	 */
	private void getConfiguredScheduleDetails(ReportSchedulerForm form, DataObject calendarDO) throws Exception{
		System.out.println("getConfiguredScheduleDetails");
		Iterator it = calendarDO.getRows("Calendar");
		if(it.hasNext()){
		Row calendarRow=(Row)it.next();
		String repeat_frequency = (String)calendarRow.get("REPEAT_FREQUENCY");
		System.out.println("repeat_frequency = "+repeat_frequency);
		if(repeat_frequency.equalsIgnoreCase("Daily")){
			form.setScheduleType("Daily");
			setDailyDetails(form, calendarDO);
		}
		else if(repeat_frequency.equalsIgnoreCase("Weekly")){
			// A Weekly row with MONTH_OF_YEAR -1 loads as a weekly schedule; any other month value
			// loads as Monthly.
			String testString = ((Integer)calendarRow.get("MONTH_OF_YEAR")).toString();
			if(testString.equals("-1")){
				form.setScheduleType("Weekly");
				setWeeklyDetails(form, calendarDO);
			}else{    
				form.setScheduleType("Monthly");
				setMonthlyDetails(form, calendarDO);
			}
		}
		else if(repeat_frequency.equalsIgnoreCase("Monthly") || repeat_frequency.equalsIgnoreCase("Yearly")){
			form.setScheduleType("Monthly");
			setMonthlyDetails(form, calendarDO);
		}
		else{
			form.setScheduleType("Once");
			setOnceDetails(form, calendarDO);
		} 
		}
	}

	/**
	 * Rebuilds the one-time date and time from the Calendar row, converts them with the flag false
	 * and writes them to the form. Errors are caught and surface only as the returned message,
	 * which getConfiguredScheduleDetails does not read.
	 */
	private String setOnceDetails(ReportSchedulerForm ssf, DataObject calendarDO) {
		try{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Row calendarRow=calendarDO.getRow("Calendar");
			long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
			String date = getDateInReqFormat(calendarRow);
			// TIME_OF_DAY is split by 3600 and 60: 34200 gives hour 9 and minute 30.
			int h = (int)time_Of_Day/3600;
			int m = (int)((time_Of_Day%3600)/60);
			Integer hour = new Integer(h);
			Integer min = new Integer(m);
			HashMap modifiedDate=ReportUtil.getInstance().convertTimeForZone(date,hour,min, userId, false);
			GregorianCalendar modifiedTime=(GregorianCalendar)modifiedDate.get("modifiedtime");
			date   = (String)modifiedDate.get("modifieddate");
			ssf.setOnceDate(date);
			ssf.setOnceHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
			ssf.setOnceMinutes(modifiedTime.get(Calendar.MINUTE));
		}catch(Exception ex){
			return "Error occurred while trying to add schedule";
		}
		return "";
	}

	/**
	 * Builds yyyy-MM-dd from the row, padding day and month to two digits and adding 1 to
	 * MONTH_OF_YEAR. Day 5 with month value 2 gives month "03" and day "05".
	 */
	private static String getDateInReqFormat(Row calendarRow) throws Exception {
		String day=calendarRow.get("DATE_OF_MONTH").toString(), month, year;
		if(day.length() == 1)
			day="0" + day;

		Integer monthInt = (Integer)calendarRow.get("MONTH_OF_YEAR");
		month=(monthInt.intValue()+1)+"";
		if(month.length() == 1)
			month="0" + month;

		year=calendarRow.get("YEAR_OF_DECADE").toString();
		String date = year + "-" + month + "-" + day;
		
		return date;
	}

	/**
	 * Works like setOnceDetails but fills the daily date, hour and minute fields.
	 */
	private String setDailyDetails(ReportSchedulerForm ssf, DataObject calendarDO) {
		try{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Row calendarRow=calendarDO.getRow("Calendar");
			long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
			String date = getDateInReqFormat(calendarRow);
			int h = (int)time_Of_Day/3600;
			int m = (int)((time_Of_Day%3600)/60);
			Integer hour = new Integer(h);
			Integer min = new Integer(m);
			HashMap modifiedDate=ReportUtil.getInstance().convertTimeForZone(date,hour,min, userId, false);
			GregorianCalendar modifiedTime=(GregorianCalendar)modifiedDate.get("modifiedtime");
			date   = (String)modifiedDate.get("modifieddate");
			ssf.setDailyDate(date);
			ssf.setDailyHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
			ssf.setDailyMinutes(modifiedTime.get(Calendar.MINUTE));
		}
		catch(Exception ex){
			return "Error occurred while trying to add schedule";
		}

		return "";
	}

	/**
	 * Collects DAY_OF_WEEK from each Calendar row and takes the time from the first row. It
	 * converts the time and days with the flag false and writes them to the form. Seven rows mark
	 * the schedule as every day.
	 */
	private String setWeeklyDetails(ReportSchedulerForm ssf, DataObject calendarDO){
		System.out.println("Calling setWeeklyDetails");
		try{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			// Slots beyond the number of rows stay null in the array passed to the conversion.
			String[] daysOfWeek = new String[7];
			Iterator iterator = calendarDO.getRows("Calendar");
			Row calendarRow = (Row)iterator.next();
			long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
			int count = 0;
			daysOfWeek[count] = ((Integer)calendarRow.get("DAY_OF_WEEK")).toString();
			count++;

			while(iterator.hasNext()){
			calendarRow=(Row)iterator.next();
			daysOfWeek[count]=((Integer)calendarRow.get("DAY_OF_WEEK")).toString();
			count++;
			} 

			int h = (int)time_Of_Day/3600;
			int m = (int)((time_Of_Day%3600)/60);
			Integer hour = new Integer(h);
			Integer min = new Integer(m);
			HashMap modifiedWeeklyMap=ReportUtil.getInstance().convertTimeForWeeklySchedule(hour,min, daysOfWeek, userId, false);
			GregorianCalendar servertime= (GregorianCalendar) modifiedWeeklyMap.get("modifiedtime");
			String[] modifiedDaysOfWeek= (String[]) modifiedWeeklyMap.get("modifieddays");
			ssf.setWeeklyHours(servertime.get(Calendar.HOUR_OF_DAY));
			ssf.setWeeklyMinutes(servertime.get(Calendar.MINUTE));
			ssf.setSelectedDays(modifiedDaysOfWeek);

			if(count == 7){
			ssf.setEveryDay(true);
			}
		}catch(Exception ex){
			return "Error occurred while trying to add schedule";
		}
		return "";
	}

	/**
	 * Reads one Calendar row per stored month. The first row decides between weekday and
	 * day-of-month mode, and its time is written to the form without zone conversion.
	 */
	private String setMonthlyDetails(ReportSchedulerForm ssf, DataObject calendarDO){
		System.out.println("Calling setMonthlyDetails");
		try{
			String[] selectedMonths = new String[12];
			Iterator allMonthsIterator = calendarDO.getRows("Calendar");
			Row calendarRow = (Row)allMonthsIterator.next();
			long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
			Integer dayOfWeek = (Integer) calendarRow.get("DAY_OF_WEEK");
			Integer dayOfMonth = (Integer) calendarRow.get("DATE_OF_MONTH");

			// A weekday value other than -1 takes precedence over a date. A row whose weekday and
			// date are both null or -1 sets neither mode.
			if(dayOfWeek != null && dayOfWeek.intValue() != -1){
			ssf.setWeekOrDay("WeekDay");
			ssf.setDayOfWeek(dayOfWeek.toString());
			}else if(dayOfMonth != null && dayOfMonth.intValue() != -1){    
			ssf.setWeekOrDay("Day");
			Boolean useReverseDate=false;
			// Takes the first row matching this MONTH_OF_YEAR criterion with value 1; its
			// USE_DATE_IN_REVERSE flag is checked first when choosing the day shown.
			Iterator nonFebMonths=calendarDO.getRows("Calendar",new Criteria(new Column("Calendar","MONTH_OF_YEAR"), new Integer(1), 1));
			Row nonFebMonth=null;
			if(nonFebMonths.hasNext())
			{
			nonFebMonth=(Row)nonFebMonths.next();
			useReverseDate=(Boolean)nonFebMonth.get("USE_DATE_IN_REVERSE");
			}
			// If that row is reversed, day 31 is shown. Otherwise, a reversed first row that is
			// the only row shows 29, and a reversed first row with more rows shows the matched
			// row's DATE_OF_MONTH. A row that is not reversed shows its stored day.
			if(useReverseDate)
			{
			ssf.setDayOfMonth("31");
			}
			else
			{
			if((Boolean)calendarRow.get("USE_DATE_IN_REVERSE") && !(allMonthsIterator.hasNext()))
			{
			ssf.setDayOfMonth("29");
			}    
			else if((Boolean)calendarRow.get("USE_DATE_IN_REVERSE"))
			{
			ssf.setDayOfMonth(nonFebMonth.get("DATE_OF_MONTH").toString());
			}
			else
			{
			ssf.setDayOfMonth(dayOfMonth.toString());
			}
			}
			}

			// Months are listed in row order. Twelve rows set every month, and unused slots stay
			// null.
			int count = 0;

			selectedMonths[count] = ((Integer)calendarRow.get("MONTH_OF_YEAR")).toString();
			count++;

			while(allMonthsIterator.hasNext()){
			calendarRow=(Row)allMonthsIterator.next();
			selectedMonths[count]=((Integer)calendarRow.get("MONTH_OF_YEAR")).toString();
			count++;
			} 

			int h = (int)time_Of_Day/3600;
			int m = (int)((time_Of_Day%3600)/60);
			Integer hour = new Integer(h);
			Integer min = new Integer(m);
			ssf.setMonthlyHours(hour);
			ssf.setMonthlyMinutes(min);
			ssf.setSelectedMonths(selectedMonths);

			if(count == 12){
			ssf.setEveryMonth(true);
			}
		}catch(Exception ex){
			return "Error occurred while trying to add schedule";
		}
		return "";
	}
	
	/**
	 * Finds the task row for instanceId in the cached scheduled-report DataObject and returns the
	 * owner, subject, message and the task's report names. With no match the map is empty, so
	 * get("ownerid") returns null.
	 */
	public HashMap getScheduleReportDetails(Long instanceId) throws Exception{
		HashMap hashMap = new HashMap();
		String report_name = "";
		 DataObject scheduleReportsList=getScheduledReportDO();
		Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "INSTANCE_ID"), instanceId, 0);
		Iterator schTaskItr = scheduleReportsList.getRows("ReportScheduleTask", cri);
		if(schTaskItr.hasNext()){
			Row row = (Row)schTaskItr.next();
			hashMap.put("ownerid",row.getLong("OWNERID"));
			hashMap.put("subject",row.getString("SUBJECT"));
			hashMap.put("message",row.getString("MESSAGE"));
			report_name = ReportUtil.getInstance().getReportNames(row.getLong("TASKID"));
			hashMap.put("report_name",report_name);
		}
		return hashMap;
	}
	
	/**
	 * Runs the query directly; req is not used.
	 */
	protected DataObject fetchScheduledReportsDO(HttpServletRequest req, SelectQueryImpl sql) throws Exception {
		return ResourcesUtil.getInstance().get(sql);
	}

	/**
	 * scheduleId is used as an instance id: it keys the task lookup and is mapped to the real
	 * schedule id before the update. Only the owner, matched against the current user, or an
	 * SDAdmin may change the status. Exceptions are printed and not rethrown.
	 */
	public void changeScheduleStatus(Long scheduleId,Long adminStatus) throws Exception {
		try{
			if(scheduleId!=null){
				HashMap details = getScheduleReportDetails(scheduleId);
				if (!details.get("ownerid").equals(ServiceDeskUtil.getInstance().getUserId()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					throw new Exception("User doesn't have sufficient privileges to do respective action.");
				}
				List tableName = new ArrayList<>(1);
				tableName.add("ReportScheduleTask");
				// The old snapshot is read from cache before the update, while the new one is
				// queried directly for the current user.
				DataObject oldDo = (DataObject) CacheManager.getCacheRepository().getFromCache("ScheduleReportsDO",tableName, true);
				Object scheduleStatus=updateScheduleStatus(ReportDataUtil.getInstance().getScheduleID(scheduleId),adminStatus);
				if(scheduleStatus != null){
					logger.log(Level.INFO,"Schedule Id: "+scheduleId);
					// updateScheduleStatus returns an Integer 3 or 4 when it toggles, which these
					// equals checks match; a passed-through Long matches neither.
					if(scheduleStatus.equals(4)){
						logger.log(Level.INFO,"Scheduled Report Disabled");
					}else if (scheduleStatus.equals(3)){
						logger.log(Level.INFO,"Scheduled Report Enabled");
					}else{
						logger.log(Level.INFO,"Scheduled Report status not changed: Enabled");
					}
				}
				// Only a returned Integer 3 is logged as Enabled; 4 and any passed-through value
				// read as Disabled.
				String reportScheduleStatus = scheduleStatus.equals(3)?"Enabled":"Disabled"; 
				SelectQueryImpl sql = ReportUtil.getInstance().getScheduleSelectQuery(ServiceDeskUtil.getInstance().getUserId()); 
				DataObject newDo = DataAccessUtil.getInstance().get(sql);	
				// To record audit information when Changing Status of Report Schedule
				ReportUtil.getInstance().populatingAdminAuditHistory(null, newDo, oldDo, null, 1L, "scheduledreport", "edit");
				// System Logs
				ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", "Report Scheduled Status Changed To: "+reportScheduleStatus+"\n"+"Schedule Id: "+scheduleId+"\n"+"Report Name(s): "+details.get("report_name")+"\n"+"Owner Id: "+details.get("ownerid"), "Changing Status initiated", 2, 2);				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sets ADMIN_STATUS on each Task_Input row of the schedule and swaps the given value: 3 writes
	 * 4, 4 writes 3, and any other value is written unchanged. The written value is returned.
	 */
	private Object updateScheduleStatus(Long scheduleId,Long adminStatus) throws Exception
	{
		Object schedule_status=null;
		
		Criteria criteria = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
		UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");
		updateQuery.setCriteria(criteria);
		//For Enable:"3", Disable :"4" 
		if(adminStatus.equals(3l))
			schedule_status=4;
		else if(adminStatus.equals(4l))
			schedule_status=3;
		else
			schedule_status=adminStatus;
		
		updateQuery.setUpdateColumn("ADMIN_STATUS", schedule_status);
		ResourcesUtil.getInstance().update(updateQuery);
		return schedule_status;
	}

	/**
	 * Returns the cached scheduled-report DataObject for ReportScheduleTask. On a cache miss it
	 * queries the current user's schedules and caches the result under the same key.
	 */
	private DataObject getScheduledReportDO() throws Exception {
		List tableName = new ArrayList<>(1);
		tableName.add("ReportScheduleTask");
		DataObject scheduleReportsList = (DataObject) CacheManager.getCacheRepository().getFromCache("ScheduleReportsDO",tableName, true);
		if(scheduleReportsList == null) {
			SelectQueryImpl sql = ReportUtil.getInstance().getScheduleSelectQuery(ServiceDeskUtil.getInstance().getUserId());
			scheduleReportsList = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ScheduleReportsDO",scheduleReportsList, tableName);
		}
		return scheduleReportsList;
	}
}
