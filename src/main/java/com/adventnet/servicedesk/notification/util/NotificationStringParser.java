/*
 * Fills notification templates by replacing each "$"-prefixed variable with a value taken from a
 * DataObject, and builds the variable lists shown on the notification configuration page. Request
 * templates go through getNotificationString, then getAppenedString, then getParsedString; the
 * last maps a variable to a "Table.COLUMN" with getColumnForOption and reads it with getValue.
 * Contract and purchase-order templates use getPO_ContractNotificationString with a
 * module-specific map, and reject templates are filled from a plain map. The object comes from
 * getInstance and may be a subclass registered under "NOTIFY_STRINGPARSER", which is why several
 * methods are hooks that only return defaults. The static notificationURL set is shared by all
 * instances and decides which options are left out of subject lists.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Most behaviour sits in public or protected instance methods, so a subclass returned by
 * getInstance can replace single steps such as getAppenedString, parseContractDetails or
 * getNotificationStringBasedOnJSON. The static helpers that build dropdown option maps do not
 * depend on which instance is in use.
 */
public class NotificationStringParser {

	/**
	 * Singleton cache, filled lazily by getInstance under the class lock; once set it is returned
	 * for the life of the class.
	 */
	private static NotificationStringParser nsp = null;
	private static Logger logger = Logger
			.getLogger(NotificationStringParser.class.getName());
	/**
	 * Serves as both the StringTokenizer delimiter and the variable marker. A resolved variable
	 * never keeps its "$", while an unknown one is written back with it.
	 */
	private static String tokenizerString = "$";
	/**
	 * Notification type names, held as a fixed-size list view by mspSignatureList below.
	 */
	private static String[] mspSignArray = new String[] { "RequestReply_E-Mail", "RequestForward_E-Mail", "Approval_Request_Level1", "Approval_Request_Level2", "Approval_Request_Level3", "Approval_Request_Level4", "Approval_Request_Level5", "PR_NOT_TECH", "PR_NOT_REQ", "Approval_Change", "Notify_ApproveSolution" };
	/**
	 * Arrays.asList wraps mspSignArray directly, so the list has a fixed size and reflects the
	 * array.
	 */
	private static List mspSignatureList = Arrays.asList(mspSignArray);
	/**
	 * Option strings that getCommonListForm leaves out when it builds subject-line option lists;
	 * static, so additions through addNotificationURLs affect every caller.
	 */
	private static HashSet notificationURL = new HashSet();
	
	static {
		// Seeded with exactly the two forms that getOptionsForType can use as serverURL: the plain
		// variable and the HTML anchor built around it.
		notificationURL.add("$ServerAliasURL");
		notificationURL.add("<a href='$ServerAliasURL'>$ServerAliasURL</a>");
	}
	 
	/**
	 * Protected so that instances are obtained through getInstance, while subclasses can still be
	 * constructed by ServiceDeskUtil.
	 */
	protected NotificationStringParser() { 

	}

	/**
	 * Adds further server URL variables that are left out of subject options.
	 * @param url hash set
	 */
	
	public static void addNotificationURLs(HashSet url){
		// A null set is ignored; entries that are added stay in the static set, and duplicates
		// collapse because it is a HashSet.
		if (url != null) {
			notificationURL.addAll(url);
		}
	}
	
	/**
	 * Returns an instance
	 * 
	 * @return NotificationStringParser Object
	 */
	public synchronized static NotificationStringParser getInstance()
			throws Exception {
		
		// Because the method is synchronized, the lookup and fallback run once even when several
		// threads make the first call together.
		if (nsp == null) {
			ServiceDeskUtil.getInstance();
			// Asks ServiceDeskUtil for an implementation registered under "NOTIFY_STRINGPARSER";
			// the cast requires it to be this class or a subclass of it.
			nsp = (NotificationStringParser) ServiceDeskUtil
					.getUtilClassInstance("NOTIFY_STRINGPARSER", null);
			// When nothing is registered, the base parser is used, with every hook keeping its
			// default behaviour.
			if (nsp == null) {
				nsp = new NotificationStringParser();
			}
		}
		return nsp;
	}

	/**
	 * This method parses the string passed.
	 * 
	 * @param dObject
	 *            Data Object with data.
	 * @param notifString
	 *            String to be parsed.
	 */
	public String getNotificationString(DataObject dObject, String notifString)
			throws Exception {
		
		// Each shorter overload fills the next missing argument with false or null, ending in the
		// six-argument form that does the work.
		return getNotificationString(dObject, notifString, false);
	}

	public String getNotificationString(DataObject dObject,
			String notifString, boolean isConversation) throws Exception {
		
		return getNotificationString(dObject, notifString, isConversation, null);
	}
	
	public String getNotificationString(DataObject dObject,
			String notifString, boolean isConversation, Long userID) throws Exception {
		return getNotificationString(dObject, notifString, isConversation, userID, null);
	}

	/**
	 * This method parses the string passed.
	 * 
	 * @param dObject
	 *            Data Object with data.
	 * @param notifString
	 *            String to be parsed.
	 * @param isConversation
	 *            the parameter to differentiate reply notification
	 * @param userID 
	 */
	public String getNotificationString(DataObject dObject,
			String notifString, boolean isConversation, Long userID, String notifyType) throws Exception {
		return getNotificationString(dObject, notifString, isConversation, userID, notifyType, null);
	}
	
	public String getNotificationString(DataObject dObject,
			String notifString, boolean isConversation, Long userID, String notifyType, JSONObject additionalDetailsJSON) throws Exception {
		logger.log(Level.INFO, "String to be parsed : {0}", notifString);

		// An empty data object yields "" rather than the unparsed template, so the caller never
		// gets back raw variables in that case.
		if (notifString == null || dObject.isEmpty()) {
			return "";
		}

		// returnDelims is true, so every "$" comes back as its own token. For example, "Hi
		// $FirstName, bye" splits into "Hi ", "$" and "FirstName, bye"; the last token is resolved
		// by prefix, and ", bye" is appended after the value.
		StringTokenizer st = new StringTokenizer(notifString, tokenizerString,
				true);
		logger.log(Level.FINE, "Token count : {0}", new Integer(st
				.countTokens()));
		StringBuffer sb = new StringBuffer();

		// An empty template string produces no tokens and returns "".
		if (!st.hasMoreTokens()) {
			return sb.toString();
		}
		// True just after a "$" token, which marks the next text token as a variable name rather
		// than literal text.
		boolean isPreviousToken = false;
		// Unless the license is MSP and notifyType is "Account", and only when no AaaPostalAddress
		// row is present, the postal address row of each SDOrganization site is fetched and added
		// to the caller's dObject. The caller's object is therefore changed, and later
		// AaaPostalAddress lookups find the rows.
		if (!((ServiceDeskUtil.isMSPLicense()) && (notifyType != null) && (notifyType.equals("Account"))) && (dObject.getRow("AaaPostalAddress") == null)) {
			Iterator siteDetails = dObject.getRows("SDOrganization");
			while(siteDetails.hasNext()){
				Row site = (Row) siteDetails.next();
				Long siteId = (Long)site.get("ORG_ID");
				// Site rows without an ORG_ID are skipped, and sites whose details have no postal
				// address add nothing.
				if(siteId != null){
					DataObject dObject1 = ServiceDeskUtil.getInstance().getSiteDetails(siteId);
					if(dObject1.getRow("AaaPostalAddress") != null){
						dObject.addRow(dObject1.getRow("AaaPostalAddress"));
					}
				}
			}
		}
		// One timestamp for the whole parse, so every $RequestCloseLink and $MovedDate in the same
		// template uses the same value.
		long passedKey = System.currentTimeMillis();
		while (st.hasMoreTokens()) {
			
			String str = st.nextToken();
			logger.log(Level.FINE, "Token : {0} ", str);
			if (!(str.equals(tokenizerString))) {//No I18N
				// Text right after a "$" is resolved by getAppenedString; any other text is copied
				// as is, and the flag is cleared either way.
				if (isPreviousToken) {
					getAppenedString(str, sb, dObject, isConversation, passedKey, userID, notifyType, additionalDetailsJSON);
				} else {
					sb.append(str);
				}
				isPreviousToken = false;
			} else {
				// Two "$" in a row keep the first as a literal. Traced on "a$$b": "a" is copied,
				// the second "$" appends one "$", and "b" is unknown, so it is echoed as "$b",
				// giving "a$$b" again.
				if (isPreviousToken) {
					sb.append(tokenizerString);
				}
				// A "$" at the very end of the template has no name after it and is kept
				// literally.
				if (!st.hasMoreTokens()) {
					sb.append(str);
					break;
				}
				isPreviousToken=true;
			}
		}
			// Only this final log is suppressed; the raw template is still logged at INFO when
			// parsing starts.
			if (!notifString.contains("$PasswordResetLink") && !notifString.contains("$LoginName") && !notifString.contains("$RequesterMail")) {// this is to avoid showing Link in the log 
		logger.log(Level.FINE, "Return value for parsed string : {0}", (sb
				.toString()));
			}
		return sb.toString();
	}

	/**
	 * Parses a provided string with ref to the column provided.
	 * 
	 * @param dObject
	 *            DataObject with data to the fields.
	 * @param str
	 *            the string to be parsed
	 * @return String
	 */
	public String getParsedString(DataObject dObject, String str)
			throws Exception {
		
		// The option name is passed on as str because getValue needs it in one case: for
		// ResourcesQAMapping.ANSWER, str decides whether cost details are shown.
		String temp = getColumnForOption(str);
		
		temp = getValue(dObject, temp, str);
		
		return temp;
	}

	
	/**
	 * Parses a provided string with ref to the column provided.
	 * 
	 * @param dObject
	 *            DataObject with data to the fields.
	 * @param str
	 *            the string to be parsed
	 * @return String
	 */

	protected String getParsedString(DataObject dObject, String str, String module)
	throws Exception {

		// Uses the module-specific column map and the two-argument getValue, so no option name
		// reaches getValue here.
		String temp = getColumnForOption(str, module);
		
		temp = getValue(dObject, temp);
		
		return temp;
	}

	/**
	 * Uses the same "$" tokenizing as getNotificationString, but has a separate variable set for
	 * each module. A module other than "Contract" or "PurchaseOrder" consumes no tokens, so the
	 * result is an empty string after cleaning; a null module throws.
	 */
	public String getPO_ContractNotificationString(DataObject dObject,
			String notifString, String module) throws Exception {

		logger.log(Level.INFO, "String to be parsed : {0}", notifString);

		if (notifString == null || dObject.isEmpty()) {
			return "";
		}

		StringTokenizer st = new StringTokenizer(notifString, tokenizerString,
				true);
		logger.log(Level.FINE, "Token count : {0}", new Integer(st
				.countTokens()));
		StringBuffer sb = new StringBuffer();

		if (!st.hasMoreTokens()) {
			return sb.toString();
		}
		boolean isPreviousToken = false;

		// The Contract and PurchaseOrder loops share the tokenizer, so once the Contract loop has
		// consumed every token, the PurchaseOrder loop finds none.
		if (module.equals("Contract")) {
			while (st.hasMoreTokens()) {
				String str = st.nextToken();
				logger.log(Level.FINE, "Token : {0} ", str);
				if (str.equals(tokenizerString)) {
					if (isPreviousToken) {
						sb.append(tokenizerString);
					}
					if (!st.hasMoreTokens()) {
						sb.append(str);
						break;
					} else {
						isPreviousToken = true;
					}

				} else {
					if (isPreviousToken) {
						String temp = null;
						int i;
						// Each branch takes the variable name by its fixed length, resolves it and
						// keeps the rest of the token. For example, "VendorName and" gives i = 10,
						// the vendor name is appended, and " and" follows it.
						if (str.startsWith("VendorName")) {
							i = 10;//"VendorName".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							// Text values are HTML-encoded before they are appended. Status,
							// ActiveFrom, ActiveTill and MaintenanceCost are appended without
							// encoding.
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("Assets")) {
							i = 6;//"Assets".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("Status")) {
							i = 6;//"Status".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("Description")) {
							i = 11;// "Description".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("ContractID")) {
							i = 10;// "ContractID".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("ContractName")) {
							i = 12;//"ContractName".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("ActiveFrom")) {
							i = 10; //"ActiveFrom".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("SupportDetails")) {
							i = 14;//"SupportDetails".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("ActiveTill")) {
							i = 10;//"ActiveTill".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("MaintenanceCost")) {
							i = 15;//"MaintenanceCost".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("UDF_")) {
							// UDF_CHAR10, UDF_CHAR11 and UDF_CHAR12 take ten characters; any other
							// UDF_ name takes nine, such as "UDF_DATE1". getColumnForOption then
							// prefixes the name with "Contract_Fields.".
							i = 9;
							if (str.startsWith("UDF_CHAR10") || str.startsWith("UDF_CHAR11") || str.startsWith("UDF_CHAR12") ) { 
								i = 10;
							}
							temp = getParsedString(dObject, str.substring(0, i),
							"Contract");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if(parseContractDetails(str, sb, dObject)) {
							// handled by parseContractDetails
						} else {
							// An unrecognised variable is written back with its "$", so the
							// template text survives unchanged.
							sb.append(tokenizerString);
							logger.log(Level.FINE, "String : {0}", str);
							sb.append(str);
						}
					} else {
						sb.append(str);
					}
					isPreviousToken = false;
				}
			}
		}

		if (module.equals("PurchaseOrder")) {

			while (st.hasMoreTokens()) {
				String str = st.nextToken();
				logger.log(Level.FINE, "Token : {0} ", str);
				if (str.equals(tokenizerString)) {
					if (isPreviousToken) {
						sb.append(tokenizerString);
					}
					if (!st.hasMoreTokens()) {
						sb.append(str);
						break;
					} else {
						isPreviousToken = true;
					}

				} else {
					if (isPreviousToken) {
						String temp = null;
						int i;
						if (str.startsWith("Status")) {
							i = 6;//"Status".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("CreatedDate")) {
							i = 11;//"CreatedDate".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("RequiredBy")) {
							i = 10;//"RequiredBy".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("PO#")) {
							// "PO#" is three characters, so "PO#:" resolves PO# and keeps ":".
							i = 3;
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("TotalPrice")) {
							i = 10;//"TotalPrice".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(temp);
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("ItemName")) {
							i = 8;//"ItemName".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("VendorName")) {
							i = 10;//"VendorName".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("VendorAddress")) {
							i = 13;//"VendorAddress".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("Owner")) {
							i = 5;//"Owner".length();
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else if (str.startsWith("UDF_")) {
							// Uses the same nine- or ten-character UDF rule as the Contract loop,
							// with "PurchaseOrder_Fields." as the table prefix.
							i = 9;
							if (str.startsWith("UDF_CHAR10") || str.startsWith("UDF_CHAR11") || str.startsWith("UDF_CHAR12") ) { 
								i = 10;
							}
							temp = getParsedString(dObject, str.substring(0, i),
							"PurchaseOrder");
							sb.append(XSSEncoder.getInstance().encodeHTML(temp));
							appendIfNeeded(str, i, sb);
						} else {
							sb.append(tokenizerString);
							logger.log(Level.FINE, "String : {0}", str);
							sb.append(str);
						}
					} else {
						sb.append(str);
					}
					isPreviousToken = false;
				}
			}
		}

		logger.log(Level.FINE, "Return value for parsed string : {0}", (sb
				.toString()));
		// Unlike getNotificationString, this result is passed through StringUtil's getCleanHTML
		// before it is returned.
		return StringUtil.getInstance().getCleanHTML(sb.toString());
	}

	/**
	 * Default hook for extra contract variables; returning false tells the caller that nothing was
	 * appended.
	 */
	public boolean parseContractDetails(String str, StringBuffer sb, DataObject dObject) throws Exception {
		return false;
	}
	
	/**
	 * Gets the value of the given Table.Column from the data object.
	 *
	 */
	public String getValue(DataObject dObject, String tableColumn)
			throws Exception {
		
		// Delegates with a null option name, so the ResourcesQAMapping.ANSWER branch gets no cost
		// preference from here.
		return getValue(dObject, tableColumn, null);
	}
	
	/**
	 * Gets the value of the given Table.Column from the data object.
	 *
	 */
	public String getValue(DataObject dObject, String tableColumn, String str)
			throws Exception {
		
		logger.log(Level.FINE, "Table name, data object : {0} : {1}", new Object[] {
				tableColumn, dObject });
		// A null data object or column spec gives "", which the callers append as an empty value.
		if (dObject == null || tableColumn == null) {
			return "";
		}
		// A spec with no dot is returned verbatim. An option that getColumnForOption could not
		// map, such as "Foo", therefore shows up as the text "Foo".
		int index = tableColumn.indexOf(".");
		if (index == -1) {
			return tableColumn;
		}
		// The spec is split at the first dot, so "MaintenanceContract.FROMDATE" yields table
		// "MaintenanceContract" and column "FROMDATE".
		String table = tableColumn.substring(0, index);
		String column = tableColumn.substring(index + 1);
		String returnValue = "";
		try {
			// The vendor address is built from the first SDOrganization ORG_ID, joined with ", ",
			// HTML-encoded and prefixed with a line break and tab-colon-tab; a null address leaves
			// "".
			if(table.equals("AAAPOSTALADDRESS") && column.equals("ADDRESS")) {
				Long orgID = (Long)(dObject.getFirstValue("SDOrganization", "ORG_ID"));
				String address = ServiceDeskUtil.getInstance().getOrgAddress(orgID, ", ");

				if (address != null) {
					returnValue += "<br>"+"\t:"+"\t"+XSSEncoder.getInstance().encodeHTML(address);
				}

			} 

			else if (table.equals("Resources") && column.equals("RESOURCENAME")) {
				logger.log(Level.FINE, "Table name, column name : {0} : {1}", new Object[] {
						table, column });
				Iterator itr1 = dObject.get(table, column);
				if (itr1 != null) {
					while (itr1.hasNext()) {
						Object obj = itr1.next();
						if (obj != null) {
							if ("".equals(returnValue)) {
								returnValue = obj.toString();
							} else {
								returnValue += ", " + obj.toString();
							}
						}
					}
				}
			}
			else if (table.equals("Survey_Mail")) {
				Row row = dObject.getRow("WorkOrder");
				Class SurveyUtil = Class.forName("com.calvodex.servicedesk.survey.util.SurveyUtil");
				Method getInstance = SurveyUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(SurveyUtil);
                Method method = userObj.getClass().getMethod("getSurveyUrl", new Class[]{Long.class, Long.class});
                Object[] param = new Object[] {(Long)row.get("WORKORDERID"), (Long)row.get("REQUESTERID")};
                returnValue = (String)method.invoke(userObj, param);
			}
			else if(table.equals("PURCHASEORDERITEM")
					&& column.equals("ITEMS"))
			{
				Iterator poItem = dObject.getRows("PurchaseOrderItem");
				Iterator compDO = dObject.getRows("ComponentDefinition");
				returnValue += "<br><br>Ordered Items List :";
				returnValue += "<br> ----------------------------------------------------------------------------------------------------------------------------- ";
				returnValue += "<br>S.No"+"\t\t"+"Item Name"+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"+"Quantity";
				int itemCount = 1;


				// Item and component rows are paired by iteration position, so the two row sets
				// must come in matching order; the loop stops at the shorter set.
				while (poItem.hasNext() && compDO.hasNext()) {
					Row poItemRow = (Row)poItem.next();
					Row compRow = (Row)compDO.next();
					Integer item = (Integer)poItemRow.get("COMPONENTID");
					Double price = (Double)poItemRow.get("PRICE");
					Integer quantity = (Integer)poItemRow.get("QUANTITYORDERED");
					String itemName = (String)compRow.get("COMPONENTNAME");
					Double tempDouble = new Double(quantity.toString());
					Double cost = new Double(price.doubleValue()* tempDouble.doubleValue());

					returnValue += "<br>"+itemCount+"\t\t\t"+XSSEncoder.getInstance().encodeHTML(itemName)+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"+quantity;
					itemCount++;

				}
				returnValue +="<br> ----------------------------------------------------------------------------------------------------------------------------- <br>";

			}
			else if (table.equals("QueueDefinition") && column.equals("QUEUENAME")) {
				logger.log(Level.FINE, "Table name, column name : {0} : {1}", new Object[] {
						table, column });
				Iterator itr1 = dObject.get(table, column);
				if (itr1 != null) {
					while (itr1.hasNext()) {
						Object obj = itr1.next();
						if (obj != null) {
							if (returnValue.length() == 0) {
								returnValue = obj.toString();
							} else {
								returnValue += "   ; " + obj.toString();
							}
						}
					}
				}
			} 
			else if (table.equals("DateUnAvailability") && column.equals("LEAVEDATE")){
				Object startDate = dObject.getFirstValue(table,column);
				Object endDate = dObject.getFirstValue(table,column);
				logger.log(Level.FINE, "Start Date, End Date : {0} : {1}", new Object[] {
				startDate,endDate});
				Iterator itr1 = dObject.get(table,column);
				if(itr1 != null){
				while(itr1.hasNext())
				{
					endDate = itr1.next();
				}
			}
				startDate = NotificationFactory.formateDate((Long)startDate,ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
				endDate = NotificationFactory.formateDate((Long)endDate,ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
				returnValue = (startDate.toString()) + " to "+ (endDate.toString());
			}
			else if (table.equals("SolutionInfo") && column.equals("LASTUPDATEDTIME")) {
				Long lastUpdatedTime = (Long) dObject.getFirstValue(table, column);
				Long createdTime = (Long) dObject.getFirstValue(table, "CREATEDTIME");
				String temp = "";
				if (lastUpdatedTime >= 0L) {
					temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), lastUpdatedTime,"N/A");
				} else {
					temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), createdTime,"N/A");
				}
				returnValue = temp;
			}
			else if ((table.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || table.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) || table.startsWith("ServiceReq_")) && (column.startsWith("UDF_DATE") || column.startsWith("UDF_CHAR") || column.startsWith("GUDF_DATE") || column.startsWith("GUDF_CHAR"))) {
				Object obj = null;
				try{
					// A column missing from the table is logged as a warning and leaves "".
					obj = dObject.getFirstValue(table, column);
				}catch(Exception e){
					logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table });	
				}
				if (obj != null) {
					// Date fields include the time of day here, whereas the later date branch
					// formats the date only.
					if(column.startsWith("UDF_DATE") || column.startsWith("GUDF_DATE")){
						String temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj,"N/A");
						obj = temp;
					} else if(column.startsWith("UDF_CHAR") || column.startsWith("GUDF_CHAR")){
						DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(table);
						if(udfDO != null && udfDO.containsTable("ColumnAliases")){
							Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), column,0);
							Row udfRow = udfDO.getRow("ColumnAliases", columnCriteria);

							if(udfRow != null){
								String type = (String)udfRow.get("FIELD_TYPE");
								// FIELD_TYPE is lower-cased, so any capitalisation of "multi line"
								// turns newlines into <br>.
								type = type.toLowerCase();
								if(type.startsWith("multi line")){
									String multiLineValueBeforeReplace = obj.toString();
									obj = multiLineValueBeforeReplace.replaceAll("\n","<br>");
								}
							}
						}
					}
					returnValue = obj.toString();
				}
			}
			else if (table.equals("ApprovalStatusDefinition") && column.equals("STATUSNAME")) {
				// The status name is converted to a display name by the bridge, using a resource
				// bundle for the current user.
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				returnValue = sdpBridge.getApprovalStatusDisplayName((String) dObject.getFirstValue(table, column), bnd);
			}
			else if ((table.equals("MaintenanceContract") && column.equals("FROMDATE")) || column.equals("TODATE") || column.equals("CREATEDDATE") || column.startsWith("UDF_DATE")) {
				Object obj = null;
				try{ 
					obj = dObject.getFirstValue(table, column);
				}catch(Exception e){
					logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table });	
				}
				if (obj != null) {

					String temp = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj,"N/A");
					obj = temp;
					returnValue = obj.toString();
				}
			}
			else if (table.equals("MaintenanceContract") && (column.equals("SUPPORT") || column.equals("COMMENTS"))) 
			{
				Object obj = null;
				try{ 
					obj = dObject.getFirstValue(table, column);
					if (obj != null) {
						returnValue = obj.toString().replaceAll("\n", "<br>");
					}
				}catch(Exception e){
					logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table });	
				}
			}else if (table.equals("Contract_Fields") && column.startsWith("UDF_CHAR")) {
				Object obj = null;
				try{ 
					obj = dObject.getFirstValue(table, column);
					if (obj != null) 
					{
						DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(table);
						if(udfDO != null && udfDO.containsTable("ColumnAliases")){
							Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), column,0);
							Row udfRow = udfDO.getRow("ColumnAliases", columnCriteria);
							if(udfRow != null){
								String type = (String) udfRow.get("FIELD_TYPE");															
								type = type.toLowerCase();
								if(type.startsWith("multi line")){
									String multiLineValueBeforeReplace = obj.toString();
									returnValue = multiLineValueBeforeReplace.replaceAll("\n","<br>");
								}
								else{
									returnValue =  obj.toString();
								}
							}
						}
					}
				}
				catch(Exception e){
					logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table });			
				}
			}
			else if (table.equals("ResourcesQAMapping") && column.equals("ANSWER")) 
			{
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								
				Boolean showCostDetails = null;
				if ("ResourceSummaryWithCost".equals(str)) {
					showCostDetails = true;
				} else if ("ResourceSummaryWithoutCost".equals(str)) {
					showCostDetails = false;
				}
				returnValue = sdpBridge.getResourcesSummaryForNotification(dObject, showCostDetails);
			}

			else if (dObject.containsTable(table)) {
				Object obj = null;
				try{
					obj = dObject.getFirstValue(table, column);
				}catch(Exception e){
					logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table });	
				}
				if (obj != null) {
					Boolean isDateColumn = Boolean.FALSE;
					// Date columns are recognised only in the service desk build. A column whose
					// name contains "DATE" is shown as a date, and any other date column as date
					// and time.
					if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
						NotificationUtilInterface nui = (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
						isDateColumn = nui.isDateColumn(column);
					}

					if (isDateColumn) {
						if (column.indexOf("DATE") >= 0) {
							String temp = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj,"N/A");
							obj = temp;
						} else {

							String temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj,"N/A");
							obj = temp;
						}
					} else {
						// Double user fields are shown in the configured decimal format instead of
						// Double.toString.
						if(column.startsWith("UDF_DOUBLE")|| column.startsWith("GUDF_DOUBLE")) {
							String temp = ServiceDeskUtil.getInstance().getNumberInDecimalFormat((Double)obj);
							obj = temp;
						}
						// Cost is shown only for service requests and only when it is configured to be visible.
						else if("WorkOrder".equals(table) && ("TOTAL_COST".equals(column) || "SERVICE_COST".equals(column))) {
						    // Cost is shown only when IS_CATALOG_TEMPLATE is true, SERVICE_COST is
						    // non-null and the ServiceCost UserTypesToView setting is "Approvers"
						    // or "Requesters"; otherwise the value becomes "".
						    boolean isServiceRequest = (Boolean) dObject.getFirstValue(table, "IS_CATALOG_TEMPLATE");
						    String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
						    Double serviceCost = (Double) dObject.getFirstValue(table, "SERVICE_COST");
						    boolean showCostDetails = isServiceRequest && (serviceCost != null) && ("Approvers".equals(userTypeAllowedToView) || "Requesters".equals(userTypeAllowedToView));
                                                    if (showCostDetails){
                                                        String temp = CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)obj);
                                                        obj = temp;
                                                    }else{
                                                        obj = "";
                                                    }
				         }
					}
					returnValue = obj.toString();
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while fetching value.", e);
		}

		return returnValue;
	}

	/**
	 * Returns the list of options to be presented in the
	 * Notification configuration page for a particular type.
	 *
	 */
	public ArrayList getOptionsForType(HttpServletRequest request, String notifType) throws Exception {

		// Delegates for body options, so server URL variables stay in the list.
		return getOptionsForType(request, notifType, false);
	}



	/**
	 * This method is called while fetching list of options to be listed in the dropdown
	 * @param request
	 * @param notifType
	 * @param forSubject
	 * @return
	 * @throws Exception
	 */
	public ArrayList getOptionsForType(HttpServletRequest request, String notifType, boolean forSubject) throws Exception {

		// Each branch fills map with option string to localized label, or asks another helper, and
		// then turns the map into the returned list; a null notifType returns an empty list.
		ArrayList list = new ArrayList();
		logger.log(Level.FINE, "Notification type : {0}", notifType);
		Object[] udf_Lables = null;
		Object[] udf_Columns = null;
		if (notifType != null) {
			// The server URL option takes its HTML anchor form when HTML mail is enabled; if
			// reading that setting fails, the plain variable is kept.
			String serverURL = "$ServerAliasURL";
			try {
				if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					serverURL = "<a href='$ServerAliasURL'>$ServerAliasURL</a>";
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
			}
			ResourceBundle bnd = ResourcesUtil.getInstance()
			.getResourceBundle(request);
			String[] options = null;
			String[] values = null;
			HashMap map = new HashMap();

			// The localized link label is used only by the purchase order types, which add a
			// "$Link" option.
			String link = bnd.getString("sdp.common.link");

			// Fixed option sets go through getCommonListForm, which drops server URL options when
			// forSubject is true and renames options under an SCP license.
			if (notifType.equals("RequesterLogin_E-Mail")) {
				options = new String[] { serverURL, "$ProductName",
						"$RequesterName", "$FirstName", "$MiddleName", "$LastName",
						"$LoginName","$PasswordResetLink","$LinkValidity" };
				values = new String[] {
						bnd
						.getString("sdp.admin.notificationrules.customize.notify.template.serverurl"),
						bnd
						.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
						bnd.getString("sdp.requests.common.reqname"),
						bnd.getString("sdp.requests.common.firstName"),
						bnd.getString("sdp.requests.common.middleName"),
						bnd.getString("sdp.requests.common.LastName"),
						bnd.getString("sdp.changepassword.loginname"),
						bnd.getString("sdp.admin.notificationrules.customize.notify.template.resetlink"),
						bnd.getString("auth.forgot.password.email.template.validity")
				};
				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);

			}
			else if (notifType.equals("Notify_PortalOwner")) {
				options = new String[] { "$InstanceName", "$OwnerName", "$AddedBy" };
				values = new String[] { bnd
						.getString("mdh.instance.name"),  bnd.getString("mdh.instance.owner"),
						bnd.getString("mdh.instance.owner.addedby") };
				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);

			} else if(notifType.equals("RequestRejection_E-Mail")){
				options = new String[]{serverURL,"$Title","$RequesterName","$FirstName", "$MiddleName", "$LastName"};
				values = new String[] {        
						bnd.getString("sdp.admin.notificationrules.customize.notify.template.serverurl"),
						bnd.getString("sdp.common.subject"), bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"),bnd.getString("sdp.requests.common.middleName"),bnd.getString("sdp.requests.common.LastName") };

				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);
			}

			else if (notifType.equals("Contract_Notification"))
			{
				// Template-driven types read their variables from the NotificationTemplate rows
				// configured for the type; see getTemplateVariables.
				map = getTemplateVariables(notifType,request);
				list = ServiceDeskUtil.getAsArrayList(map);

			} 
			else if("notifyProhibitedSWToUsers".equals(notifType)) {
				map = getTemplateVariables(notifType,request);
				list = ServiceDeskUtil.getAsArrayList(map);

			} 
			else if (notifType.equals("Purchase_Notification"))
			{
				map = getTemplateVariables(notifType,request);
				list = ServiceDeskUtil.getAsArrayList(map);
			}
			else if (notifType.equals("PROpenNotification") || notifType.equals("PRPendingApprovalNotification") || notifType
					.equals("PRApprovedNotification") || notifType
					.equals("PRRejectedNotification") || notifType
					.equals("PRCloseNotification") || notifType
					.equals("PRCancelNotification") || notifType
					.equals("PRReceivedNotification") || notifType
					.equals("PRPartiallyReceivedNotification")
					|| notifType.equals("PROverdueNotification") || notifType.equals("notifyThresholdCountCrossover")) {
				map = getTemplateVariables(notifType,request);
				list = ServiceDeskUtil.getAsArrayList(map);
			} else if (("POApprovedNotification".equals(notifType) || "PORejectedNotification".equals(notifType) || "POPendingApprovalNotification".equals(notifType) || "POCanceledNotification".equals(notifType)
					|| "PORejectedNotificationForSRT".equals(notifType) || "POCanceledNotificationForSRT".equals(notifType) || "POReceivedNotificationForSRT".equals(notifType) || "POPartiallyReceivedNotificationForSRT".equals(notifType))) {
				map = getTemplateVariables(notifType,request);
				// "$Link" is added after the template variables, so it comes last in insertion
				// order.
				map.put("$Link", link);
				list = ServiceDeskUtil.getAsArrayList(map);
			}  else if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "Approval_Tech_Notification".equals(notifType)) {
				options = new String[]{"$RequesterName", "$RequesterEmail", "<a href='$RequesterList'>" + bnd.getString("common.requester.details") + "</a>"};
				values = new String[]{bnd.getString("sdp.admin.sla.addsla.criteria.requester"), bnd.getString("fafrsyslog.requesteremailaddress"), bnd.getString("common.requester.details")};
				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);
			} 
			else if("LoanExpiryNotification".equals(notifType) || "NewLoanNotification".equals(notifType) || "ReturnAssetNotification".equals(notifType) || "AssignOwnerNotification".equals(notifType) || "DeAssignOwnerNotification".equals(notifType) || "ExtendLoanNotification".equals(notifType)) {
				map = getTemplateVariables(notifType,request);
				options = new String[]{"$FirstName", "$MiddleName", "$LastName"};
				values = new String[] { bnd.getString("sdp.requests.common.firstName"),  bnd.getString("sdp.requests.common.middleName"), bnd.getString("sdp.requests.common.LastName")};
				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);
				// For subject lists, the first entry whose string form contains " Assets" is
				// removed, so this depends on what the list entries print.
				int variableIndex = -1;

				if (forSubject) {
					for (int count = 0; count < list.size(); count++) {
						if (list.get(count).toString().contains(" Assets")) {
							variableIndex = count;
							break;
						}
					}
				}
				if (variableIndex != -1) {
					list.remove(variableIndex);
				}
			} else if ("Notify_Asset_Expiry".endsWith(notifType) || "Notify_Asset_Warranty_Expiry".equals(notifType)) {
				map = getTemplateVariables(notifType,request);
				list = ServiceDeskUtil.getAsArrayList(map);
				int variableIndex = -1;
				if (forSubject) {
					for (int count = 0; count < list.size(); count++) {
						if (list.get(count).toString().contains(" Assets")) {
							variableIndex = count;
							break;
						}
					}
				}
				if (variableIndex != -1) {
					list.remove(variableIndex);
				}		
			} else if("ApprovalSendToBackupApprover".equals(notifType)) {
				options = new String[]{"$BackupApprover", "<a href='$Link'>$Link</a>", "$ModuleDetails"};
				values = new String[]{ bnd.getString("sdp.api.backup.approver"), bnd.getString("sdp.common.link"),bnd.getString("sdp.support.errorlog.details.module")};
				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);
			} else if("BackupApproverAction".equals(notifType)) {
				options = new String[]{"$ApprovalAction", "$BackupApprover", "<a href='$Link'>$Link</a>", "$ModuleDetails"};
				values = new String[]{bnd.getString("sdp.approval.action"), bnd.getString("sdp.api.backup.approver"), bnd.getString("sdp.common.link"), bnd.getString("sdp.support.errorlog.details.module")};
				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);
			} else if("BackupApproverConfig".equals(notifType)) {
				options = new String[]{"$FromDate", "$ToDate", "$Approver", "$BackupApprover", "$Comments"};
				values = new String[]{ bnd.getString("sdp.common.fromdate"), bnd.getString("sdp.calendar.backuptechview.to"), bnd.getString("sdp.approval.approver"), bnd.getString("sdp.api.backup.approver"), bnd.getString("sdp.common.comments")};
				getCommonListForm(options, values, forSubject, map);
				list = ServiceDeskUtil.getAsArrayList(map);
			} else if("New_Booking_Notification".equals(notifType) || "Reschedule_Booking_Notification".equals(notifType) || "Cancel_Booking_Notification".equals(notifType) || "Notify_Ready_For_Pickup_Asset".equals(notifType) || "Booking_Allocate_Notification".equals(notifType)) {
				map = getTemplateVariables(notifType,request);
				if (!"Booking_Allocate_Notification".equals(notifType)) {
					options = new String[]{"$FirstName", "$MiddleName", "$LastName"};
					values = new String[]{ bnd.getString("sdp.requests.common.firstName"),  bnd.getString("sdp.requests.common.middleName"), bnd.getString("sdp.requests.common.LastName")};
					getCommonListForm(options, values, forSubject, map);
				}
				list = ServiceDeskUtil.getAsArrayList(map);
				int variableIndex = -1;
				if (forSubject) {
					for (int count = 0; count < list.size(); count++) {
						if (list.get(count).toString().contains(" Assets")) {
							variableIndex = count;
							break;
						}
					}
				}
				if (variableIndex != -1) {
					list.remove(variableIndex);
				}

			}
			else {
				// Any other type is delegated to HdNotificationUtil, or to its MSP variant under
				// an MSP license, both loaded by class name.
				NotificationUtilInterface nui = 
				(NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
				ServiceDeskUtil.getInstance();
				if (ServiceDeskUtil.isMSPLicense()){
					nui = 
						(NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil").newInstance();
				}
				list = nui.getOptionsForType4Call(request,notifType, forSubject);


			}

			// Body lists for PO or PR pending approval in non-asset builds gain
			// "$ApprovalEmailAction", and the list is rebuilt from the map, which still holds that
			// type's template variables.
			if (!forSubject) {
				if (!ServiceDeskUtil.getInstance().isAssetBuild() && ("POPendingApprovalNotification".equals(notifType) || "PRPendingApprovalNotification".equals(notifType))) {
					map.put("$ApprovalEmailAction", bnd
								.getString("notification.approvalaction.reply.info"));
					list = ServiceDeskUtil.getAsArrayList(map);
				}
			}
			if ( udf_Lables != null) {
				CommonListForm clf1;

				for (int j = 0; j < udf_Lables.length; j++) {
					clf1 = new CommonListForm();

					clf1.setId("$" + udf_Lables[j].toString());
					clf1.setName(udf_Columns[j].toString());
					logger.log(Level.FINE, "Notification list Column  : {0}", clf1
							.getId());
					logger.log(Level.FINE, "Notification list Lable : {0}", clf1
							.getName());
					map.put("$" + udf_Lables[j].toString(), udf_Columns[j]
					                                                    .toString());
				} 
				list = ServiceDeskUtil.getAsArrayList(map);
			}
		}
		return list;
	}

	/**
	 * Provides the notification subject for the specified type.
	 * 
	 */
	public String getSubjectConfiguration(String notifType) throws Exception {

		// Reads the SUBJECT entry for a notification type name through NotificationFactory.
		return getConfigurationEntry(notifType, "SUBJECT");
	}

	/**
	 * Provides the notification content for the specified type.
	 * 
	 */
	public String getContentConfiguration(String notifType) throws Exception {
		return getConfigurationEntry(notifType, "CONTENT");
	}

	/**
	 * Provides the specified content for the specified type.
	 * 
	 */
	private String getConfigurationEntry(String notifType, String column)
	throws Exception {
		// The String and Long overloads differ only in how NotificationFactory finds the
		// configuration row.
		return NotificationFactory.getInstance()
		.getNotificationConfigEntry(notifType, column);
	}

	/**
	 * Provides the notification subject for the specified type.
	 * 
	 */
	public String getSubjectConfiguration(Long notifID) throws Exception {
		// Reads the SUBJECT entry for a notification id; the Long key selects the overload that
		// looks up by id.
		return getConfigurationEntry(notifID, "SUBJECT");

	}

	/**
	 * Provides the notification content for the specified type.
	 * 
	 */
	public String getContentConfiguration(Long notifID) throws Exception {
		return getConfigurationEntry(notifID, "CONTENT");
	}

	/**
	 * Provides the specified content for the specified notification id.
	 * 
	 */
	private String getConfigurationEntry(Long notifID, String column)
	throws Exception {
		return NotificationFactory.getInstance()
		.getNotificationConfigEntry(notifID, column);
	}

	/**
	 * This method remains common
	 * 
	 */
	public String getColumnForOption(String optionType) {
		
		// The map is rebuilt on every call. A name found here maps to a "Table.COLUMN" spec, such
		// as "RequesterName" to "AaaUser.FIRST_NAME", which getValue then reads.
		HashMap workHash = new HashMap();
		workHash.put("RequesterName", "AaaUser.FIRST_NAME");
		workHash.put("FirstName", "SDUser.FIRSTNAME");
		workHash.put("LastName", "SDUser.LASTNAME");
		workHash.put("MiddleName", "SDUser.MIDDLENAME");
		workHash.put("CreatedBy", "CreatedBy.FIRST_NAME");
		workHash.put("CreatedById", "CreatedBy.USER_ID");
		workHash.put("LoginName", "AaaLogin.NAME");
		workHash.put("LoginPassword", "AaaPassword.PASSWORD");
		workHash.put("ResourceName", "Resources.RESOURCENAME");
		// CIName and ResourceName read the same column, so both print the comma-joined resource
		// names.
		workHash.put("CIName", "Resources.RESOURCENAME");
		workHash.put("RequesterMobile", "AaaContactInfo.MOBILE");
		workHash.put("RequesterPhone", "AaaContactInfo.LANDLINE");
		workHash.put("RequesterDepartment", "DepartmentDefinition.DEPTNAME");
		workHash.put("Technician","AaaOwner.FIRST_NAME");
		workHash.put("RequesterMail", "AaaContactInfo.EMAILID");

		// The timesheet variables are mapped only under an MSP or SCP license with timesheets
		// enabled; getAppenedString uses the same condition.
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
			workHash.put("TimesheetStartDate", "Timesheet.STARTTIME");
			workHash.put("TimesheetEndDate", "Timesheet.ENDTIME");
			workHash.put("ApproverName", "TimesheetApprover.FIRST_NAME");
			workHash.put("TechnicianName", "TimesheetTechnician.FIRST_NAME");
			workHash.put("Reason", "TimesheetApprovalHistory.COMMENTS");
		}

		// Any column on Survey_Mail sends getValue to the survey URL lookup, so DESCRIPTION only
		// routes the call there.
		workHash.put("SurveyContent", "Survey_Mail.DESCRIPTION");

		if (workHash.get(optionType) != null) {
			return (String) workHash.get(optionType);
		} else {
			try {
				NotificationUtilInterface nui = 
				(NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
				// Names missing from the local map are resolved by HdNotificationUtil, loaded by
				// class name on each call.
				return nui.getColumnForOption4Call(optionType);
			} catch(Exception e) {
				// The exception is logged without its stack trace, and the option name itself is
				// returned. It has no dot, so getValue prints it as plain text.
				logger.log(Level.SEVERE,"Exception while trying to get value, using HdNotificationUtil");
			}
			return optionType;
		}
	}

		
		/**
		 * This method remains common
		 * 
		 */
		
		public String getColumnForOption(String optionType, String module) {
			
			// The module must be non-null. UDF_ names are checked before the map, so "UDF_CHAR1"
			// becomes "Contract_Fields.UDF_CHAR1"; an unmapped name falls through and is returned
			// unchanged.
			if(module.equals("Contract")) {
				HashMap contractHash = new HashMap();
				contractHash.put("VendorName","SDOrganization.NAME");
				contractHash.put("Assets","Resources.RESOURCENAME");
				contractHash.put("Status","ContractStatus.STATUSNAME");
				contractHash.put("Description","MaintenanceContract.COMMENTS");
				contractHash.put("ContractID","MaintenanceContract.CUSTOMCONTRACTID");
				contractHash.put("ContractName","MaintenanceContract.CONTRACTNAME");
				contractHash.put("ActiveFrom","MaintenanceContract.FROMDATE");
				contractHash.put("SupportDetails","MaintenanceContract.SUPPORT");
				contractHash.put("ActiveTill","MaintenanceContract.TODATE");
				contractHash.put("MaintenanceCost","MaintenanceContract.TOTALPRICE");
				if (optionType.startsWith("UDF_")) {
					return "Contract_Fields."+optionType;
				} 
				else if (contractHash.get(optionType) != null) {
					// Writes the mapped column to standard output rather than to the logger.
					System.out.println((String) contractHash.get(optionType));
					return (String) contractHash.get(optionType);
				} 

			}
			
			if(module.equals("PurchaseOrder")) {
				HashMap purchaseHash = new HashMap();
				purchaseHash.put("Status","POStatus.STATUSNAME");
				purchaseHash.put("CreatedDate","PurchaseOrder.DATEORDERED");
				purchaseHash.put("RequiredBy","PurchaseOrder.DATEREQUIRED");
				purchaseHash.put("PO#","PurchaseOrder.POCUSTOMID");
				purchaseHash.put("TotalPrice","PurchaseOrder.TOTALPRICE");
				// ItemName and VendorAddress map to the synthetic PURCHASEORDERITEM.ITEMS and
				// AAAPOSTALADDRESS.ADDRESS specs, which getValue builds itself instead of reading
				// a column.
				purchaseHash.put("ItemName","PURCHASEORDERITEM.ITEMS");
				purchaseHash.put("VendorName","SDOrganization.NAME");
				purchaseHash.put("VendorAddress","AAAPOSTALADDRESS.ADDRESS");
				purchaseHash.put("Owner","AaaUser.FIRST_NAME");
				if (optionType.startsWith("UDF_")) {
					return "PurchaseOrder_Fields."+optionType;
				} 
				else if (purchaseHash.get(optionType) != null) {
					return (String) purchaseHash.get(optionType);
				} 

			}
			return optionType;
		}

		
		/*
		 * This method checks whether email notification for requester is enabled or disabled
		 */
		
		public boolean isNotificationEnabled(String mailParameter) throws Exception {
			
			// Reads the EMailNotification parameter from the cached GlobalConfig data.
			// Boolean.valueOf returns true only for "true" in any case, so a missing row (null) or
			// any other text gives false.
			boolean toReturn = false;

			Criteria c = new Criteria(Column
					.getColumn("GlobalConfig", "CATEGORY"),
					"EMailNotification", 2);
			Criteria c1 = new Criteria(Column
					.getColumn("GlobalConfig", "PARAMETER"),
					mailParameter, 2);
			c = c.and(c1);
			DataObject dObject = ServiceDeskUtil.getInstance()
			.getGlobalConfigCache();
			logger.log(Level.FINE, "Data for Requester e mail notification : {0}",
					dObject);
			if (!dObject.isEmpty()) {
				String value = (String) dObject.getValue("GlobalConfig",
						"PARAMVALUE", c);
				toReturn = Boolean.valueOf(value).booleanValue();
			} else {
				toReturn = false;
			}
			return toReturn;
		}

		
		/**
		 * Mails self-login information to requester.
		 * 
		 * @param ht
		 *            Details of the requester: userID, fullName, userName, email and userPwd.
		 * @param userDO
		 *            Data of the requester appended to the notification data.
		 * @return boolean
		 */

		public boolean mailRequesterOnLoginInfo(HashMap ht, DataObject userDO)
		throws Exception {
			
			// Any exception in the whole send, including lookup or parse failures, is logged and
			// turned into false, so callers only see a boolean.
			try {
				if (ht == null) {
					return false;
				}
				Long userID = (Long) ht.get("userID");
				String fullName = (String) ht.get("fullName");
				String userName = (String) ht.get("userName");
				String email = (String) ht.get("email");
				String userPwd = (String) ht.get("userPwd");

				// A missing or blank email, login name or password stops the send before any
				// lookup; fullName may be null.
				if ((email == null) || email.trim().equals("") || (userName == null) || userName.trim().equals("") || (userPwd == null) || userPwd.trim().equals("")) {

					logger.log(Level.FINE,
							"Incomplete info to send E-mail notification.");
					return false;

				} else {
					DataObject dObject = ResourcesUtil.getInstance()
					.constructDataObject();
					// A temporary data object carries the full name as AaaUser FIRST_NAME, so
					// "$RequesterName" prints the full name, along with the login name and
					// password; the requester's own data is appended after it.
					Row aaaRow = new Row("AaaUser");
					aaaRow.set("FIRST_NAME", fullName);
					Row aaaLoginRow = new Row("AaaLogin");
					aaaLoginRow.set("NAME", userName);
					Row aaaPassRow = new Row("AaaPassword");
					aaaPassRow.set("PASSWORD", userPwd);
					aaaPassRow.set("ALGORITHM", "bcrypt");
					dObject.addRow(aaaRow);
					dObject.addRow(aaaLoginRow);
					dObject.addRow(aaaPassRow);
					if (userDO != null) {
						dObject.append(userDO);
					}
					String mailLogin = "RequesterLogin_E-Mail";
					String title = null;
					String content = null;
					ServiceDeskUtil.getInstance();
					if(ServiceDeskUtil.isMSPLicense()){
						MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();
						AccountUtilStub accUtil = MSPFactory.getAccountUtil();
						Long notifyAccountId = accUtil.getAccountIdForLoginName(userName, "-");
						if(notifyAccountId == null && userDO != null){ // fall back to the account of the department's site
							Row udRow = userDO.getRow("UserDepartment");
							// Without a UserDepartment row, notifyAccountId stays null and is
							// passed on as is to the content and URL lookups.
							if(udRow != null){
								Long deptId = (Long)udRow.get("DEPTID");
								Long siteId = DBUtilities.getInstance().getSiteOfDepartment(deptId);
								notifyAccountId = accUtil.getAccountForSite(siteId);
								logger.log(Level.FINE, "account for notification is taken from deptid of dataObject, accountid : {0}, deptid : {1}", new Object[]{notifyAccountId, deptId});
							}

						}

						// Subject and content are read for the resolved account rather than from
						// the global configuration.
						content = mspDeskUtil.getNotificationContent(mailLogin,
								Column.getColumn("NotificationContent",
								"CONTENT"), notifyAccountId);
						title = mspDeskUtil.getNotificationContent(mailLogin,
								Column.getColumn("NotificationContent",
								"SUBJECT"), notifyAccountId);
						String url = accUtil.getAccountBasedUrlForAccountID(notifyAccountId);
						// Pattern.quote is needed because "$" is a regex anchor; the server URL is
						// substituted with the account URL before parsing, so the parser never
						// sees that variable.
						content = content.replaceAll(Pattern.quote("$ServerAliasURL"), url); //For MSP
					}
					else{
						content = getContentConfiguration(mailLogin);
						title = getSubjectConfiguration(mailLogin);
					}
					// Title and content are parsed against the same data object, so a variable
					// resolves to the same value in both.
					title = getNotificationString(dObject, title);
					content = getNotificationString(dObject, content);

					String messageID = null;
					// When the notify filter condition matches, checkHlpDskFilter returns false;
					// nothing is sent and the method returns false.
					if (!ServiceDeskUtil.getInstance().checkHlpDskFilter(dObject, "NotifyFilter")) {
						logger.log(Level.INFO, " Notify Filter condition matched. Hence not sending the notification {0} for request ID {1}", new String[]{mailLogin, String.valueOf(userID)});
						return false;
					}
					try {
						if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
							messageID = NotificationFactory.getInstance()
							.sendMailNotificationAsHtml(email, title, content,null);
						}else {
							messageID = NotificationFactory.getInstance()
							.sendMailNotification(email, title, content);
						}
					} catch (ServiceDeskException e) {
						String msg =  "Exception while trying to send notification for self-service access details to "+fullName;
						logger.log(Level.SEVERE, msg, e);
						ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(), "");
						return false;
					}
					logger.log(Level.FINE,
							"MessageID of the mail notification sent to the user is {0}",
							messageID);
					// A record is stored only when the mail returned a message id and the user id
					// is known; failure to store still makes the method return false even though
					// the mail went out.
					if ((messageID != null) && (userID != null)) {
						try {
							NotificationFactory.getInstance()
							.populateNotificationTable(userID, null,
									title, content, null, messageID, email);
						} catch (ServiceDeskException e) {
							String msg = "Exception while trying to store the notification sent for self-service access to "+fullName;
							logger.log(Level.SEVERE, msg, e);
							ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(), "");
							return false;
						}
					}
				}
				return true;
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Exception while sending login info to Requester.", e);
				return false;
			}
		}

		/**
		 * Mails self-login information to requester using taskengine.
		 *
		 * @param userJSON
		 * @param ht
		 * @return boolean
		 * @throws Exception
		 */

		public boolean mailRequesterOnLoginInfo(JSONObject userJSON, HashMap ht)
		throws Exception {
			// Read before the try so that the flag is taken from the calling thread's context.
			Object commonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
			try {

				if (ht == null) {
					return false;
				}

				Long userId = (Long) ht.get("userID");
				String fullname = (String) ht.get("fullName");
				String username = (String) ht.get("userName");
				String email = (String) ht.get("email");

				// Unlike the HashMap overload, no password is needed here, because the mail
				// carries a reset link built from the UUID.
				if ((email == null) || email.trim().equals("") || (username == null) || username.trim().equals("")) {
					logger
					.log(
							Level.FINE,
							"Incomplete info to send E-mail notification : email : {0}, login : {1}",
							new Object[] {
									email,
									username
							});

					return false;

				} 

				// A fresh UUID is stored against the user before the task is queued, and the task
				// receives the same UUID in its data.
				String uuid = AuthenticationUtil.generateUuid();

				AuthenticationUtil.assignUuid(userId,uuid);


				JSONObject data = new JSONObject();

				data.put("uuid",uuid);
				data.put("from", "user_import");
				data.put("userId",userId);
				data.put("username",username);
				data.put("fullname",fullname);
				data.put("email",email);
				data.put("PORTAL_ID",MDHThreadLocal.getHelpdesk());
				// Only a value whose string form is "true" in any case gives true; a null
				// thread-local value becomes "null" and therefore false.
				data.put("isCommonNotification","true".equalsIgnoreCase(String.valueOf(commonNotification)));
				data.put("userJson",userJSON);

				ResourcesUtil  resUtil = ResourcesUtil.getInstance();

				// The task runs asynchronously, so true means the mail was queued, not that it was
				// sent.
				resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("PasswordResetNotificationTemplate"), 10L, null, null, -1, data,"PasswordResetNotification");


				return true;

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while sending login info to Requester.",  e);
				return false;
			}
		}
		/**
		 * Appends whatever follows the variable name in the token. For example, "Title." with i =
		 * 5 appends "."; a token exactly as long as the name appends nothing.
		 */
		protected void appendIfNeeded(String str, int i, StringBuffer sb) {
			
			if (str.length() > i) {
				str = str.substring(i);
				sb.append(str);
			}

		}

		/**
		 * Command-line entry point that parses args[0] through the singleton and logs the result
		 * at FINE.
		 */
		public static void main(String[] args) throws Exception {
			
			NotificationStringParser n = NotificationStringParser.getInstance();
			logger.log(Level.FINE, "Result is : {0}", n.getNotificationString(null,
					args[0]));
		}

		/**
		 * Constructs the $ symbol included list to be listed in the dropdown by querying
		 * the NotificationTemplate table based on the notification type.
		 *
		 */

		public static HashMap getTemplateVariables(String notificationType, HttpServletRequest request) throws Exception
		{
			// The LinkedHashMap keeps the query row order, then appends user-field aliases and
			// finally MSP variables, which is the order shown in the dropdown.
			HashMap map = new LinkedHashMap();//Need to maintain insertion order

			SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
			String[] notiContentId = {"NOTIFICATIONCONTENTID"};
			Join join = new Join("NotificationContent", "NotificationTemplate", notiContentId, notiContentId, 1);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn("NotificationTemplate", "*")) ;	
			sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType,0, false));

			DataObject dObject = DataAccessUtil.getInstance().get(sql);

			if (dObject.containsTable("NotificationTemplate")) {
				Row row = null;
				String displayName = null;
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
				Iterator it = dObject.getRows("NotificationTemplate");
				while (it.hasNext()) {
					row = (Row)it.next();
					displayName = (String)row.get("DISPLAYNAME");

					try {
						// Load the resource if the display name is an i18n key.
						displayName = bnd.getString(displayName);
					}
					catch (Exception e) {// Not an i18n key; keep the display name as it is
					}

					// A repeated VARIABLENAME replaces the earlier label but keeps its original
					// position in the map.
					map.put((String)row.get("VARIABLENAME"), displayName);	
				}
				// User-field aliases are added only for contract, purchase order and purchase
				// request types, each from its own field table.
				if ("Contract_Notification".equals(notificationType)) {
					updateAdditionalFields(map, "Contract_Fields");
				} else if ("Purchase_Notification".equals(notificationType) || "POCanceledNotification".equals(notificationType) || "POApprovedNotification".equals(notificationType) || "PORejectedNotification".equals(notificationType) || "POPendingApprovalNotification".equals(notificationType)
						|| "PORejectedNotificationForSRT".equals(notificationType) || "POCanceledNotificationForSRT".equals(notificationType) || "POReceivedNotificationForSRT".equals(notificationType) || "POPartiallyReceivedNotificationForSRT".equals(notificationType)) {
					updateAdditionalFields(map, "PurchaseOrder_Fields");
				} else if ("PROpenNotification".equals(notificationType) || "PRPendingApprovalNotification".equals(notificationType) || "PRApprovedNotification".equals(notificationType) || "PRRejectedNotification".equals(notificationType) || "PRCloseNotification".equals(notificationType)
						|| "PRCancelNotification".equals(notificationType) || "PRReceivedNotification".equals(notificationType) || "PRPartiallyReceivedNotification".equals(notificationType) || "PROverdueNotification".equals(notificationType)) {
					updateAdditionalFields(map, "PurchaseRequest_Fields");
				}

				// MSP variables are added only when the type has template rows, because this is
				// inside the containsTable check.
				if (ServiceDeskUtil.isMSPLicense()) {
					map = addMSPVariables(map, notificationType,bnd);
				}
			}
			return map;
		}

		/**
		 * Each alias row adds "$" plus the column name mapped to its alias, such as "$UDF_CHAR1"
		 * to the field's alias, and overwrites any existing key of that name.
		 */
		public static void updateAdditionalFields(HashMap map, String additionalFieldtable) throws Exception {
			DataObject dObject = DataAccessUtil.getInstance().get("ColumnAliases", 
					new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), additionalFieldtable,0, false));
			if (dObject.containsTable("ColumnAliases")) {
				Row row = null;
				String dollarSign = "$";
				Iterator it = dObject.getRows("ColumnAliases");
				while (it.hasNext()) {
					row = (Row)it.next();
					map.put(dollarSign + row.get("COLUMNNAME"), (String)row.get("ALIASNAME"));	
				}
			}
		}

		/**
		 * For subject lists, options in notificationURL are skipped. Under an SCP license the
		 * option name is translated, and a failure there is swallowed so the original name is
		 * kept. The map is keyed by option name, so duplicate options collapse into one entry.
		 */
		public static void getCommonListForm(String[] options , String[] values, boolean forSubject, HashMap map) {
			CommonListForm clf;
			for (int i = 0; i < options.length; i++) { 
				if (!forSubject || !notificationURL.contains(options[i])) {
					clf = new CommonListForm();
					String optionName = options[i];
					try {
						ServiceDeskUtil.getInstance();
						if (ServiceDeskUtil.isSCPLicense()) {
							optionName = MSPFactory.getMSPDeskUtil().getOptionName(optionName);
						}
					} catch (Exception e) { 
					}
					
					clf.setId(optionName);
					clf.setName(values[i]);
					map.put(optionName,values[i]);
				}
			}
		}

		/**
		 * Parses the reject notification template with the given user details.
		 *
		 */

		public String getRejectNotificationString(String notifString, HashMap userInfoMap) throws Exception
		{
			// Fills a reject template from userInfoMap with the same "$" tokenizing as
			// getNotificationString, but with a small fixed variable set and no data object.
			logger.log(Level.FINE, "String to be parsed : {0}", notifString);

			if (notifString == null) {
				return "";
			}

			if (userInfoMap != null) {

				String email = (String) userInfoMap.get("email");
				String username = (String) userInfoMap.get("username");
				String subject = (String)userInfoMap.get("subject");
				String first_name = (String) userInfoMap.get("first_name");
				String middle_name = (String) userInfoMap.get("middle_name");
				String last_name = (String) userInfoMap.get("last_name");

				// Without an email, the template comes back unparsed, and so it does when the map
				// is null.
				if ((email == null) || email.trim().equals("")) {
					logger.log(Level.INFO,
					"Incomplete info to send E-mail notification.");
					return notifString;
				} 

				StringTokenizer st = new StringTokenizer(notifString, 
				tokenizerString, true);
				logger.log(Level.FINE, "Token count : {0}", new Integer(st
						.countTokens()));
				StringBuffer sb = new StringBuffer();
				if (!st.hasMoreTokens()) {
					return sb.toString();
				}
				boolean isPreviousToken = false;
				long passedKey = System.currentTimeMillis();
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					logger.log(Level.FINE, "Token : {0} ", str);
					if (!(str.equals(tokenizerString))) {

						if (isPreviousToken) {
							String temp = null;
							int i;

							// The server URL is built as scheme plus "://" plus the web URL; i =
							// 14 is the length of "ServerAliasURL".
							if (str.startsWith("ServerAliasURL")) {
								temp = 
									ServiceDeskUtil.getInstance().getScheme() + 
									"://" + ServiceDeskUtil.getInstance().getSDWebUrl();

								sb.append(temp);
								i = 14;
								appendIfNeeded(str, i, sb);

							} else if (str.startsWith("ProductName")) {
								sb
								.append(SDDataManager.getInstance()
										.getProductName());
								i = 11;
								appendIfNeeded(str, i, sb);

							} else if (str.startsWith("Title")) {
								i = 5;
								// A missing map entry is appended by StringBuffer as the text
								// "null".
								sb.append(subject);
								appendIfNeeded(str, i, sb);

							} else if (str.startsWith("RequesterName")) {
								i = 13;
								sb.append(username);
								appendIfNeeded(str, i, sb);

							} else if (ServiceDeskUtil.isSCPLicense() && str.startsWith("ContactName")) {
								i = 11;
								sb.append(username);
								appendIfNeeded(str, i, sb);

							} else if (str.startsWith("FirstName")) {
								i = 9;
								sb.append(first_name);
								appendIfNeeded(str, i, sb);

							} else if (str.startsWith("MiddleName")) {
								i = 10;
								sb.append(middle_name);
								appendIfNeeded(str, i, sb);
							} else if (str.startsWith("LastName")) {
								i = 8;
								sb.append(last_name);
								appendIfNeeded(str, i, sb);

							} else {
								sb.append(tokenizerString);
								logger.log(Level.FINE, "String : {0}", str);
								sb.append(str);
							}
						} else {
							sb.append(str);
						}
						isPreviousToken = false;

					}else {
						if (isPreviousToken) {
							sb.append(tokenizerString);
						}
						if (!st.hasMoreTokens()) {
							sb.append(str);
							break;
						}
						isPreviousToken=true;
					}
				}
				logger.log(Level.FINE, "Return value for parsed string : {0}",(sb.toString()));
				return sb.toString();
			}
			else {
				return notifString;
			}
		}
		/**
		 * Checks the token's prefix in a fixed order and writes the resolved value plus the rest
		 * of the token to sb. Order matters where one name starts with another:
		 * Description_Plaintext must come before Description, and ResourceSummaryWithCost before
		 * ResourceSummary.
		 */
		protected void getAppenedString(String str, StringBuffer sb, DataObject dObject, boolean isConversation, Long passedKey, Long userID, String notifyType, JSONObject additionalDetailsJSON) throws Exception {
			String temp = null;
			int i;
			// A new util instance per call; it supplies the request link URLs.
			NotificationUtilInterface nui = getHDNotificationUtilInstance ();
			// CancelledBy and CancelledDate fall back to the thread-local user id when this is
			// null, and EmailSignature is skipped.
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			if (str.startsWith("UpdatedProperties")) {
				i = "UpdatedProperties".length();
				temp = str.substring(0, i);
				// The updated properties text comes from additionalDetailsJSON; when it or its key
				// is absent, only the text after the name is kept.
				if(additionalDetailsJSON != null && additionalDetailsJSON.optString("UPDATED_REQUEST_PROPERTIES", null) != null){
					sb.append(additionalDetailsJSON.getString("UPDATED_REQUEST_PROPERTIES"));
				}
				appendIfNeeded(str, i, sb);
			} else if (str.startsWith("ServerAliasURL")) {
				temp = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
				logger.log(Level.FINE, "ServerAliasURL : {0}", temp);
				sb.append(temp);
				i = 14;
				appendIfNeeded(str, i, sb);

			} else if (str.startsWith("ProductName")) {
				sb.append(SDDataManager.getInstance().getProductName());
				logger.log(Level.FINE, "ProductName : {0}", temp);
				i = 11;
				appendIfNeeded(str, i, sb);
			} else if (str.startsWith("RequesterName")) {
				i = 13;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} else if (str.startsWith("FirstName")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} else if (str.startsWith("LastName")) {
				i = 8;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("MiddleName")) {
				i = 10;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("OBOUserName")) {
				i = 11;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("CreatedBy")) {
				i = "CreatedBy".length();
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}

			else if (str.startsWith("LoginName")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("LoginPassword")) {
				i = 13;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("RequestId")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("CreatedDate")) {
				i = 11;
				//Break the token name
				String tokenName = null;
				tokenName = str.substring(0, i);
				temp = getParsedString(dObject, tokenName);
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("DueByDate")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("DueResponseTime")) {
				i = 15;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("OLA_DueTime")) {
				i = 11;
				//Break the token name
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}

			else if (str.startsWith("Title")) {
				// Conversation notifications resolve the title through "ConversationTitle", and
				// REQFORWARD through "NotificationTitle"; both names go through getColumnForOption
				// like any other.
				i = 5;
				//Break the token name
				String tokenName = null;
				if (isConversation) {
					tokenName = "ConversationTitle";
				} else if ("REQFORWARD".equals(notifyType) && (notifyType != null)) {
					tokenName = "NotificationTitle";
				} else {
					tokenName = str.substring(0, i);
				}
				temp = getParsedString(dObject,tokenName);
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("Description_Plaintext")) {
				i = 21;
				temp = getParsedString(dObject,"Description");
				int descsize=(int)ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
				temp = StringUtil.getInstance().getUnHTMLTrimmedString(temp, descsize);
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("Description")) {
				i = 11;
				//Break the token name
				String tokenName = null;
				if (isConversation) {
					tokenName = "ConversationDescription";
				}
				else if (notifyType != null && ("REQFORWARD".equals(notifyType) || "ADDCONVERSATION".equals(notifyType))) {
					tokenName = "NotificationDescription";
				}
				else {
					tokenName = str.substring(0, i);
				}
				temp = getParsedString(dObject,tokenName);
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("Site")) {
				i = 4;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("siteAddress")) {
				// The three address parts are each resolved and joined with single spaces, so an
				// empty part leaves extra spaces.
				i = 11;
				temp = getParsedString(dObject, str
						.substring(0, i));
				String temp1 = getParsedString(dObject, "siteAddress2");
				String temp2 = getParsedString(dObject, "siteAddress3");
				sb.append(temp).append(" ").append(temp1).append(" ").append(temp2);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("siteDescription")) {
				i = 15;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("siteCity")) {
				i = 8;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("sitePostalcode")) {
				i = 14;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("Status")) {
				i = 6;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			}
			else if (str.startsWith("CancelRequestedBy")) {
				i = 17;
				temp = getParsedString(dObject, str
						.substring(0, i));

				// The resolved value must be a numeric user id; it is replaced by that user's
				// name, and non-numeric text throws NumberFormatException out of the parse.
				temp = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(temp)));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("CancelRequestedReason")) {
				i = 21;
				temp = getParsedString(dObject, str
						.substring(0, i));

				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 

			else if (str.startsWith("Priority")) {
				i = 8;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("Mode")) {
				i = 4;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("Level")) {
				i = 5;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("Category")) {
				i = 8;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("SubCategory")) {
				i = 11;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("Item")) {
				i = 4;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("Urgency")) {
				i = 7;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("Impact")) {
				// ImpactDetails is checked first, because "Impact" alone would take six characters
				// and leave "Details" as text.
				if (str.startsWith("ImpactDetails")) {
					i = 13;
					temp = getParsedString(dObject, str
							.substring(0, i));
					sb.append(temp);
					appendIfNeeded(str, i, sb);
				}
				else {
					i = 6;
					temp = getParsedString(dObject, str
							.substring(0, i));
					sb.append(temp);
					appendIfNeeded(str, i, sb);
				}

			} 
			else if (str.startsWith("RequestType")) {
				i = 11;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("Group")) {
				i = 5;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("ResourceName")) {
				i = 12;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			}
			else if (str.startsWith("CIName")) {
				i = 6;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("RequesterMobile")) {
				i = 15;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("RequesterPhone")) {
				i = 14;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("RequesterDepartment")) {
				i = 19;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			}
			else if (str.startsWith("Resolution")) {
				i = 10;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("SLAName")) {
				i = 7;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 
			else if (str.startsWith("RequestAge")) {
				i = 10;

				String days = "";
				Criteria cr =
					new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),
							"RequestAgingConfiguration", 2);
				cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
						"AgingDays", 2));
				DataObject ageDO = ServiceDeskUtil.getInstance()
				.getGlobalConfigCache();
				if ((ageDO.containsTable("GlobalConfig")))
				{
					Row ageRow = ageDO.getRow("GlobalConfig");
					Long now = System.currentTimeMillis();
					if (ageDO.getValue("GlobalConfig", "PARAMVALUE", cr) != null) {
						days += (String)(ageDO.getValue("GlobalConfig", "PARAMVALUE", cr));
					} else {
						days = "";
					}
				}
				else {
					days = "";
				}
				sb.append(days);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("RequestCloseLink")) {
				logger.log(Level.FINE, "RequestCloseLink");
				i = 16;
				// A real user id, anything but null, 0 or -1, gives a per-user close link; both
				// forms use the parse-wide passedKey.
				if(userID != null && (userID != 0 && userID != -1)) {
					temp = nui.getURL4Module(dObject,
							"RequestCloseLink", passedKey.longValue(), userID);
				}else {
					temp = nui.getURL4Module(dObject,
							"RequestCloseLink", passedKey.longValue());
				}
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("RequestLink")) {
				i = 11;
				temp = nui.getURL4Module(dObject, "RequestLink", 0L);
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("SurveyContent") && "RequesterInfo".equals(notifyType)) {
				temp = getParsedString(dObject, "SurveyContent");
				sb.append(temp);
				appendIfNeeded(str, "SurveyContent".length(), sb);

			}

			else if (str.startsWith("TechnicianShareComments")) {
				temp = getParsedString(dObject, "TechnicianShareComments");
				sb.append(temp);
				appendIfNeeded(str, "TechnicianShareComments".length(), sb);

			} 

			else if (str.startsWith("UserShareComments")) {
				temp = getParsedString(dObject, "UserShareComments");
				sb.append(temp);
				appendIfNeeded(str, "UserShareComments".length(), sb);

			} 

			else if ((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) && str.startsWith("TimesheetStartDate")) {
				temp = getParsedString(dObject, "TimesheetStartDate");
				sb.append(temp);
				appendIfNeeded(str, "TimesheetStartDate".length(), sb);
			}

			else if ((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) && str.startsWith("TimesheetEndDate")) {
				temp = getParsedString(dObject, "TimesheetEndDate");
				sb.append(temp);
				appendIfNeeded(str, "TimesheetEndDate".length(), sb);
			} 

			else if ((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) && str.startsWith("TechnicianName")) {
				temp = getParsedString(dObject, "TechnicianName");
				sb.append(temp);
				appendIfNeeded(str, "TechnicianName".length(), sb);
			}

			else if ((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) && str.startsWith("ApproverName")) {
				temp = getParsedString(dObject, "ApproverName");
				sb.append(temp);
				appendIfNeeded(str, "ApproverName".length(), sb);
			} 

			else if ((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) && str.startsWith("Reason")) {
				temp = getParsedString(dObject, "Reason");
				sb.append(temp);
				appendIfNeeded(str, "Reason".length(), sb);

			} 

			else if (str.startsWith("Technician")) {
				i = 10;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 
			else if (str.startsWith("EditorName")) {
				i = 10;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

			} 

			else if (str.startsWith("UDF_")) {
				// Resolve the numeric suffix so that variables like $UDF_CHAR11
				// and $UDF_DOUBLE10 map to the right column.
				i = 9;
				// Digits after "UDF_DOUBLE" are kept up to index 12, with one step back at most.
				// "UDF_DOUBLE12 x" gives i = 12, and "UDF_DOUBLE1 x" gives i = 11.
				boolean startsWithDouble = str
				.startsWith("UDF_DOUBLE");
				if (startsWithDouble) {
					i = str.length();
					if (i > 12) {
						i = 12;
					}
					if(!str.substring(10, i).matches("\\d+")){
						i--;
					}
				}
				else {
					// Other UDF names are cut at index 11 and shortened until everything after
					// index 8 is digits. "UDF_CHAR1," becomes "UDF_CHAR1" plus ",", and
					// "UDF_CHAR11" is kept whole.
					i = str.length();
					if (i > 11) {
						i = 11;
					}
					while (i > 8 && !(str.substring(8, i).matches("\\d+"))) {
						i--;
					}
				}
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} 

			else if (str.startsWith("udf_")) {
				i = 10;
				boolean startsWithDecimal = str
				.startsWith("udf_decimal_");
				// The check starts one character after "udf_decimal_", so the first character
				// there is always kept. "udf_decimal_301 text" is cut at 22 and shortened to
				// "udf_decimal_301".
				if (startsWithDecimal) {
					i = str.length();
					if (i > 22) {
						i = 22;
					}
					while (i > 13 && !(str.substring(13, i).matches("\\d+"))) {
						i--;
					}
				}
				else if(str.startsWith("udf_sline_")||str.startsWith("udf_mline_")){
					i = str.length();
					if (i > 20) {
						i = 20;
					}
					while (i > 11 && !(str.substring(11, i).matches("\\d+"))) {
						i--;
					}
				}
				else {
					// Other lower-case UDF names are cut at 19 and keep digits after index 10; the
					// starting value of i is replaced in every branch.
					i = str.length();
					if (i > 19) {
						i = 19;
					}
					while (i > 10 && !(str.substring(10, i).matches("\\d+"))) {
						i--;
					}
				}
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);

				
			} else if (str.startsWith("RequestApprovalStatus")) {
				i = 21;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("TotalCost")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("ServiceCost")) {
				i = 11;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("ResourceSummaryWithCost")) {
				i = 23;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("ResourceSummaryWithoutCost")) {
				i = 26;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("ResourceSummary")) {
				i = 15;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("RequesterMail")) {
				i = 13;
				temp = getParsedString(dObject, str.substring(0, i));

				//To support "mailto:" in case of Email type HTML notification.
				String hrefStr = "href=\"";
				// When the text just before the variable is href=" in any case, "mailto:" is
				// inserted, so <a href="$RequesterMail"> links to the mail client; the buffer must
				// be longer than href=" itself.
				if (sb.length() > hrefStr.length() && hrefStr.equalsIgnoreCase(sb.substring(sb.length()-hrefStr.length()))) {
					sb.append("mailto:");
				}

				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("AppliedBy")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("AppliedFor")) {
				i = 10;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}

			else if (str.startsWith("CancelledFor")) {
				i = 12;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("LeaveType")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("AppliedDate")) {
				i = 11;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("LeaveDuration")) {
				i = 13;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}

			else if (str.startsWith("Queue")) {
				i = 5;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("Comments")) {
				i = 8;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("CancelledBy")) {
				// Prints the first name of the current user, read from AaaUser, rather than a
				// value from the data object.
				if (loggedInUserId == null) {
					loggedInUserId = MDHThreadLocal.getUserId();
				}
				i = 11;
				Criteria cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), loggedInUserId, 0);
				DataObject userDO = DataAccessUtil.getInstance().get("AaaUser", cr);
				temp = (String)userDO.getFirstValue("AaaUser", "FIRST_NAME");
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("CancelledDate")) {
				if (loggedInUserId == null) {
					loggedInUserId = MDHThreadLocal.getUserId();
				}
				i = 13;
				// Prints the current time in the current user's date format, not a stored
				// cancellation time.
				Long now = System.currentTimeMillis();
				Object obj = NotificationFactory.formateDate(now,ServiceDeskUtil.getDateFormatForUser(loggedInUserId));
				temp = obj.toString();
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("ITService")) {
				i = 9;
				temp = getParsedString(dObject, str
						.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			} else if (str.startsWith("EmailSignature")) {
				// With no current user, nothing is appended, not even the text after the name.
				if (loggedInUserId != null) {
					sb.append(ServiceDeskUtil.getUserSignature(loggedInUserId.toString()));
					appendIfNeeded(str, "EmailSignature".length(), sb);
				}
			} else if (str.startsWith("AutoSuggest")) {
				// Suggestions are added only for RequesterAck notifications, but the text after
				// the name is always kept.
				if (notifyType != null && "RequesterAck".equals(notifyType)) {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					String suggestions = sdpBridge.getSuggestionsForNotification(dObject);
					if (suggestions != null) {
						sb.append(suggestions);
					}
				}
				appendIfNeeded(str, "AutoSuggest".length(), sb);

			}
			else if (str.startsWith("ResolvedDate")) {
				i = 12;
				temp = getParsedString(dObject, str.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str, i, sb);
			}
			else if (str.startsWith("MovedDate")) {
				// Prints the parse start time held in passedKey, formatted as date and time for
				// the current user.
				sb.append(ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),passedKey, "N/A"));
				logger.log(Level.INFO, "MovedDate : {0}", passedKey);
				appendIfNeeded(str, "MovedDate".length(), sb);
			} else if (str.startsWith("FromInstanceName")) {
				// Prints the name of the helpdesk bound to the current thread.
				sb.append(MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
				logger.log(Level.INFO, "FromInstanceName : {0}", passedKey);
				appendIfNeeded(str, "FromInstanceName".length(), sb);
			}

			else {
				// An unrecognised name is written back with its "$", so unknown variables stay
				// visible in the output.
				sb.append(tokenizerString);
				logger.log(Level.FINE, "String : {0}", str);
				sb.append(str);
			}
		}


		/**
		 * Creates a new HdNotificationUtil by class name on each call; it is protected so a
		 * subclass can supply another implementation.
		 */
		protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception 
		{
			return (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance(); 
		}

		/**
		 * This method sends email to configured technicians set by the admin for verifying new requester sign up scenario
		 * @param json
		 * @return
		 * @throws Exception
		 */
		public boolean mailTechsToApproveRequester(JSONObject json) throws Exception {
			// Works only when the license is MSP or SCP and unapproved requesters are enabled;
			// otherwise it returns false without sending.
			if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
				try {
					String notificationType = json.getString("notification_type");
					String title = getSubjectConfiguration(notificationType);
					String content = getContentConfiguration(notificationType);

					JSONObject dataJSON = new JSONObject();
					dataJSON.put("name", json.getString("requester_name"));
					dataJSON.put("email_id", json.getString("requester_email"));
					String viewDetailsLink = ServiceDeskUtil.getInstance().getScheme() +
					"://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/SetUpWizard.do?forwardTo=requester&viewType=list";
					dataJSON.put("requester_list_link", viewDetailsLink);

					// Only the content goes through the JSON hook, which returns it unchanged
					// here; the title is sent as configured.
					content = getNotificationStringBasedOnJSON(dataJSON, content);

					String email = "";

					DataObject dobj = NotificationFactory.getInstance()
					.getNotificationDetails(notificationType);
					// Recipient addresses come from the type's EscalateToN users, and users
					// without an E-Mail address are skipped.
					Iterator itr = dobj.getRows("EscalateToN");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long toUserId = (Long) row.get("USERID");
						String userEmail = NotificationFactory.getInstance().getNotifyToAddress(toUserId, "E-Mail");
						if (userEmail != null && !"".equals(userEmail)) {
							email = email + "," + userEmail;
						}
					}

					if (!"".equals(email)) {
						// Each address was added with a leading comma, so the first character is
						// dropped. For example, ",a@x,b@y" becomes "a@x,b@y".
						email = email.substring(1);
						String messageID;
						try {
							if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
								messageID = NotificationFactory.getInstance()
								.sendMailNotificationAsHtml(email, title, content, null);
							}else {
								messageID = NotificationFactory.getInstance()
								.sendMailNotification(email, title, content);
							}
							logger.log(Level.FINE, "MessageID of the mail notification sent to the users with email {0} is {1}", new String[]{email, messageID});
						} catch (ServiceDeskException e) {
							String msg =  "Exception while trying to send notification for requester approval to email ids "+email;
							logger.log(Level.SEVERE, msg, e);
							ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(), "");
							return false;
						}
					}
					// Also returns true when no recipient had an address, in which case nothing
					// was sent.
					return true;
				} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while sending requester approval email to technician. {0}", e);
						return false;
				}
			}
			return false;
		}

		
		/**
		 * Hook for notifying about the automatic account association of a requester; does nothing here.
		 * @param json
		 * @return boolean
		 * @throws Exception
		 */
		public boolean notifyRequesterAccountAutoAssociation(JSONObject json) throws Exception {
			// Default hook that sends nothing and reports success.
			return true;
		}

		/**
		 * Hook for parsing a notification string with the given JSON data; returns the string unchanged here.
		 * @param userJSON
		 * @param notifString
		 * @return String
		 * @throws Exception
		 */
		public String getNotificationStringBasedOnJSON(JSONObject userJSON, String notifString) throws Exception
		{
			// Default hook that returns the template unchanged, so no JSON values are substituted.
			return notifString;
		}


		/**
		 * May return a different map from the one passed in, so callers must use the returned
		 * value, as getTemplateVariables does.
		 */
		public static HashMap addMSPVariables(HashMap map, String notificationType,ResourceBundle bnd)
		throws Exception {
			// Variables are added only under an MSP license and for types that MSPDeskUtil lists
			// as supported.
			if (ServiceDeskUtil.isMSPLicense() && MSPFactory.getMSPDeskUtil().mspVariablesSupportedNotifType().contains(notificationType)) {
				map = MSPFactory.getMSPDeskUtil().addMSPVariables(map, bnd);
			}
			return map;
		}
	}
