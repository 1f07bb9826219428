/*
 * Builds, for administrators, a map from URL path to the two-factor-protected resources that guard
 * it, and reads the admin two-factor rule's flag and ID, keeping each result in the common cache.
 * getAllTFAEnabledResources drives the build in three steps. It first maps resource IDs to names
 * and bypass flags from tfaConfiguration.xml. It then walks four security XMLs and groups the
 * attribute maps of identified <url> elements by path, tagging those whose ID is known with a
 * resource name. Last, it drops the resources that the authentication settings leave unprotected.
 * The flag from isTFAForAdminConfigurationEnabled gates that build, getAccessRuleID reads the same
 * rule row, and failures are printed and returned as null or false rather than thrown.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * All members are static; the only state is the common-cache entries named by the key constants
 * below.
 */
public class MFAConfigurationUtil {
	
	/**
	 * Common-cache key for the built path-to-resources JSON, stored against the
	 * IDSFwEndpointAccessRuleVsResources table name.
	 */
	private static final String TFA_ENABLED_RESOURCES = "TFA_ENABLED_RESOURCES";
	
	/**
	 * Cache key for the admin two-factor rule's ACCESS_TYPE_FLAG.
	 */
	private static final String TFA_FOR_ADMIN_CONFIGURATIONS = "TFA_FOR_ADMIN_CONFIGURATIONS";
	
	/**
	 * DISPLAY_NAME value that selects the admin two-factor row in IDSFwEndpointAccessRule; both
	 * database lookups below filter on it.
	 */
	private static final String OPERATION_TFA = "OPERATION_TFA";
	
	/**
	 * Cache key for that same row's ACCESS_RULE_ID.
	 */
	private static final String TFA_ADMIN_ACCESS_RULE_ID = "TFA_ADMIN_ACCESS_RULE_ID";
	
	/**
	 * To get the TFA enabled resources, keyed by URL path
	 * @return Map of URL path to its resourceName and operation param and values if exists, or null
	 * @throws Exception
	 */
	public static JSONObject getAllTFAEnabledResources() throws Exception {
		try {
			// Returns null unless the current user holds SDAdmin or SDOrgAdmin and the admin
			// two-factor flag is on; the flag check comes second, so it only runs for admins.
			if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) && isTFAForAdminConfigurationEnabled()) {
			
				SDPCacheRepositoryImpl cacheRepository = null;
				Object cacheRepositoryObj = CacheManager.getCacheRepository(); 
      	 		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
      	 			cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
      	 		}
      	 		List<String> tableNames = new ArrayList<>();
      	 		tableNames.add("IDSFwEndpointAccessRuleVsResources");
				// A cache miss returns null and triggers a full rebuild from the XML files, whose
				// result is then cached so later calls skip the parsing.
				JSONObject tfaEnabledResources = (JSONObject)cacheRepository.getFromCommonCache(TFA_ENABLED_RESOURCES, tableNames, false);
				if(tfaEnabledResources == null) {
					
					Map<String, String> resourceIDVsName = new HashMap<>();
					Map<String, Boolean> resourceIDVSReAuthByPass = new HashMap<>();
					File[] secrityXMLS = null;
					// Must run before the security XMLs are walked, because the URL pass looks up
					// names and bypass flags in the two maps this call fills.
					getResourceDetailsFromResouceXML(resourceIDVsName, resourceIDVSReAuthByPass);
					// All four files are parsed in this order, and a path found in more than one
					// of them appends to the same list.
					secrityXMLS = new File[]{
						new File(System.getProperty("server.dir") + File.separator +"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+ File.separator +"security"+ File.separator+
							"security-securitysettings.xml"),
						new File(System.getProperty("server.dir") + File.separator +"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+ File.separator +"security"+ File.separator+
							"security-cart-generalaccess.xml"),
						new File(System.getProperty("server.dir") + File.separator +"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+ File.separator +"security"+ File.separator+
							"security-authentication.xml"),
						new File(System.getProperty("server.dir") + File.separator +"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+ File.separator +"security"+ File.separator+
							"security-ids-authn.xml")
					};
					// org.json turns the map's lists into JSONArray and the per-URL maps into
					// JSONObject, which removeDisabledResources relies on when it casts each
					// value.
					tfaEnabledResources = new JSONObject(getAllURLRulesByMappingResourceXML(secrityXMLS, resourceIDVsName, resourceIDVSReAuthByPass));
					
					// Pruning happens before caching, so the cached object already excludes
					// unprotected resources.
					removeDisabledResources(tfaEnabledResources);
					cacheRepository.addToCommonCache(TFA_ENABLED_RESOURCES, tfaEnabledResources, tableNames);
				}
				return tfaEnabledResources;
			}else {
				return null;
			}
		}catch (Exception e) {
			// Any failure, including a parse error or the RuntimeException for a misplaced <url>,
			// is printed here and the method returns null.
			e.printStackTrace();
		}
		return null;	
	
	}
	
	/**
	 * Prunes, in place, entries whose resource the product settings leave unprotected. Example: a
	 * path with entries A (disabled) and B keeps only B, while a path whose single entry is A is
	 * removed entirely.
	 */
	private static void removeDisabledResources(JSONObject tfaEnabledResources) throws Exception{
		
		List<String> disabledResources = new ArrayList<>();
		
		JSONArray authnSettingsData = SettingsHandler.getProductEndpointSensitiveResourcesSettings();
		// Expects the settings at [0].attributes.authnsettings.resources.actions; a missing level
		// throws out to the caller.
		JSONObject resourceData = (JSONObject)((JSONObject)((JSONObject)((JSONObject) authnSettingsData.get(0)).get("attributes")).get("authnsettings")).get("resources");
		JSONArray criticActionData = (JSONArray)resourceData.get("actions");
		for(Object jObj : criticActionData) {
			JSONObject obj = (JSONObject)jObj;
			// An action counts as disabled when is_protected reads "false" or is absent.
			if(obj.has("is_protected") && obj.get("is_protected").toString().equals("false")) {
				disabledResources.add(getResourceName(obj));	
			}
			else if(!obj.has("is_protected")) {
				disabledResources.add(getResourceName(obj));	
			}
		}
		
		// Removals are gathered first and applied in a second loop, so the JSON object is not
		// changed while its own keys are iterated.
		Map<String, List<String>> urlVsRemovedResources = new HashMap<>();
		for(String key : tfaEnabledResources.keySet()) {
			List<String> resources = new ArrayList<>();
			JSONArray resourceArray = (JSONArray)tfaEnabledResources.get(key);
			for(int i = 0 ; i < resourceArray.length(); i++) {
				if(((JSONObject)resourceArray.get(i)).has("resourceName")) {
					String resourceName = ((JSONObject)resourceArray.get(i)).get("resourceName").toString();
					if(disabledResources.indexOf(resourceName) != -1) {
						resources.add(resourceName);
					}	
				}
				else {
					// An entry with no resourceName adds the URL key itself, which makes the path
					// eligible for pruning; in the rebuild below such entries fail the has check
					// and are dropped.
					resources.add(key);
				}
			}
			if(!resources.isEmpty()) {
				urlVsRemovedResources.put(key, resources);	
			}
		}
		
		
		for(String url : urlVsRemovedResources.keySet()) {
			JSONArray resourceDetails = new JSONArray();
			resourceDetails = (JSONArray)tfaEnabledResources.get(url);
			// A single entry only reaches this point because it was marked, so the whole path is
			// removed.
			if(resourceDetails.length() == 1) {
				tfaEnabledResources.remove(url);
			}else {
				JSONArray newResourceDetails = new JSONArray();
				for(int resrc = 0; resrc < resourceDetails.length(); resrc++) {
					JSONObject resrcObject = (JSONObject)resourceDetails.get(resrc);
					List<String> removedResourcesInURL = urlVsRemovedResources.get(url);
					// Keeps only entries that have a resourceName and whose name is not on this
					// path's removal list.
					if(resrcObject.has("resourceName") && !removedResourcesInURL.contains(resrcObject.get("resourceName"))) {
						newResourceDetails.put(resrcObject);
					}
					
				}
				tfaEnabledResources.put(url, newResourceDetails);
			} 
		}
		
	}
	
	/**
	 * Mirrors the naming in getResourceDetailsFromResouceXML: action_name alone, or action_name
	 * plus "." plus the first permission's permission_name, so action "request" with permission
	 * "delete" gives "request.delete".
	 */
	private static String getResourceName(JSONObject resource) {
		if(resource.has("permissions")) {
			return resource.get("action_name").toString() + "." + ((JSONObject)((JSONArray)resource.get("permissions")).get(0)).get("permission_name").toString(); 
		}else {
			return resource.get("action_name").toString();
		}
	}
	
	
	/**
	 * Reports whether the OPERATION_TFA rule's ACCESS_TYPE_FLAG equals 3, caching the flag against
	 * the IDSFwEndpointAccessRule table name.
	 */
	public static boolean isTFAForAdminConfigurationEnabled() {
		try {	
			SDPCacheRepositoryImpl cacheRepository = null;
			Object cacheRepositoryObj = CacheManager.getCacheRepository(); 
      	 	if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
      	 		cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
      	 	}
      	 	List<String> tableNames = new ArrayList<>();
  	 		tableNames.add("IDSFwEndpointAccessRule");
			Long accessFlag = (Long)cacheRepository.getFromCommonCache(TFA_FOR_ADMIN_CONFIGURATIONS, tableNames, false);
			
			if(accessFlag == null) {
				// On a miss, reads the first row whose DISPLAY_NAME matches OPERATION_TFA and
				// caches its flag.
				SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
		        endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
		        endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_TYPE_FLAG"));
		        endpointAccessRuleQuery.setCriteria(new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), 
		        		           OPERATION_TFA,
		        		           0));
		        DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get(endpointAccessRuleQuery);
	        
		        accessFlag = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").getLong("ACCESS_TYPE_FLAG");
				cacheRepository.addToCommonCache(TFA_FOR_ADMIN_CONFIGURATIONS, accessFlag, tableNames);
			}
	        // Compares with 3L rather than 3, since Long.equals returns false for an Integer
	        // argument.
	        if(accessFlag != null && accessFlag.equals(3L)) {
	        	return true;
	        }
			return false;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same lookup and caching as the flag check, but for ACCESS_RULE_ID under its own cache key;
	 * returns null on any failure.
	 */
	public static Long getAccessRuleID() {
		try {	
			SDPCacheRepositoryImpl cacheRepository = null;
			Object cacheRepositoryObj = CacheManager.getCacheRepository(); 
      	 	if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
      	 		cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
      	 	}
      	 	List<String> tableNames = new ArrayList<>();
  	 		tableNames.add("IDSFwEndpointAccessRule");
			Long accessRuleID = (Long)cacheRepository.getFromCommonCache(TFA_ADMIN_ACCESS_RULE_ID, tableNames, false);
			
			if(accessRuleID == null) {
				SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
		        endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
		        endpointAccessRuleQuery.setCriteria(new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), 
		        		           OPERATION_TFA,
		        		           0));
		        DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get(endpointAccessRuleQuery);
	        
		        accessRuleID = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").getLong("ACCESS_RULE_ID");
				cacheRepository.addToCommonCache(TFA_ADMIN_ACCESS_RULE_ID, accessRuleID, tableNames);
			}
	        if(accessRuleID != null) {
	        	return accessRuleID;
	        }
			return null;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Groups the maps of identified <url> elements by their "path" value across all the given
	 * files; a path with no identified URL never becomes a key.
	 */
	private static Map<String, List<Map<String, String>>> getAllURLRulesByMappingResourceXML(File[] secrityXMLS, Map<String, String> resourceIDVsName, Map<String, Boolean> resourceIDVSReAuthByPass) throws SAXException, IOException{ 
		
		Map<String, List<Map<String, String>>> urlRuleMap = new HashMap<>();
		for(File file : secrityXMLS) {
			
			Document document = null;
			document = SecurityUtil.getDocumentBuilder().parse(file);
			Element root = document.getDocumentElement();
			List<Element> urlNodelist = RuleSetParser.getChildNodesByTagName(root, "url");
			// A <url> directly under the root aborts the whole build, because every URL must sit
			// inside a <urls> group.
			if(urlNodelist.size() > 0){
				throw new RuntimeException("<url> element's should be enclosed with <urls> element in file :"+file.getName());
			}
			
			List<Element> urlsNodeList = RuleSetParser.getChildNodesByTagName(root, "urls");
			
			if(urlsNodeList != null){
				boolean urlsHavingMFA = false;
				for(int i=0;i < urlsNodeList.size();i++)
				{
					Node urlsNode = urlsNodeList.get(i);
					if(urlsNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element urlsElement = (Element) urlsNode;
						HashMap<String, String> urlsTagDetailsMap = SecurityUtil.convertToMap(urlsElement);
	
						// Reassigned for each group: an ids-urls-id on the group makes every child
						// URL eligible and resolves the resource by the group's ID instead of the
						// URL's own.
						urlsHavingMFA = urlsTagDetailsMap.get("ids-urls-id") != null;
						
						List<Element> urlNodeList = RuleSetParser.getChildNodesByTagName(urlsElement, "url");
						if(urlNodeList.size() == 0){
							continue;
						}
						for(int j=0;j < urlNodeList.size();j++)
						{
							Node urlNode = urlNodeList.get(j);
							if(urlNode.getNodeType() == Node.ELEMENT_NODE)
							{
								Element urlElement = (Element) urlNode;
								Map<String, String> urlTagDetails = SecurityUtil.convertToMap(urlElement);
								
								// URLs with neither their own ids-url-id nor a group ID are
								// skipped.
								if(urlTagDetails.get("ids-url-id") != null || urlsHavingMFA) {
								
									if(urlsHavingMFA) {
										if(resourceIDVsName!= null && resourceIDVsName.containsKey(urlsTagDetailsMap.get("ids-urls-id"))) {
											urlTagDetails.put("resourceName", resourceIDVsName.get(urlsTagDetailsMap.get("ids-urls-id")));
											// The bypass map gets an entry for every ID the name
											// map holds, so this lookup is not null once
											// containsKey has passed.
											urlTagDetails.put("reauthn_bypass_notenrolled", resourceIDVSReAuthByPass.get(urlsTagDetailsMap.get("ids-urls-id")).toString());
										}
									}
									else {
										if(resourceIDVsName!= null && resourceIDVsName.containsKey(urlTagDetails.get("ids-url-id"))) {
											urlTagDetails.put("resourceName", resourceIDVsName.get(urlTagDetails.get("ids-url-id")));
											urlTagDetails.put("reauthn_bypass_notenrolled", resourceIDVSReAuthByPass.get(urlTagDetails.get("ids-url-id")).toString());
										}
									}
	
									// Group keys overwrite URL keys of the same name, including
									// any "path" set on the <urls> element, so the group's value
									// decides the map key.
									urlTagDetails.putAll(urlsTagDetailsMap);
									if(urlRuleMap.get(urlTagDetails.get("path")) !=null) {
										
										// Hyphenated operation keys are renamed to underscore
										// form; operation-value is only renamed when
										// operation-param is present, and the other branch below
										// does the same.
										if( urlTagDetails.get("operation-param")!= null) {
											urlTagDetails.put("operation_param", urlTagDetails.get("operation-param"));
											urlTagDetails.remove("operation-param");
											if(urlTagDetails.get("operation-value")!=null) {
												urlTagDetails.put("operation_value", urlTagDetails.get("operation-value"));
												urlTagDetails.remove("operation-value");
											}
										}
										// An existing path gets the entry appended; the else
										// branch starts a new single-entry list.
										List<Map<String, String>> listOfURLS = urlRuleMap.get(urlTagDetails.get("path"));
										listOfURLS.add(urlTagDetails);
										urlRuleMap.put(urlTagDetails.get("path"), listOfURLS);
									}else {
										
										if(urlTagDetails.get("operation-param")!= null) {
											urlTagDetails.put("operation_param", urlTagDetails.get("operation-param"));
											urlTagDetails.remove("operation-param");
											if(urlTagDetails.get("operation-value")!=null) {
												urlTagDetails.put("operation_value", urlTagDetails.get("operation-value"));
												urlTagDetails.remove("operation-value");
											}
										}
										List<Map<String,String>> listOfURLS = new ArrayList<Map<String, String>>();
										listOfURLS.add(urlTagDetails);
										urlRuleMap.put(urlTagDetails.get("path"), listOfURLS);
									}
								}
							}
							
						}
					}
				}
			}	
		}
		return urlRuleMap;
	}
	
	/**
	 * Fills the two maps from tfaConfiguration.xml, keyed by group ID for action-level entries and
	 * by URL ID for permission-level ones, with both maps always getting the same keys.
	 */
	private static void getResourceDetailsFromResouceXML(Map<String, String> resourceIDVsName, Map<String, Boolean> resourceIDVSReAuthByPass) throws SAXException, IOException{
		File resouceXMLFile = new File(System.getProperty("server.dir") + File.separator +"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"tfaConfiguration.xml");
		Document document = null;
		document = SecurityUtil.getDocumentBuilder().parse(resouceXMLFile);
		Element root = document.getDocumentElement();
		List<Element> uriResourcesNodelist = RuleSetParser.getChildNodesByTagName(root, "uri-resources");
		// A <uri-resources> element under the root aborts the read, and with it the whole build.
		if(uriResourcesNodelist.size() > 0){
			throw new RuntimeException("<action> element's should be enclosed with <urls> element in file :"+resouceXMLFile.getName());
		}
		List<Element> actionsNodeList = RuleSetParser.getChildNodesByTagName(root, "actions");
		// Only the first <actions> element is read; if there is none, get(0) throws.
		List<Element> actionNodeList = RuleSetParser.getChildNodesByTagName(actionsNodeList.get(0), "action");
		if(actionNodeList != null){
			for(int i=0;i < actionNodeList.size();i++)
			{
				Node actionNode = actionNodeList.get(i);
				if(actionNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element actionElement = (Element) actionNode;
					HashMap<String, String> actionDetailsMap = SecurityUtil.convertToMap(actionElement);
					// An action carrying ids-urls-id maps to its name alone, and its permissions
					// are not examined.
					if(actionDetailsMap.get("ids-urls-id") != null) {
						resourceIDVsName.put(actionDetailsMap.get("ids-urls-id"), actionDetailsMap.get("name"));
						if(actionDetailsMap.get("reauthn_bypass_notenrolled") != null){
							// parseBoolean gives true only for "true" in any letter case; an
							// absent attribute defaults to false.
							resourceIDVSReAuthByPass.put(actionDetailsMap.get("ids-urls-id"), Boolean.parseBoolean(actionDetailsMap.get("reauthn_bypass_notenrolled")));	
						}else{
							resourceIDVSReAuthByPass.put(actionDetailsMap.get("ids-urls-id"), false);
						}
					}
					else {
						List<Element> permissionNodeList = RuleSetParser.getChildNodesByTagName(actionElement, "permission");
						if(permissionNodeList != null){
							for(int j=0;j < permissionNodeList.size();j++)
							{
								Node permissionNode = permissionNodeList.get(j);
								
								if(permissionNode.getNodeType() == Node.ELEMENT_NODE)
								{
									Element permissionElement = (Element) permissionNode;
									HashMap<String, String> permissionDetailsMap = SecurityUtil.convertToMap(permissionElement);
									
									if(permissionDetailsMap.get("ids-url-id") != null) {
										// Permission entries get the dotted name
										// action.permission, which matches what getResourceName
										// builds from the settings JSON.
										resourceIDVsName.put(permissionDetailsMap.get("ids-url-id"), actionDetailsMap.get("name")+"."+permissionDetailsMap.get("name") );
										if(permissionDetailsMap.get("reauthn_bypass_notenrolled") != null){
											resourceIDVSReAuthByPass.put(permissionDetailsMap.get("ids-url-id"), Boolean.parseBoolean(permissionDetailsMap.get("reauthn_bypass_notenrolled")));	
										}else{
											resourceIDVSReAuthByPass.put(permissionDetailsMap.get("ids-url-id"), false);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
