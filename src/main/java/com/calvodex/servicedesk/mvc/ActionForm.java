package com.calvodex.servicedesk.mvc;

/**
 * Form bean base of the application's own actions; Struts fills it like any ActionForm.
 */
public class ActionForm extends org.apache.struts.action.ActionForm {
}
