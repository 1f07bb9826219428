/*
 * Shows and saves a user's personal settings: language, time zone, date and time formats,
 * signature and the keyboard-shortcut flag. execute loads the user's SDUser record together with
 * the SDUserProfile and AaaUserProfile rows through getSDUserProfileDO. It then takes one of three
 * paths: a kbShortcuts parameter changes only the shortcut flag and redirects; a non-null save
 * value writes the submitted choices back, checking formats with getValidTimeFormat and
 * getValidDateFormat; otherwise the stored values are copied into the form. After a save, the
 * user's report files on disk are deleted.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.form.LanguageForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LanguageAction {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static LanguageAction languageAction = null;

	private static Logger logger = Logger.getLogger(LanguageAction.class.getName());

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static LanguageAction getInstance() throws Exception{
		if (languageAction == null){
			languageAction = new LanguageAction();
		}

		return languageAction;
	}

	/**
	 * Returns the forward for the page to render, or null after sending a redirect itself. Errors
	 * from the lookups and persistence calls propagate to the caller.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		LanguageForm lf=(LanguageForm)form;
		String save = lf.getSave();
		String language=lf.getChooseLanguage();
        String timeZone = lf.getTimeZone();
		String timeFormat = lf.getTimeFormat();
		String dateFormat = lf.getDateFormat();
		String signature = lf.getSignature();
		String kbShortcutsStatus= new String();
       
        // The presence of this parameter, not its value, selects the shortcut-only path below.
        kbShortcutsStatus=request.getParameter("kbShortcuts");
		System.out.println("Signature=="+signature);
		System.out.println("tttttttttt=="+language);
		System.out.println("timeZone is ="+timeZone);
		
		// When rebranding limits the languages, a submitted language outside the allowed list is
		// replaced by the configured defaultLocale before anything is saved.
		if(RebrandUtil.getInstance().isRebrand() && !Arrays.asList(RebrandUtil.getInstance().getAllowedLanguages()).contains(language))
		{
			language = RebrandUtil.getInstance().getValue("defaultLocale");	
		}
		// Because null becomes empty here, the save path always writes SIGNATURE, as an empty
		// value when nothing was sent, unless the literal text "null" was submitted.
		if(signature==null){
			signature = "";
		}
		
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// One query result is shared by every path; whether its SDUserProfile and AaaUserProfile
		// rows are present decides between adding and updating.
		DataObject languageDO = getSDUserProfileDO(userID.toString());
		// Keyboard shortcut toggle, allowed for technicians only
		if(kbShortcutsStatus!=null){
			Boolean kbStatus=true;
			Row sdUserProfileRow;
			if(!ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician")){
				return mapping.findForward("error");
			}
			
			// Any value other than "false", compared case-insensitively, turns shortcuts on; for
			// example "FALSE" gives false and "yes" gives true.
			if(kbShortcutsStatus.equalsIgnoreCase("false")){
				
				kbStatus=false;
			}
			sdUserProfileRow = new Row("SDUserProfile");
			// With no profile row, a new one is built, and the server's time zone, looked up by
			// its raw offset, is stored alongside the shortcut flag.
			if(!languageDO.containsTable("SDUserProfile"))
		{
			
				TimeZone defaultTime = TimeZone.getDefault();
				Long zoneId = null;
				zoneId=ServiceDeskUtil.getInstance().getTimeZoneId(defaultTime.getRawOffset());
				sdUserProfileRow.set("USERID",userID);
				sdUserProfileRow.set("TIMEZONEID",zoneId);
				sdUserProfileRow.set("KBSHORTCUTS",kbStatus);
				languageDO.addRow(sdUserProfileRow);
				logger.log(Level.INFO, "SdUserProfile row Added");
		}
		else
		{
				
				// For an existing row only KBSHORTCUTS changes; the other stored settings stay as
				// they are.
				sdUserProfileRow=languageDO.getRow("SDUserProfile");
				sdUserProfileRow.set("KBSHORTCUTS",kbStatus);
				languageDO.updateRow(sdUserProfileRow);
				logger.log(Level.INFO, "SdUserProfile row Updated");
		}
		ResourcesUtil.getInstance().update(languageDO);
		// The redirect commits the response, so null tells the caller there is nothing to forward
		// to.
		response.sendRedirect("/HomePage.do");
		return null;
	}
		if (!languageDO.containsTable("SDUserProfile"))
		{
			
		}
		// The global settings and option lists set here serve both the save and display paths,
		// since both forward to showPage.
		request.setAttribute("timeZoneArrayList",ServiceDeskUtil.getInstance().getAllTimeZones());
		String langOverwrite=GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "LANGUAGE");
		request.setAttribute("langOverwrite", langOverwrite);
		String personalizeTimezoneOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
		request.setAttribute("personalizeTimezoneOverwrite", personalizeTimezoneOverwrite);
		String dateFormatOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "DATE_FORMAT");
		request.setAttribute("dateFormatOverwrite", dateFormatOverwrite);
		String timeFormatOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "TIME_FORMAT");
		request.setAttribute("timeFormatOverwrite", timeFormatOverwrite);
		// This value is shown when the system language is not among the selected languages.
		String languageabbr = "Browser Default";
		String defaultlanguage = GlobalConfigUtil.getInstance().getGlobalConfigValue("LANGUAGE", "System");
		HashMap languagesMap = ServiceDeskUtil.getInstance().getSelectedLanguages(); 
		if(languagesMap.containsKey(defaultlanguage)){
			languageabbr = (String) languagesMap.get(defaultlanguage);
			
		}
		request.setAttribute("languageabbr",languageabbr);
		String defaulttimeZone = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");	
        Long zoneid = ServiceDeskUtil.getInstance().getTimeZoneId(defaulttimeZone);
        request.setAttribute("zoneid", zoneid);
		Date currDate = new Date();
		String defaultdateFormat = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "DATE_TIME_FORMAT");
		// Today's date, formatted in the system-wide date and time formats, serves as a preview.
		SimpleDateFormat datefmt = new SimpleDateFormat (defaultdateFormat);
		request.setAttribute("selecteddateformat", datefmt.format(currDate)); 
		String defaulttimeFormat = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_FORMAT", "DATE_TIME_FORMAT");
		SimpleDateFormat timefmt = new SimpleDateFormat(defaulttimeFormat);
		request.setAttribute("selectedtimeformat", timefmt.format(currDate));
		
		Iterator dateiter = ServiceDeskUtil.getInstance().getAvailableDateFormat(); 
		request.setAttribute("dateiter",dateiter);
		
		Iterator timeiter = ServiceDeskUtil.getInstance().getAvailableTimeFormat(); 
		request.setAttribute("timeiter",timeiter);

		if (save != null)
		{
			// Saving is accepted only over POST; a GET that carries save goes to AuthError before
			// anything is written.
			if(!request.getMethod().equals("POST")){
				return mapping.findForward("AuthError");
			}
			// With no AaaUserProfile row, one is added only for a real language choice. With a
			// row, a real choice updates its codes, while "default" or null deletes the row.
			if (!languageDO.containsTable("AaaUserProfile"))
			{
				if (language != null && !language.equals("default")){
					Row row = new Row("AaaUserProfile");
					row.set("USER_ID", userID);
					// GH_ID comes from the first honorific row, or is null when that table is
					// empty.
					row.set("GH_ID", getGenderHonourID());
					setCountryLanguage(language,row);
					languageDO.addRow(row);
				}
			}
			else
			{
				if (language != null && !language.equals("default")){
					Row row = languageDO.getRow("AaaUserProfile");
					setCountryLanguage(language,row);
					languageDO.updateRow(row);
				} else {
					ResourcesUtil.getInstance().delete(languageDO.getRow("AaaUserProfile"));
				}
			}

			Row row1;
			if(!languageDO.containsTable("SDUserProfile"))
			{
				row1 = new Row("SDUserProfile");
			}
			else
			{
				row1 = languageDO.getRow("SDUserProfile");
			}
			row1.set("USERID",userID);
		System.out.println("Inside the language +++++++++"+timeZone);
		// The strings "null", "-1" and "None" and a real null all mean no zone was chosen. The
		// server zone is then looked up by its ID and, if that gives null, by its raw offset.
		if("null".equals(timeZone) || "-1".equals(timeZone) || "None".equals(timeZone) || timeZone == null){
			TimeZone defaultTime = TimeZone.getDefault();
			String defaultID = defaultTime.getID();
			Long zoneId = ServiceDeskUtil.getInstance().getTimeZoneId(defaultID);
			if(zoneId == null){
				zoneId = ServiceDeskUtil.getInstance().getTimeZoneId(defaultTime.getRawOffset());
			}
			row1.set("TIMEZONEID",zoneId);
			}else{
			// Any other value is parsed as a Long zone ID, so non-numeric text throws
			// NumberFormatException out of execute.
			row1.set("TIMEZONEID",new Long(timeZone));
		   }
			// The string "null" or an empty value clears the stored format. Any other value goes
			// through getValidTimeFormat, so an unknown format is saved as the default instead.
			if ("null".equals(timeFormat) || ("").equals(timeFormat)) {
				row1.set("TIME_FORMAT",null);
			}
			else{
				row1.set("TIME_FORMAT",getValidTimeFormat(timeFormat));
			}
			// Same rule as the time format, checked against the known date formats.
			if ("null".equals(dateFormat) || ("").equals(dateFormat)) {
				row1.set("DATE_FORMAT",null);
			}
			else{
		        row1.set("DATE_FORMAT",getValidDateFormat(dateFormat));
			}
			
			if (!"null".equals(signature) && signature != null) {
				// Signature HTML passes through StringUtil's cleaning before it is stored.
				signature = StringUtil.getInstance().getCleanHTML(signature);
				System.out.println("signature====" + signature);
				row1.set("SIGNATURE", signature);
			}
		
		
		// The shortcut flag is not taken from this form; it is set from
		// ServiceDeskUtil.getKbStatusForUser.
		row1.set("KBSHORTCUTS",ServiceDeskUtil.getInstance().getKbStatusForUser());
			
			// This is the same containsTable test used when row1 was chosen, so a fetched row is
			// updated and a new one is added.
			if(!languageDO.containsTable("SDUserProfile"))
			{
				languageDO.addRow(row1);
			}
			else
			{
				languageDO.updateRow(row1);
			}
			ServiceDeskUtil.addSuccessMessage(request,
					ResourcesUtil
							.getInstance().
							getResourceBundle(request).getString("sdp.header.personalize.language.save.success"));
			// A stored signature is passed through InlineImageUtil under the user_personalization
			// module, and the result is put back on the form.
			Row sdprofilerow = languageDO.getFirstRow("SDUserProfile");
		if(sdprofilerow.get("SIGNATURE")!=null){
		lf.setSignature(InlineImageUtil.handleHTMLContent(languageDO,"user_personalization",
                null, "signature", 
                ServiceDeskUtil.getInstance().getUserId().longValue(), 
                (String) sdprofilerow.get("SIGNATURE"), 
                "/user_personalizations"));
	     }
			
			// Writes the whole object, language and profile rows together, in one call.
			if(!languageDO.containsTable("SDUserProfile"))
			{
		              ResourcesUtil.getInstance().add(languageDO); 
			}
			else
			{
		         ResourcesUtil.getInstance().update(languageDO);
			}
    
		// Runs only on the save path, after the data has been written.
		removeReportColumnCache(userID);
		ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request),request,"languageArrayList");
			return mapping.findForward("showPage");
		}

		// Display path: the form gets "default" when no locale is stored and the server time zone
		// when none is stored.
		String locale = ResourcesUtil.getInstance().getUserLocale(userID);
		TimeZone defaultTime1 = TimeZone.getDefault();
		String defaultID1 = defaultTime1.getID();
		// The server zone is looked up by ID; if that gives null and no zone is stored, the form's
		// time zone is left unset.
		Long zoneId1 = ServiceDeskUtil.getInstance().getTimeZoneId(defaultID1);
		if(locale!=null)
		{
			String localeStr = locale;
			lf.setChooseLanguage(localeStr);
		}
		else
		{
			lf.setChooseLanguage("default");
		}
		// Only the first SDUserProfile row is read; with none, the formats and signature are set
		// to null.
		Iterator itr = languageDO.getRows("SDUserProfile");
		if (itr.hasNext())
		{
			Row idRow = (Row)itr.next();
			if(idRow.get("TIMEZONEID")!=null)
			{
				lf.setTimeZone(idRow.get("TIMEZONEID").toString());
			}
			else if(zoneId1!=null){
			lf.setTimeZone(zoneId1.toString());
			}
			lf.setTimeFormat((String)idRow.get("TIME_FORMAT"));
			lf.setDateFormat((String)idRow.get("DATE_FORMAT"));
			lf.setSignature((String)idRow.get("SIGNATURE"));
		}
		else
		{
			if(zoneId1 != null)
			{
				lf.setTimeZone(zoneId1.toString()); 
			}
			lf.setTimeFormat(null);
			lf.setDateFormat(null);	
			lf.setSignature(null);	
		}
		
		ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request),request,"languageArrayList");

		return mapping.findForward("showPage");
	}

	// Removes the user's cached report files so they are rebuilt with the new personalization
	private void removeReportColumnCache(Long userID) throws Exception {
		String home = ServiceDeskUtil.getInstance().getServerHomeDir();
		// The path is <server home>/reports/<userID>; for example, user 5 gives home/reports/5.
		File reportsDir = new File(home + File.separator + "reports" + File.separator + userID.toString());
		deleteReportsDirectory(reportsDir,userID);
		logger.log(Level.INFO, "Reports Directory Deleted for personalization for user "+userID);
	}

	/**
	 * Works depth-first, deleting files and nested folders before the folder itself, because
	 * File.delete does not remove a non-empty directory. Any exception is logged with the user ID
	 * and not rethrown, so a failed cleanup does not fail the save.
	 */
	private void deleteReportsDirectory(File reportsDir,Long userID) {
		try {
			// A missing directory is skipped; the delete call after it then has nothing to remove.
			if(reportsDir.exists()) {
				File files[] = reportsDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteReportsDirectory(files[i],userID);
					} 
					else {
						files[i].delete();
					}
				}
			}
			reportsDir.delete();   
		} 
		catch(Exception e) {
			logger.log(Level.SEVERE,"Unable to cleanup reports directory for user "+userID+e);
		}
	}
	
	/**
	 * Reads the AaaGenderHonorific rows and returns the GH_ID of the first, or null when none are
	 * found. Exceptions are printed and rethrown to execute.
	 */
	private Long getGenderHonourID() throws Exception {
		
			Long hnr_id = null;
			try{
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("AaaGenderHonorific"));
			sqImpl.addSelectColumn(Column.getColumn("AaaGenderHonorific", "*"));
			DataObject languageDO = null;
	          languageDO = DataAccessUtil.getInstance().get(sqImpl);
	   
			if(!languageDO.isEmpty()){
				Row row = languageDO.getFirstRow("AaaGenderHonorific");
				hnr_id = (Long)row.get("GH_ID");
			}
		   return hnr_id;
	}catch(Exception e){ e.printStackTrace();throw e; }
			
	}
	/**
	 * Sets the code columns only for locales found in the cached locale list; an unknown locale
	 * leaves the row unchanged. A listed locale is split on underscores, so "fr_FR" gives
	 * LANGUAGE_CODE "fr" and COUNTRY_CODE "FR", and an entry with no underscore would make
	 * codes[1] throw.
	 */
	public void setCountryLanguage(String locale,Row row) throws Exception{
		ArrayList<String> localeList = ResourcesUtil.getInstance().getLocaleListFromCache();
			if(localeList.contains(locale)){
				String[] codes = locale.split("_");
				row.set("LANGUAGE_CODE",codes[0]);
				row.set("COUNTRY_CODE",codes[1]);
		   }
	}
	/**
	 * Fetches one user's SDUser row with the matching SDUserProfile row (joined on USERID) and
	 * AaaUserProfile row (joined on USER_ID) as one DataObject. userId must be decimal text, since
	 * it is converted to Long for the criteria, and the elapsed time is logged at FINEST.
	 */
	public static DataObject getSDUserProfileDO(String userId) throws Exception {

		logger.entering("LanguageAction", "getUserProfileDO", new Object[] {userId});
		long start = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addSelectColumn(Column.getColumn("SDUser", "*"));
		sql.addSelectColumn(Column.getColumn("SDUserProfile", "*"));
		sql.addSelectColumn(Column.getColumn("AaaUserProfile", "*"));
		sql.addJoin(new Join("SDUser", "SDUserProfile", new String[] {"USERID"}, new String[] {"USERID"}, 1));
		sql.addJoin(new Join("SDUser", "AaaUserProfile", new String[] {"USERID"}, new String[] {"USER_ID"}, 1));
		Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), new Long(userId), 0);
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINEST, "DO : getUserProfileDO :  {0}", new Object[]{dataObject});
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getUserProfileDO : $0 ms", new Object[]{(end - start)});
		logger.exiting("LanguageAction", "getUserProfileDO", new Object[] {userId});
		return dataObject;
	}

	/**
	 * Returns the given time format if it is a known one, otherwise the default time format.
	 */
	public String getValidTimeFormat(String userTimeFormat){
		String timeFormat = null;
		ArrayList timeFormatList;
		try{
			// The default is taken first, so it is what comes back if the cache or database read
			// below fails.
			timeFormat = ServiceDeskUtil.getDefaultTimeFormat();
			// Known formats are cached under TIME_FORMAT_LIST, tied to the DefaultTimeFormat
			// table; on a cache miss the list is rebuilt from the TIME_FORMAT values read from
			// that table.
			timeFormatList = (ArrayList) CacheUtil.getFromCache("TIME_FORMAT_LIST");
			if(timeFormatList == null){
				Iterator timeFormatValues;
				timeFormatList = new ArrayList();
				DataObject timeFormatDo = DataAccessUtil.getInstance().get("DefaultTimeFormat",null);
				timeFormatValues = timeFormatDo.get("DefaultTimeFormat","TIME_FORMAT");
				while(timeFormatValues.hasNext()){
					timeFormatList.add((String) timeFormatValues.next());
				}
				List tableNames = new ArrayList();
				tableNames.add("DefaultTimeFormat");
				CacheUtil.addToCache("TIME_FORMAT_LIST", timeFormatList,tableNames);
			}
			// Exact match only: a format found in the list is returned as given, and anything else
			// gives the default.
			timeFormat = timeFormatList.contains(userTimeFormat) ? userTimeFormat : timeFormat;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurs while getting Default Time Formats from db : {0}", ex.getMessage());
		}
		return timeFormat;
	}

	/**
	 * Returns the given date format if it is a known one, otherwise the default date format.
	 */
		public String getValidDateFormat(String userDateFormat){
		String dateFormat = null;
		ArrayList dateFormatList;
		try{
			// As with time formats, the default stands if anything below throws.
			dateFormat = ServiceDeskUtil.getDefaultDateFormat();
			// Cached under DATE_FORMAT_LIST, tied to the DefaultDateFormat table, and rebuilt from
			// its DATE_FORMAT values when missing.
			dateFormatList = (ArrayList) CacheUtil.getFromCache("DATE_FORMAT_LIST");
			if(dateFormatList == null){
				Iterator dateFormatValues;
				dateFormatList = new ArrayList();
				DataObject dateFormatDo = DataAccessUtil.getInstance().get("DefaultDateFormat",null);
				dateFormatValues = dateFormatDo.get("DefaultDateFormat","DATE_FORMAT");
				while(dateFormatValues.hasNext()){
					dateFormatList.add((String) dateFormatValues.next());
				}
				List tableNames = new ArrayList();
				tableNames.add("DefaultDateFormat");
				CacheUtil.addToCache("DATE_FORMAT_LIST", dateFormatList,tableNames);
			}
			// A date format found in the list is returned unchanged; any other value gives the
			// default.
			dateFormat = dateFormatList.contains(userDateFormat) ? userDateFormat : dateFormat;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurs while getting Default Date Format from db : {0}", ex.getMessage());
		}
		return dateFormat;
	}
	
}
