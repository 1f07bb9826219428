/*
 * A form bean that holds the personalization page's submitted values as plain strings, with one
 * getter and setter pair per field.
 */
package com.adventnet.servicedesk.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The personalization page: language, time zone, time and date format and signature.
 */
public class LanguageForm extends ActionForm {

	/**
	 * Each field keeps the raw text its setter received, and nothing here checks or converts it.
	 * Whoever reads the form must parse and validate the time zone, the formats and the language.
	 */
	private String save;
	private String chooseLanguage;
	private String timeZone;
	private String timeFormat;
	private String dateFormat;
	private String signature;

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}

	public String getChooseLanguage() {
		return chooseLanguage;
	}

	public void setChooseLanguage(String chooseLanguage) {
		this.chooseLanguage = chooseLanguage;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
