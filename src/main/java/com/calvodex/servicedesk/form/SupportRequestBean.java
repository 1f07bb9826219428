/*
 * A Struts form bean for the contact-support page: Struts fills it through the setters, matching
 * request parameter names to property names, and the action that handles the form reads the values
 * back through the getters; the bean itself checks nothing.
 */
package com.calvodex.servicedesk.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * The contact-support form: who asks, and the facts of this installation that support needs;
 * file: a file uploaded to attach to the support mail.
 */
public class SupportRequestBean extends ActionForm {

	/**
	 * Each stays null until its setter runs, and no setter trims or validates its value.
	 */
	private String userName, email, mobileNo, dbName, dbVersion, buildNo, bitNo, licenseType, productType;
	/**
	 * A primitive int, so it reads 0 when no value was set.
	 */
	private int logInUser;
	/**
	 * Null until set; Struts sets it from a multipart upload posted under the property name file.
	 */
	private FormFile file;

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getMobileNo() { return mobileNo; }
	public void setMobileNo(String mobileNo) { this.mobileNo = mobileNo; }
	public int getLogInUser() { return logInUser; }
	public void setLogInUser(int logInUser) { this.logInUser = logInUser; }
	public String getDbName() { return dbName; }
	public void setDbName(String dbName) { this.dbName = dbName; }
	public String getDbVersion() { return dbVersion; }
	public void setDbVersion(String dbVersion) { this.dbVersion = dbVersion; }
	public String getBuildNo() { return buildNo; }
	public void setBuildNo(String buildNo) { this.buildNo = buildNo; }
	public String getBitNo() { return bitNo; }
	public void setBitNo(String bitNo) { this.bitNo = bitNo; }
	public String getLicenseType() { return licenseType; }
	public void setLicenseType(String licenseType) { this.licenseType = licenseType; }
	public String getProductType() { return productType; }
	public void setProductType(String productType) { this.productType = productType; }
	public FormFile getFile() { return file; }
	public void setFile(FormFile file) { this.file = file; }
}
