/*
 * Holds the fields posted from a report-scheduling form, which Struts fills through the setters by
 * property name and a scheduling action later reads through the getters. The fields fall into
 * groups: the schedule kind and report name, output format and mail details, and one set of hour,
 * minute and date or day fields for each of the once, daily, weekly and monthly kinds. The class
 * does not check that the fields agree with each other, for example that the hours set match the
 * chosen schedule type. toString gives a one-line dump of the schedule fields for logging.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

public class ReportSchedulerForm extends ActionForm
{
    /**
     * Defaults to "Once", so a form whose request never sets the type reports a one-time schedule.
     */
    private String scheduleType = "Once";
	public void  setScheduleType(String scheduleTypeArg)
    {
		scheduleType = scheduleTypeArg;
	
    }
	public String getScheduleType()
    {
		return scheduleType;
	
    }
	
	private String scheduleName = null;
	
	public void setScheduleName(String scheduleName)
    {
		this.scheduleName = scheduleName;
	 
    }	
	
	public String getScheduleName()
    {
		return scheduleName;
	
    }
	
	/**
	 * Output format defaults to "PDF" when the request does not supply one.
	 */
	private String format = "PDF";
	 
	public void setFormat(String format)
    {
		this.format = format;
	
    }
	
	public String getFormat()
    {
		return format;
	
    }

	/**
	 * Both flags default to false, and their getters use the get prefix rather than is, so the
	 * bean property names are everyDay and everyMonth.
	 */
	private boolean everyDay = false;
	 public void setEveryDay(boolean isEveryDay)
    {
		 everyDay = isEveryDay;
	 }
	 public boolean getEveryDay()
    {
		return everyDay;
	}
	private boolean everyMonth = false;
	 
	 public void setEveryMonth(boolean isEveryMonth)
    {
		 everyMonth = isEveryMonth;
	 }
	 
	 public boolean getEveryMonth()
    {
		return everyMonth;
	}
	
	/**
	 * The location and mail text fields start as empty strings rather than null, so a form whose
	 * setters were never called returns "" from these getters.
	 */
	private String scheduleLocation = "";
	 
	public void setScheduleLocation(String scheduleLocation)
    {
		this.scheduleLocation = scheduleLocation;
   
    }
	
	public String getScheduleLocation()
    {
		return scheduleLocation;
	}
	
	/**
	 * The bean property is "to", taken from setTo and getTo, not from the field name, so form
	 * inputs and tags must use "to" to reach this value.
	 */
	private String mailID = "";
	
	public void setTo(String mailID)
    {
		this.mailID = mailID;
	}
	
	public String getTo()
    {
		return mailID;
	}
	
	private String subject = "";
	 
	public void setSubject(String subject)
    {
		this.subject = subject;
	}
	
	public String getSubject()
    {
		return subject;
	}
	
	private String message = "";
	
	public void setMessage(String message)
    {
		this.message = message;
	
    }
	
	public String getMessage()
    {
		return message;
	}

    /**
     * "-1" is the report name until a request sets one.
     */
    private String reportName = "-1";

    /**
     * These are Integer wrappers with no initializer, so an hour or minute the request did not
     * send stays null and can be told apart from 0.
     */
    private Integer onceMinutes;
    private Integer onceHours;
    private String onceDate;
    private Integer dailyHours;
    private Integer dailyMinutes;
    private String dailyDate;
    private Integer weeklyHours;
    private Integer weeklyMinutes;
    /**
     * The multi-select values are kept by reference: the setter stores the caller's array and the
     * getter hands back that same array, so changes to it show through.
     */
    private String[] selectedDays;
    private Integer monthlyHours;
    private Integer monthlyMinutes;
    private String[] selectedMonths;
    private String weekOrDay;
    private String[] monthlyDayLists;
    private String[] monthlyDayListValues;
    private String dayOfWeek;
    private String dayOfMonth;
    private String[] monthlyDateList;
    private String scheduleInterval;

    public void  setReportName(String reportName){
		this.reportName = reportName;}
public String getReportName(){return reportName;}
		public void  setOnceMinutes(Integer onceMinutesArg){
		onceMinutes = onceMinutesArg;
	}
	public Integer getOnceMinutes(){
		return onceMinutes;
	}
	public void  setOnceHours(Integer onceHoursArg){
		onceHours = onceHoursArg;
	}
	public Integer getOnceHours(){
		return onceHours;
	}
	public void  setOnceDate(String onceDateArg){
		onceDate = onceDateArg;
	}
	public String getOnceDate(){
		return onceDate;
	}
	public void  setDailyHours(Integer dailyHoursArg){
		dailyHours = dailyHoursArg;
	}
	public Integer getDailyHours(){
		return dailyHours;
	}
	public void  setDailyMinutes(Integer dailyMinutesArg){
		dailyMinutes = dailyMinutesArg;
	}
	public Integer getDailyMinutes(){
		return dailyMinutes;
	}
	public void  setDailyDate(String dailyDateArg){
		dailyDate = dailyDateArg;
	}
	public String getDailyDate(){
		return dailyDate;
	}
	public void  setWeeklyHours(Integer weeklyHoursArg){
		weeklyHours = weeklyHoursArg;
	}
	public Integer getWeeklyHours(){
		return weeklyHours;
	}
	public void  setWeeklyMinutes(Integer weeklyMinutesArg){
		weeklyMinutes = weeklyMinutesArg;
	}
	public Integer getWeeklyMinutes(){
		return weeklyMinutes;
	}
	public void  setSelectedDays(String[] selectedDaysArg){
		selectedDays = selectedDaysArg;
	}
	public String[] getSelectedDays(){
		return selectedDays;
	}
	public void  setMonthlyHours(Integer monthlyHoursArg){
		monthlyHours = monthlyHoursArg;
	}
	public Integer getMonthlyHours(){
		return monthlyHours;
	}
	public void  setMonthlyMinutes(Integer monthlyMinutesArg){
		monthlyMinutes = monthlyMinutesArg;
	}
	public Integer getMonthlyMinutes(){
		return monthlyMinutes;
	}
	public void  setSelectedMonths(String[] selectedMonthsArg){
		selectedMonths = selectedMonthsArg;
	}
	public String[] getSelectedMonths(){
		return selectedMonths;
	}
	
	public void  setWeekOrDay(String weekOrDayArg){
		weekOrDay = weekOrDayArg;
	}
	public String getWeekOrDay(){
		return weekOrDay;
	}
	
	public void  setMonthlyDayLists(String[] monthlyDayListsArg){
		monthlyDayLists = monthlyDayListsArg;
	}
	public String[] getMonthlyDayLists(){
		return monthlyDayLists;
	}
	public void  setMonthlyDayListValues(String[] monthlyDayListValuesArg){
		monthlyDayListValues = monthlyDayListValuesArg;
	}
	public String[] getMonthlyDayListValues(){
		return monthlyDayListValues;
	}
	public void  setDayOfWeek(String dayOfWeekArg){
		dayOfWeek = dayOfWeekArg;
	}
	public String getDayOfWeek(){
		return dayOfWeek;
	}
	public void  setDayOfMonth(String dayOfMonthArg){
		dayOfMonth = dayOfMonthArg;
	}
	public String getDayOfMonth(){
		return dayOfMonth;
	}
	public void  setMonthlyDateList(String[] monthlyDateListArg){
		monthlyDateList = monthlyDateListArg;
	}
	public String[] getMonthlyDateList(){
		return monthlyDateList;
	}
	public void  setScheduleInterval(String scheduleIntervalArg){
		scheduleInterval = scheduleIntervalArg;
	}
	public String getScheduleInterval(){
		return scheduleInterval;
	}

    /**
     * Site and account both start as null; account simply has no initializer.
     */
    private String site = null;
    private String account;

			public void  setSite(String site) {
				this.site = site;
			}
			public String getSite() {
				return site;
			}

			public void setAccount(String account) {
				this.account = account;
			}

			public String getAccount() {
				return account;
			}

			/**
			 * Every entry, the first one included, starts with ", ", and account, format, report
			 * name and the mail fields are left out.
			 */
			@Override
			public String toString(){
				StringBuffer sb= new StringBuffer();
				sb.append(", scheduleType : "+ scheduleType);
				sb.append(", onceMinutes : "+ onceMinutes);
				sb.append(", onceHours : "+ onceHours);
				sb.append(", onceDate : "+ onceDate);
				sb.append(", dailyHours : "+ dailyHours);
				sb.append(", dailyMinutes : "+ dailyMinutes);
				sb.append(", dailyDate : "+ dailyDate);
				sb.append(", weeklyHours : "+ weeklyHours);
				sb.append(", weeklyMinutes : "+ weeklyMinutes);
				// String arrays are concatenated as objects, so these entries print the array type
				// and identity hash, not the selected values.
				sb.append(", selectedDays : "+ selectedDays);
				sb.append(", monthlyHours : "+ monthlyHours);
				sb.append(", monthlyMinutes : "+ monthlyMinutes);
				sb.append(", selectedMonths : "+ selectedMonths);
				sb.append(", weekOrDay : "+ weekOrDay);
				sb.append(", monthlyDayLists : "+ monthlyDayLists);
				sb.append(", monthlyDayListValues : "+ monthlyDayListValues);
				sb.append(", dayOfWeek : "+ dayOfWeek);
				sb.append(", dayOfMonth : "+ dayOfMonth);
				sb.append(", monthlyDateList : "+ monthlyDateList);
				sb.append(", scheduleInterval : "+ scheduleInterval);
				sb.append(", For Site : "+ site);
				return sb.toString();
	}

}
