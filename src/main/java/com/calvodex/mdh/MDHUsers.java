/*
 * Answers user questions for the helpdesk in the current request: whether a user is an active
 * portal user or portal technician, which role names an account holds, which account belongs to a
 * user id, the ids of the built-in system, department and bot users, a user's last login times,
 * and which SSO sessions to end. Most lookups read a cache first, query the database on a miss and
 * then store the result. Calls without a helpdesk id take it from MDHThreadLocal. Role resolution
 * runs addRolesForUser, then getRolesForUser, then getUserRolesArray, and an integration key on
 * the thread overrides all three. A singleton instance, a static user-to-account map and a lazily
 * loaded implied-role list are shared by every caller.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONObject;

/**
 * Only one instance exists, created through getInstance, so its instance fields (the
 * inactive-session list and the org-admin implied-role list) are shared by every caller.
 */
public class MDHUsers {
	
    /**
     * Set on the first getInstance call and never reset afterwards.
     */
    private static MDHUsers users = null;
    private static Logger out = Logger.getLogger(MDHUsers.class.getName());
    /**
     * SSO ids queued by invalidateSession; add and remove go through synchronized methods on the
     * singleton.
     */
    private List<String> inactiveSessionIDs = new ArrayList<String>();
    /**
     * Joins a cache id and a helpdesk id into a per-helpdesk key; for example id "PortalUsers"
     * with helpdesk 5 gives "PortalUsers_5".
     */
    private static final String SEPARATOR = "_";
    /**
     * Cache name for lists of active portal user ids, one list per helpdesk key.
     */
    private static final String PORTAL_REQUESTER_CACHE = "PORTAL_REQUESTER_CACHE";
    /**
     * Cache name handed to the cache repository's portal-technician methods in isPortalTechnician.
     */
    private static final String PORTAL_TECHNICIANS_CACHE = "PORTAL_TECHNICIANS_CACHE";
    
    /**
     * Cache of per-user maps holding the last successful ("S") and last failed ("F") login times.
     */
    private static final String NOTIFY_LAST_LOGIN_DETAILS_CACHE = "NOTIFY_LAST_LOGIN_DETAILS_CACHE";
    
    /**
     * Cache key of the combined roles DataObject built in getRoleDOFromCache.
     */
    private static final String ROLES_DO = "ROLES_DO";
    
    /**
     * LRU cache of role-name lists keyed by account id; getRolesForUser fills it and the
     * removeUserRoles methods clear entries from it.
     */
    private static final String USER_DYNAMIC_ROLE = "USER_DYNAMIC_ROLE";
    /**
     * Cache keys under which the system, department and bot user ids are stored once they are
     * found.
     */
    private static final String SYSTEM_USERID = "SYSTEM_USERID";
    private static final String DEPARTMENT_USERID = "DEPARTMENT_USERID";
    private static final String ZIABOT_USERID = "ZIABOT_USERID";
    
    /**
     * Role names that getRolesForUser strips at helpdesk level; VIEWREQUESTER is instead added for
     * organization admins in getUserRolesArray.
     */
    private static final String CREATEREQUESTER = "CreateRequester";
    private static final String DELETEREQUESTER = "DeleteRequester";
    private static final String DELETETECHNICIAN = "DeleteTechnician";
    private static final String CREATEDEPT = "CreateDept";
    private static final String DELETEDEPT = "DeleteDept";
    private static final String VIEWREQUESTER = "ViewRequester";
    
    /**
     * The long names become the JSON keys returned by getLastLoggedTimeInForUser, while the short
     * names key the entries stored inside the login-details cache.
     */
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILED = "FAILED";
    private static final String SUCCESS_SHORTNAME = "S";
    private static final String FAILED_SHORTNAME = "F";
    
    /**
     * The two values getUserType can return.
     */
    private static final String TECHNICIAN = "Technician";
    private static final String REQUESTER = "Requester";
    
    /**
     * Static map from user id to account id, created on the first getAccountId call; the value -1
     * records that a user has no account.
     */
    private static Map<Long, Long> userAccountIds = null;
	/**
	 * Names of the roles implied by SDOrgAdmin, loaded once by getOrgAdminImpliedRoles and kept
	 * for the life of the singleton.
	 */
	private List<String> orgAdminImpliedRoles;

    private MDHUsers() {
    	
    }
    
    
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized MDHUsers getInstance() {

        if (users == null) {
            users = new MDHUsers();
        }
        return users;
    }
    
    /**
     * A requester is an active portal user of the thread's helpdesk who is not also a portal
     * technician there.
     */
    public boolean isPortalRequester(Long userId) {
    	return isPortalUser(userId, MDHThreadLocal.getHelpdesk() ) && !isPortalTechnician(userId, MDHThreadLocal.getHelpdesk());
    }
    
    public boolean isPortalRequester(Long userId, Long helpdeskId) {
        return isPortalUser(userId, helpdeskId) && !isPortalTechnician(userId, helpdeskId);
    }

    public boolean isPortalUser(Long userId) {
        return isPortalUser(userId, MDHThreadLocal.getHelpdesk());
    }

    /**
     * Finds out whether the user has an ACTIVE PortalUsers row for the helpdesk. If the cache does
     * not exist yet, it is first warmed with up to the configured maximum number of that
     * helpdesk's active users. The id is then looked up in the cached list, and on a miss a
     * single-user query runs and a match is appended to the list. Null ids or a helpdesk id of 0
     * or less give false, and so does any exception, after its stack trace is printed.
     */
    public boolean isPortalUser(Long userId, Long helpdeskId) {
    	Long cacheUserId;
        try {
            //  if userid is null or helpdeskId is null or less than zero return false
            if(userId == null || helpdeskId == null || helpdeskId <= 0L  )  {
                return false;
            }
            
            // A null size means the cache has not been created yet, so it is checked again under a
            // lock on the constant name and warmed by only one thread.
            Integer size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);
            if ( size == null ) {
                synchronized (PORTAL_REQUESTER_CACHE) {
                    size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);
                    if ( size == null ) {
                    	
                    	int maxSize = CommonCacheUtil.getLRUCacheMaxSizeForUser();
                        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
                        sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                        sqlImpl.addJoin(new Join("SDUser", "PortalUsers",
                                new String[] { "USERID" },
                                new String[] { "USERID" }, 1));
                        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
                        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
                        sqlImpl.setCriteria(cri);
                        // The range stops the warm-up load at the LRU capacity; users beyond it
                        // are found by the single-user query below and appended one at a time.
                        sqlImpl.setRange(new Range(0, maxSize));
                        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
                
                        if (dObj.containsTable("SDUser")) {
                            Iterator<Row> itr = dObj.getRows("SDUser");
                            ArrayList<Long> userList = new ArrayList<>();
                            while (itr.hasNext()) {
                                Row row = itr.next();
                                userList.add((Long) row.get("USERID"));
                            } 
                            // An empty result caches nothing, so the cache stays uncreated and the
                            // next call tries the warm-up query again.
                            if ( userList.size() > 0 ){
                            	// While a migration operation is running the cache is neither
                            	// written nor read, so every check goes to the database.
                            	if(!MDHSettings.getInstance().isMigrationOperationInvoked()) {
                            		addToLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userList, null, false, helpdeskId );
                            	}
                            }
                        }
                    } 
                }
            }
            // Stays null unless the cache or the query below finds the user.
            cacheUserId = null;
            if(!MDHSettings.getInstance().isMigrationOperationInvoked()) {
                cacheUserId = (Long) getFromLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userId, false, helpdeskId);
            }
            // A cache miss does not prove the user is absent, because the warm-up list is capped,
            // so the database is asked for this one user.
            if(cacheUserId == null ){
                SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
                sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sqlImpl.addJoin(new Join("SDUser", "PortalUsers",
                        new String[]{"USERID"},
                        new String[]{"USERID"}, 1));
                Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
                cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
                cri = cri.and(new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
                sqlImpl.setCriteria(cri);
                DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
                // The table appears only when a matching row came back; the id is then appended to
                // the helpdesk's cached list so the next check is a hit.
                if (dObj.containsTable("SDUser")) {
                    cacheUserId = userId;
                    ArrayList<Long> userList = new ArrayList<>();
                    userList.add(userId);
                    if(!MDHSettings.getInstance().isMigrationOperationInvoked()) {
                    	addToLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userList, null, false, helpdeskId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // True only when the cache or the query found the user.
        return cacheUserId != null;
    }
    
    public boolean isPortalTechnician(Long userId) {
    	return isPortalTechnician(userId, MDHThreadLocal.getHelpdesk() );
    }
    
    /**
     * Reads the whole list of portal technician user ids for the helpdesk from the cache
     * repository. On a miss it queries active portal users of the helpdesk joined to
     * PortalTechnicians and caches a non-empty result, then tests the list for userId. Null ids, a
     * helpdesk id of 0 or less, a query with no rows or any exception all give false.
     */
    public boolean isPortalTechnician(Long userId, Long helpdeskId) {
        try {
            //  if userid is null or helpdeskId is null or less than zero return false
            if(userId == null || helpdeskId == null || helpdeskId <= 0L  )  {
                return false;
            }
            // The repository is used only through its SDPCacheRepositoryImpl portal-technician
            // methods, so it is cast when it is of that type.
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            
            List<String> tables = null;
            // The same one-table list goes with both the cache read and the cache write for this
            // entry.
            tables = new ArrayList<String> ( Arrays.asList("PortalTechnicians") ) ;
            CustomList<Long> portalTechIDs = (CustomList<Long>) cacheRepository.getFromCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE, tables, true, helpdeskId);
            if ( portalTechIDs == null) {
                SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
                sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sqlImpl.addJoin(new Join("SDUser", "PortalUsers",
                        new String[] { "USERID" },
                        new String[] { "USERID" }, 1));
                sqlImpl.addJoin(new Join("PortalUsers", "PortalTechnicians",
                        new String[] { "ID" },
                        new String[] { "ID" }, 2));
                Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
                cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
                sqlImpl.setCriteria(cri);
                DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
        
                // With no rows portalTechIDs stays null, and the method falls through to return
                // false.
                if (dObj.containsTable("SDUser")) {
                	portalTechIDs = new CustomList<Long>();
                    Row rowObj = null;
                    Iterator<?> it = dObj.getRows("SDUser");
                    while (it.hasNext()) {
                        rowObj = (Row) it.next();
                        portalTechIDs.insert((Long) rowObj.get("USERID"));
                    } 
                    // An empty list is not cached, so the query runs again on the next call.
                    if ( portalTechIDs.size() > 0 ){
                    	cacheRepository.addToCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE, portalTechIDs, tables, helpdeskId);
                    }
                }
            }
            // A null or empty list gives false without a contains check.
            if (portalTechIDs != null && portalTechIDs.size() > 0) {
                return portalTechIDs.contains(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
	/**
	 * Removes user ids from the list stored in the map cached under cacheKey. The list's key is id
	 * plus SEPARATOR plus helpdeskId, or id alone when helpdeskId is null. The value can be one
	 * Long or an ArrayList of ids. For example, cacheKey PORTAL_REQUESTER_CACHE, id "PortalUsers",
	 * helpdesk 5 and value 42L remove 42 from the list at "PortalUsers_5". It does nothing when id
	 * is null, the cache is absent, no list is stored or the value has another type.
	 */
	public void removeFromUserCache(String cacheKey, String id, Object value, Long helpdeskId) throws Exception {
		if ( id != null ){
	    Object cachedObject = null;
	    cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
	    if ( cachedObject != null ) {
	    	if(cachedObject instanceof Map){
	    		if ( value instanceof ArrayList || value instanceof Long){
	    			ArrayList userList = null;
	    			if (helpdeskId == null) {
    					userList = (ArrayList) ((Map)cachedObject).get(id);
    					// Calls without a helpdesk print the current stack trace to standard
    					// error, and the removal still goes ahead on the plain id key.
    					Thread.dumpStack();
    				} else {
    					userList  = (ArrayList) ((Map)cachedObject).get(id + SEPARATOR + helpdeskId.toString());
    				}
	    			if (userList != null ){
	    				if (value instanceof ArrayList ){ 
	    					userList.removeAll((ArrayList)value);
	    				} else { 
	    					// The Long cast picks remove(Object), which drops the first element
	    					// equal to the id rather than treating it as an index.
	    					userList.remove((Long) value);
	    				}
	    			}
	    		}
	    	}
	    }
	  }
	}
	
	/**
	 * Same as addToLRUCache, with the helpdesk taken from the current thread.
	 */
	public void addToUserCache(String cacheKey, String id, Object value, List<String> tableNames, boolean isCommonData ) throws Exception {
		addToLRUCache(cacheKey, id, value, tableNames, isCommonData, MDHThreadLocal.getHelpdesk());
    }
	
    /**
     * Adds an ArrayList of values to the list stored under a helpdesk-scoped key in the map cached
     * under cacheKey. On first use it builds that map, checking again under a lock on the cacheKey
     * string so only one thread creates it. The key is id alone when isCommonData is true or
     * helpdeskId is null, and id plus SEPARATOR plus helpdeskId otherwise. A null id does nothing.
     * A cached object that is not a Map, or a value that is not an ArrayList, throws.
     */
    private void addToLRUCache(String cacheKey, String id, Object value, List<String> tableNames, boolean isCommonData , Long helpdeskId) throws Exception {
		
		if ( id != null ){
			
    	Object cachedObject = null;
    	cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
      	if ( cachedObject == null ) {
      		synchronized (cacheKey) {
	    		cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
	    		if ( cachedObject == null ) {
	    			// Statistics for this cache name are created on first use, so the counter
	    			// below always has a target.
	    			CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);
	    			if(stats == null) {
	    				stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
	    			}
	    			// The dropped counter goes up each time the cache is found missing and a fresh
	    			// map has to be built.
	    			stats.dropped.incrementAndGet();
	    			//This is the first cache entry made.
	    			int cacheCount = CommonCacheUtil.getLRUCacheMaxSizeForUser();
	    			// The LRU map holds at most the configured number of keys and evicts the least
	    			// recently used one beyond that; each key holds a whole list of ids, so the
	    			// capacity counts helpdesk lists, not users. The synchronized wrapper
	    			// serializes access to the map itself.
	    			Map newCacheObject = Collections.synchronizedMap(new LRUMap(cacheCount));
	    			if ( helpdeskId == null ) {
	    				// The first entry is cast to ArrayList, so any other value type fails here
	    				// with a ClassCastException.
	    				newCacheObject.put(id, (ArrayList)value);
	    				Thread.dumpStack();
	    			} else {
	    				if ( isCommonData ){
	    					newCacheObject.put(id, (ArrayList)value);
	    				} else{
	    					newCacheObject.put(id + SEPARATOR + helpdeskId.toString(), (ArrayList)value);
	    				}
	    			}
	    			
	    			// A failure to register the map is only printed; the map is then dropped and
	    			// the next call tries to create it again.
	    			try {
	    				CacheManager.getCacheRepository().addToCache(cacheKey, newCacheObject, tableNames);
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		}  
      		} 
      	} else { 
  			// For an existing cache, only a Map holding ArrayList values is accepted; anything
  			// else ends in the exception below.
  			if(cachedObject instanceof Map && value instanceof ArrayList){
  				ArrayList userList = null;
    			if (helpdeskId == null) {
    				userList = (ArrayList) ((Map)cachedObject).get(id);
					Thread.dumpStack();
    			} else {
    				if ( isCommonData ){
    					userList = (ArrayList) ((Map)cachedObject).get(id);
    				} else {
    					userList = (ArrayList) ((Map)cachedObject).get(id + SEPARATOR + helpdeskId.toString());
    				}
    			}
  				if (userList != null ){
  					// New ids are appended without checking for ones already present, so adding an
  					// id twice stores it twice.
  					userList.addAll((ArrayList)value);
  				} else {
  					if (helpdeskId == null) {
  	    				((Map)cachedObject).put(id, (ArrayList)value);
  	  					Thread.dumpStack();
  					} else {
  						if ( isCommonData ){
  		    				((Map)cachedObject).put(id, (ArrayList)value);
  		    			} else {
  		    				((Map)cachedObject).put(id + SEPARATOR + helpdeskId.toString(), (ArrayList)value);
  		    			}
  					}
			    }
  			} else {
  				throw new Exception("Invalid key "+cacheKey+" or value passed");
  			}
      	}
		}
	}
	
	/**
	 * Same as getFromLRUCache, with the helpdesk taken from the current thread.
	 */
	public Object getFromUserCache(String cacheKey, Object id, Object valueObj, boolean isCommonData ) throws Exception {
    	return getFromLRUCache (cacheKey, id, valueObj, isCommonData, MDHThreadLocal.getHelpdesk());
    }
    
    /**
     * Returns the element of the stored list that equals valueObj, or null when there is none, and
     * counts a hit or a miss. The list key follows the same id or id plus SEPARATOR plus helpdesk
     * rule as addToLRUCache. For example, with [7, 42] stored at "PortalUsers_5", valueObj 42L
     * returns 42 and adds a hit, while 9L returns null and adds a miss. A null id returns null
     * without counting anything.
     */
    private Object getFromLRUCache (String cacheKey, Object id, Object valueObj, boolean isCommonData, Long helpdeskid) throws Exception {
        if ( id != null ){
            Object cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
            
            CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);
            if(stats == null) {
            	stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
            }
    			
            // A cache that has not been created counts as a miss.
            if ( cachedObject == null ) {
            	stats.miss.incrementAndGet();
            	return null;
            }	
            else if(cachedObject instanceof Map){
                ArrayList userList = null;
                if (helpdeskid == null) {
                    userList = (ArrayList) ((Map)cachedObject).get(id);
                    Thread.dumpStack();
                } else {
                	if ( isCommonData ){
                		userList = (ArrayList) ((Map)cachedObject).get(id);
	    			} else {
	    				userList = (ArrayList) ((Map)cachedObject).get(id + SEPARATOR + helpdeskid.toString());
	    			}
                }
                Object value = null;
                if ( userList != null ){
                	// A linear scan that skips null elements; elements and valueObj are cast to
                	// Long, so a list holding another type throws a ClassCastException.
                	for ( Object userid : userList ){
                		if ( userid != null ){
                			if ( ((Long)userid).equals((Long)valueObj) ){
                				value = userid;
                				break;
                			}
                		}
                    }
                }
                
                if ( value == null ) {
                	stats.miss.incrementAndGet();
                } else {	
                	stats.hit.incrementAndGet();
                }
                return value;
            } else {
                // Anything other than a Map under the key is rejected with an exception.
                throw new Exception("Invalid key "+cacheKey+" passed");
            }
        }
        return null;
    } 
    
    /**
     * Fills a credential with its roles. Any roles already present lose SDOrgAdmin and every role
     * it implies, so those stay only if the lookup below returns them again. Roles then come from
     * the integration key on the thread when it resolves to a definition, and from getRolesForUser
     * otherwise.
     */
    public void addRolesForUser(WritableCredential wcr)throws Exception{
    	if(wcr.getRoles() != null && wcr.getRoles().size() > 0 ){
    		wcr.removeRoles(getOrgAdminImpliedRoles());
    		wcr.removeRole("SDOrgAdmin");
    	}
    	String techKey = MDHThreadLocal.getIntegrationKey();
    	if(techKey != null){
    		DataObject dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey);
            // A key that does not resolve to a definition falls back to the user's own roles.
            if (dObject != null && dObject.containsTable("IntegrationKeyDefinition")) {
                Long integrationID = dObject.getFirstRow("IntegrationKeyDefinition").getLong("ID");
                wcr.addRoles(IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationID));
            }
            else{
        		wcr.addRoles(getRolesForUser(wcr.getUserId()));
            }
    	}
        else{
    		wcr.addRoles(getRolesForUser(wcr.getUserId()));
        }    }

    /**
     * Returns the role names a user has in the thread's helpdesk. An integration key that resolves
     * to a definition returns that key's roles as they are, with no caching and no filtering.
     * Otherwise the user id is mapped to an account id, the account's role list is read from the
     * USER_DYNAMIC_ROLE cache or built by getUserRolesArray, and a copy is cut down by the
     * helpdesk, edition and license rules below.
     */
    public List<String> getRolesForUser(Long userID) throws Exception{
    	String techKey = MDHThreadLocal.getIntegrationKey();
    	if(techKey != null){
    		DataObject dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey);
            if (dObject != null && dObject.containsTable("IntegrationKeyDefinition")) {
                Long integrationID = dObject.getFirstRow("IntegrationKeyDefinition").getLong("ID");
                return IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationID);
            }
    	}
    	Long accountId = null;
        if(userID != null) {
            	accountId = getAccountId(userID);
        }
        
        // When the cache does not exist yet, the first caller builds and caches this account's
        // roles under a lock, which creates the cache.
        Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
        if ( size == null ) {
	        synchronized (USER_DYNAMIC_ROLE) {
	        	size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
	            if ( size == null ) {
	            	CustomList<String> roles = getUserRolesArray(accountId);
	                // An empty role list is not cached, so accounts without roles are queried
	                // again on every call.
	                if ( roles.size() > 0 ){
	                	CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, roles, null);
	                }
	            }
	        }
        }
        
        CustomList<String> dynamicRoles = (CustomList<String>) CommonCacheUtil.getFromLRUCache(USER_DYNAMIC_ROLE, accountId);
        if (dynamicRoles == null) {
        	dynamicRoles = getUserRolesArray(accountId);
            if ( dynamicRoles.size() > 0 ){
            	CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, dynamicRoles, null);
            }
        }
        
        // The list is cloned because the erasures below would otherwise change the list held in
        // the cache for later calls.
        dynamicRoles = (CustomList<String>) dynamicRoles.clone();
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        // Roles are only narrowed when a helpdesk is set, no org-admin operation is running and
        // the setup is MDH.
        if ( helpdeskID != null && !MDHThreadLocal.isOrgAdminOperationEnabled() ){
	    	if ( MDHSettings.getInstance().isMDHSetup() ) {
	    		// A negative helpdesk id only prints the current stack trace; filtering goes on.
	    		if ( helpdeskID == null || helpdeskID < 0 ) {
	    			Thread.dumpStack();
	    		}
	    	 
	    		// Outside MSP / SCP editions, requester and technician deletion is not allowed at helpdesk level
	    		if ( !MDHLicense.isMSPOrSCP() ){
	    			// CreateRequester survives only when the helpdesk's allowed-roles list names
	    			// it, while both delete roles are always removed.
	    			ArrayList skipRoleList = getHelpdeskAllowedRolesList();
	    			if (!skipRoleList.contains(CREATEREQUESTER)) {
	    				dynamicRoles.erase(CREATEREQUESTER);
	    			}
	    			dynamicRoles.erase(DELETEREQUESTER);
	    			dynamicRoles.erase(DELETETECHNICIAN);  
	    		}
	    		// Creating and deleting departments is removed at helpdesk level in every edition.
	    		dynamicRoles.erase(CREATEDEPT);
	    		dynamicRoles.erase(DELETEDEPT);
    		}
        }
        // A retired or license-expired helpdesk loses all create, update and delete roles, and for
        // anyone but the portal owner the cached entry is also dropped.
        if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskID)) {
            dynamicRoles.eraseAll(MDHSettings.getInstance().getCUDRoles());
            if(!MDHSettings.getInstance().isPortalOwner(userID)){
                 removeUserRolesFromLRU(accountId, helpdeskID);
            }
        }
        return dynamicRoles; 
    }
    
    /**
     * Returns the role names the thread's helpdesk explicitly allows, cached under
     * "HELPDESK_ALLOWED_ROLES_" plus the helpdesk id with the HelpdeskAllowedRoles table. On a
     * miss it reads that table for the helpdesk and resolves each ROLE_ID through getRoleName, one
     * query per row. The list is cached even when empty, so a helpdesk without rows is not queried
     * again while the entry lasts.
     */
    private ArrayList getHelpdeskAllowedRolesList() throws Exception{
    	
		    ArrayList toReturn = null;
		    List tableNames = new ArrayList();
		    tableNames.add("HelpdeskAllowedRoles");
	
		    toReturn = (ArrayList) CacheManager.getCacheRepository().getFromCache("HELPDESK_ALLOWED_ROLES_" + MDHThreadLocal.getHelpdesk(), tableNames, true);

		    if (toReturn == null) {
		        toReturn = new ArrayList();
		        // QueryConstructor takes one join flag per table, so the array is sized from the
		        // table list.
		        boolean[] isLeftJoins = new boolean[tableNames.size()];
		        Arrays.fill(isLeftJoins, true);
		        SelectQuery sql = (SelectQuery) QueryConstructor.get(tableNames, isLeftJoins, (Criteria) null);
		        sql.setCriteria(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		        if (dObj != null && !dObj.isEmpty()) {
		            Iterator itr = dObj.getRows("HelpdeskAllowedRoles");
		            while (itr.hasNext()) {
		                Row row = (Row) itr.next();
		                toReturn.add(getRoleName(row.get("ROLE_ID").toString()));
		            }
		        }
		        CacheManager.getCacheRepository().addToCache("HELPDESK_ALLOWED_ROLES_" + MDHThreadLocal.getHelpdesk(), toReturn, tableNames);
		    }
		    return toReturn;
	}

    /**
     * Reads the AaaRole row with the given id and returns its NAME; the id is compared as the
     * String passed in.
     */
    public String getRoleName(String roleId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, 0));
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        Row row = dObj.getFirstRow("AaaRole");
        return row.get("NAME").toString();
    }
    
    /**
     * 
     * @param accountID accountid of user for which roles need to retrieved
     * @return roles of user
     * @throws Exception
     */
    private CustomList<String> getUserRolesArray(Long accountID) throws Exception{
        // Builds the role names of an account in the thread's helpdesk. It selects roles (alias
        // ar1) whose ids appear in SDAuthorizedRole for the account and helpdesk, joins
        // AaaImpliedRole (air) to the implied roles (ar2), and collects the names of both. Any
        // non-empty result also gets Common_Role, and ViewRequester for organization admins in MDH
        // setup.
        CustomList<String> roles = new CustomList<String>();
        // A null account id returns an empty list without querying.
        if(accountID != null) {
        	SelectQuery sdarsubQuery = new SelectQueryImpl(
					Table.getTable("SDAuthorizedRole"));
			sdarsubQuery.addSelectColumn(Column.getColumn(
					"SDAuthorizedRole", "ROLE_ID"));
			Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole",
					"ACCOUNT_ID"), accountID, 0);
			cri = cri.and(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
			sdarsubQuery.setCriteria(cri);
			// The subquery of the account's helpdesk role ids becomes a derived column, which the
			// criterion below uses as its comparison value for ar1's ROLE_ID.
			DerivedColumn sdarderivedColumn = new DerivedColumn("ROLE_ID",
					sdarsubQuery);

			// AaaRole appears twice under aliases: ar1 holds the roles granted directly, and ar2
			// holds the roles they imply.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole", "ar1"));
			sql.addJoin(new Join("AaaRole", "AaaImpliedRole",
					new String[] { "ROLE_ID" },
					new String[] { "ROLE_ID" }, "ar1", "air",
					1));
			sql.addJoin(new Join("AaaImpliedRole", "AaaRole",
					new String[] { "IMPLIEDROLE_ID" },
					new String[] { "ROLE_ID" }, "air", "ar2",
					1));
			sql.addSelectColumn(Column.getColumn("ar1", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar1", "NAME"));
			sql.addSelectColumn(Column.getColumn("ar2", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar2", "NAME"));
			sql.addSelectColumn(Column.getColumn("air", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("air", "IMPLIEDROLE_ID"));
			Criteria criteria;

			criteria = new Criteria(Column.getColumn("ar1", "ROLE_ID"),
					(Object) sdarderivedColumn, 8);

			// Outside MDH setup, or during an org-admin operation, roles granted to the account in
			// AaaAuthorizedRole also count and are ORed with the helpdesk-scoped ones.
			if (!MDHSettings.getInstance().isMDHSetup() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
				SelectQuery aarsubQuery = new SelectQueryImpl(
						Table.getTable("AaaAuthorizedRole"));
				aarsubQuery.addSelectColumn(Column.getColumn(
						"AaaAuthorizedRole", "ROLE_ID"));
				aarsubQuery.setCriteria(new Criteria(Column.getColumn(
						"AaaAuthorizedRole", "ACCOUNT_ID"), accountID,
						0));
				DerivedColumn aarderivedColumn = new DerivedColumn("ROLE_ID",
						aarsubQuery);

				criteria = criteria.or(new Criteria(Column.getColumn("ar1",
						"ROLE_ID"), (Object) aarderivedColumn,
						8));
			}
			sql.setCriteria(criteria);

            DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
            // Result rows are grouped under the alias names, so granted roles are read from ar1
            // and implied roles from ar2.
            if (rolesDO.containsTable("ar1")) {
                Row rowObj = null;
                Iterator it1 = rolesDO.getRows("ar1");
                while (it1.hasNext()) {
                    rowObj = (Row) it1.next();
                    roles.insert((String) rowObj.get("NAME"));
                }
                if(rolesDO.containsTable("ar2")){
                    // Each air row links a granted role to one implied role, and that role's name
                    // is looked up among the ar2 rows by IMPLIEDROLE_ID; for example, an air row
                    // (X, Y) adds the name of role Y.
                    Iterator it2 = rolesDO.getRows("air");
                    while (it2.hasNext()) {
                        rowObj = (Row) it2.next();
                        cri = new Criteria(Column.getColumn("ar2", "ROLE_ID"), (Long) rowObj.get("IMPLIEDROLE_ID"), 0);
                        roles.insert((String) rolesDO.getValue("ar2", "NAME", cri));
                    }
                }
            }
            // Defaults are added only when some role was found, so an account with no roles still
            // gets an empty list.
            if(roles.size() > 0) {
            	if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin() && !roles.contains(VIEWREQUESTER)) {// Orgadmin will have ViewRequester by default
                    roles.insert(VIEWREQUESTER); 
            	}
                //All technicians will have Common_Role by default
            	roles.insert("Common_Role");
            }
        }
        
        // Fewer than three roles is unexpected for a user with roles; dump the stack to trace it
        if(roles.size() > 0 && roles.size() < 3){
        	Thread.dumpStack();
        }
        return roles;
    }
    
    /**
     * Drops the account's cached roles for every portal the user can reach, one
     * removeUserRolesFromLRU call per helpdesk id.
     */
    public void removeUserRolesFromLRUForOrgAdmin(Long userId, Long accountId) throws Exception {
    	
		Map<Long, String> accessiblePortals = MDHSettings.getInstance().getAccessiblePortals(userId);
		if ( accessiblePortals.size() > 0 ) {
			for ( Long helpdeskId : accessiblePortals.keySet() ){
				removeUserRolesFromLRU(accountId, helpdeskId); 
			}
		}
    }
    
    /**
     * Removes an account's entry from the USER_DYNAMIC_ROLE map, keyed as accountId + "_" +
     * helpdeskId, or accountId alone when helpdeskId is null. Exceptions are printed and not
     * passed on.
     */
    public void removeUserRolesFromLRU( Long accountId, Long helpdeskId){
    	try{
            Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
            // A null size means the cache was never created, so there is nothing to remove.
            if ( accountId != null && size != null) {
            	Object cachedObject = CacheManager.getCacheRepository().getFromCache(USER_DYNAMIC_ROLE);
            	if(cachedObject != null){
            		if ( cachedObject instanceof Map ){
            			if ( helpdeskId != null ) {
            				((Map)cachedObject).remove(accountId+"_"+helpdeskId);
            			} else {
            				((Map)cachedObject).remove(accountId);
            			}
            		}
            	}
            }
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * For each SDAuthorizedRole row in the given DataObject, drops the cached roles of that row's
     * account and helpdesk, so the next getRolesForUser call reloads them.
     */
    public void updateUserDynamicRoles(DataObject dObj) throws Exception {
    	 Iterator iter = dObj.getRows("SDAuthorizedRole");
    	 while(iter.hasNext()){
    		 Row row = (Row)iter.next();
    		 String account_id = row.get("ACCOUNT_ID").toString();
    		 removeUserRolesFromLRU(Long.parseLong(account_id),Long.parseLong(row.get("HELPDESKID").toString()));
    	 }
    }
    
    private Credential getLoggedInUserCredentials() throws Exception{
        return AuthUtil.getUserCredential();
    }
    
    /**
     * Returns the logged-in user's id, or null when there is no credential or reading it throws;
     * the exception is logged and treated as a view without login.
     */
    public Long getUserId(){
        Long userID = null;
        try{
            Credential cred = getLoggedInUserCredentials();
            if(cred != null) {
                long userId = cred.getUserId();
                userID = new Long(userId);
            }
        }
        catch(Exception e){
            out.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view.");
        }
        return userID;
    }

    /**
     * Never returns null: with no credential, or an empty one, the result is 0.
     */
    public Long getAccountId() throws Exception{
        Credential cred = getLoggedInUserCredentials();
        long acctID = 0;
        if(cred != null && !cred.isEmpty()){
            acctID = cred.getAccountId();
        }
        return new Long(acctID);
    }
    
    /**
     * 
     * @param userID UserId for which account ID is needed
     * @return Account ID of specified user
     */
    public Long getAccountId(Long userID) throws Exception{
    	// Maps a user id to an account id through the static userAccountIds map. The first call
    	// creates the map and loads every login's account in one query. A user not yet in the map
    	// triggers a query for that user alone. The stored value -1 and any exception both give
    	// null.
    	try{
        	if(userID == null ){
        		return null;
        	}
        	if ( userAccountIds == null ){
        		userAccountIds = new ConcurrentHashMap<Long, Long>();
				loadUserAccountDetails(null);
    		}
    		if ( userAccountIds.containsKey(userID) ){
    			// A stored -1 marks a user already known to have no account, so repeated lookups
    			// return null without querying.
    			return userAccountIds.get(userID) == -1 ? null : userAccountIds.get(userID);
			} else {
				loadUserAccountDetails(userID);
				if ( !userAccountIds.containsKey(userID) ) {
					return null;
				} else {
					return userAccountIds.get(userID) == -1 ? null : userAccountIds.get(userID);
				}
			}
    	} catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Queries AaaLogin joined to AaaAccount, for one user or for all when userID is null. It maps
     * user to login and login to account, and adds only users not yet in userAccountIds, so
     * existing entries are never overwritten; removeAccountIdCache is what forces a reload. When
     * no account rows come back, userID is recorded with -1.
     */
    private void loadUserAccountDetails( Long userID ) throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"},
                new String[]{"LOGIN_ID"}, 1));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        if ( userID != null ) {
        	sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
        }
        Row rowObj = null;
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if ( dObj.containsTable("AaaAccount")) {
        	Map<Long, Long> accountIdsMap = new HashMap<Long, Long>();
    		Iterator it = dObj.getRows("AaaAccount");
            while(it.hasNext()) {
            	rowObj = (Row) it.next();
            	// The two maps are combined through the login id; for example, login 10 with user
            	// 3 and account 20 yields userAccountIds 3 → 20. If a user has several logins, the
            	// last AaaLogin row read wins.
            	accountIdsMap.put((Long)rowObj.get("LOGIN_ID"), (Long)rowObj.get("ACCOUNT_ID"));
            }
            Map<Long, Long> userIdIdsMap = new HashMap<Long, Long>();
            Iterator iter = dObj.getRows("AaaLogin");
	        while(iter.hasNext()) {
	        	rowObj = (Row) iter.next();
	        	userIdIdsMap.put((Long)rowObj.get("USER_ID"), (Long)rowObj.get("LOGIN_ID"));
	        }
	        for ( Long userId : userIdIdsMap.keySet() ) {
	        	if ( !userAccountIds.containsKey(userId) ) {
    				userAccountIds.put(userId, accountIdsMap.get(userIdIdsMap.get(userId)));
    			}
	        }
        } else {
        	userAccountIds.put(userID, -1L);
        }
    }
    
    /**
     * Checks the logged-in credential's roles; without a credential the answer is false.
     */
    public boolean isUserContainsRole(String role) throws Exception{
        Credential cred = getLoggedInUserCredentials();
        if(cred != null){
            return cred.getRoles().contains(role);
        }
        return false;
    }
    
    public String getUserType()throws Exception{
        return getUserType(getUserId());
    }
    
    /**
     * Portal technicians of the thread's helpdesk are Technician; anyone else, a null id included,
     * is Requester.
     */
    public String getUserType(Long userID)throws Exception{
        return (isPortalTechnician(userID))? TECHNICIAN: REQUESTER;
    }
    
    /**
     * Returns the lowest USER_ID among AaaUser rows whose FIRST_NAME is "System", cached under
     * SYSTEM_USERID with the AaaUser table. The ascending sort makes the first row the lowest id.
     * When no row matches, nothing is cached and null is returned, so the query runs again next
     * time. Caching is skipped if there is no repository.
     */
    public Long getSystemUser() throws Exception {
    	
        SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("AaaUser");
        Long userID = null;
        if(cacheRepository!=null){
            userID = (Long) cacheRepository.getFromCache(SYSTEM_USERID, tableNames, true);
        }
        if (userID == null) {
            SelectQuery userQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            userQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
            userQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0));
            SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true);
            userQuery.addSortColumn(sc);
            DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(userQuery);
            if (dObject.containsTable("AaaUser")) {
                userID= (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
                if(cacheRepository!=null){
                    cacheRepository.addToCache(SYSTEM_USERID, userID, tableNames);
                }
            }
        }
        out.log(Level.FINER, "getSystemUser() userid :: " + userID);
        return userID;
    }
    
    /**
     * Returns the id of the AaaUser whose FIRST_NAME is "$DEPT_HEAD$", cached under
     * DEPARTMENT_USERID. Without a sort, the first row returned is used when several match. Only a
     * non-null id is cached.
     */
    public Long getDepartmentUserID() throws Exception {
    	
        SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("AaaUser");
        Long departmentUserID = null; 
        if(cacheRepository!=null){
            departmentUserID = (Long) cacheRepository.getFromCache(DEPARTMENT_USERID, tableNames, true);
        }

        if(departmentUserID == null){
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", 0);
            DataObject dObject= PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
            if(dObject.containsTable("AaaUser")){
                Row rowObj = dObject.getFirstRow("AaaUser");
                if(rowObj!= null){
                    departmentUserID = (Long) rowObj.get("USER_ID");
                }
                if(cacheRepository!=null && departmentUserID != null){
                    cacheRepository.addToCache(DEPARTMENT_USERID, departmentUserID, tableNames);
                }
            }
        }
        out.log(Level.FINER, "getDepartmentUser() departmentUserId :: " + departmentUserID);
        return departmentUserID;        
    }
    
    /**
     * Returns the AaaUser id matching both the FIRST_NAME criterion and the fixed CREATEDTIME
     * value, cached under ZIABOT_USERID with the AaaUser table. Only a found id is cached, so a
     * missing user is queried again on every call.
     */
    public Long getZiaBotUser() throws Exception {
    	
        SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("AaaUser");
        Long userID = null;

        userID = (Long) cacheRepository.getFromCache(ZIABOT_USERID, tableNames, true);

        if(userID == null){
			Criteria userCrit = new Criteria(
					Column.getColumn("AaaUser", "FIRST_NAME"), "Zia",
					2);
			userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUser",
					"CREATEDTIME"),
					"1096278446000", 0));
            DataObject dObject= PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
            if(dObject.containsTable("AaaUser")){
                userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
                cacheRepository.addToCache(ZIABOT_USERID, userID, tableNames);
            }
        }
        out.log(Level.FINER, "getZiaBotUser() userid :: " + userID);
        return userID;        
    }
    
    /**
     * Queues an SSO id as inactive; the same id can be queued more than once.
     */
    public synchronized void invalidateSession( String ssoId ) throws Exception{
    	inactiveSessionIDs.add(ssoId);
    }
    
    /**
     * Removes one occurrence of the SSO id, the first equal entry in the list.
     */
    public synchronized void removeSession( String ssoId ) throws Exception{
    	inactiveSessionIDs.remove(ssoId);
    }
    
    /**
     * Returns the shared list itself, so later invalidations and removals show through it.
     */
    public List<String> getAllInactiveSessionIDs() throws Exception {
    	return inactiveSessionIDs;
    }
    
    /**
     * Resolves the user's account and ends all of its sessions; with no account it logs a warning
     * and returns.
     */
    public void removeAllActiveSessions( Long userId ) throws Exception{
    	Long  accountId = getAccountId(userId);
		if ( accountId == null) {
			out.log(Level.WARNING, "accountId is null for userId " + userId);
			return;
		} else {
			removeAllActiveSessionsForAccount(accountId);
		}
    }
    
    /**
     * Queues every active SSO id of the account as inactive, then has MobileAuthKeyUtil remove the
     * account's mobile sessions.
     */
    public void removeAllActiveSessionsForAccount( Long accountId ) throws Exception{
    	List<String> activeSSOCookies = getSSOCookies(accountId);
    	if ( activeSSOCookies != null && activeSSOCookies.size() >0 ) {
    		for ( String ssoId : activeSSOCookies ) {
    			invalidateSession(ssoId);
    		}
    	}
    	MobileAuthKeyUtil.removeActiveSessions(accountId);
    }
    
    /**
     * Returns the SSO ids of the account's ACTIVE sessions that have HTTP session rows, or null
     * when there are none, which the caller checks for.
     */
    private List<String> getSSOCookies(Long accountId) throws Exception {
    	SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        String[] sessionId = new String[]{"SESSION_ID"};
    	Join join = new Join("AaaAccSession", "AaaAccHttpSession", sessionId, sessionId, 1);
    	query.addJoin(join);
    	Criteria criteria = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountId, 0);
        criteria = criteria.and(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0);
    	query.setCriteria(criteria);
    	query.addSelectColumn(Column.getColumn("AaaAccHttpSession", "*"));
	    DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(query);
        List<String> ssoIds = null;
	    if(dObject.containsTable("AaaAccHttpSession")){
            ssoIds = new ArrayList<String>(dObject.size("AaaAccHttpSession"));
	    	Iterator it = dObject.getRows("AaaAccHttpSession");
	    	while(it.hasNext()){
                ssoIds.add((String) ((Row)it.next()).get("SSO_ID"));
	    	}
	    }
	    return ssoIds;
    }
    
    /**
     * Forgets the user's account mapping so the next getAccountId call queries it again; it does
     * nothing before the map exists.
     */
    public void removeAccountIdCache(Long userId) {
    	if ( userAccountIds != null ) {
    		userAccountIds.remove(userId);
    	}
    }
    
    /**
     * Loads, once and under the instance lock, the names of the roles whose ids appear as
     * IMPLIEDROLE_ID for the role named SDOrgAdmin. The list is assigned before the query runs, so
     * after a DataAccessException it stays as far as it got and is returned as it is on later
     * calls.
     */
    protected synchronized List<String> getOrgAdminImpliedRoles()   {
        if (this.orgAdminImpliedRoles == null) {
            this.orgAdminImpliedRoles = new ArrayList<String>();
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
            subQuery.addSelectColumn(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"));
            subQuery.addJoin(new Join("AaaImpliedRole", "AaaRole",
                    new String[] { "ROLE_ID" },
                    new String[] { "ROLE_ID" }, 2));
            subQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", 0));
            DerivedColumn col = new DerivedColumn("IMPLIEDROLE_ID", subQuery);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
            sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), col, 8));
            try {
                DataObject dobj = PersistenceUtil.getPurePersistenceLite().get(sql);
                if (dobj.containsTable("AaaRole")) {
                    Iterator it = dobj.getRows("AaaRole");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        this.orgAdminImpliedRoles.add((String) row.get("NAME"));
                    }
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        return this.orgAdminImpliedRoles;
    }
    /**
     * True as soon as one allowed role is also implied by SDOrgAdmin; an empty list gives false.
     */
    public boolean containsOrgAdminImpliedRole(List<String> allowedRoles){
        List<String> roles = getOrgAdminImpliedRoles();
        for(String role:allowedRoles){
            if(roles.contains(role))
                return true;
        }
        return false;
    }
	/**
	 * Removes the whole role cache, but only if it has been created; the next getRolesForUser call
	 * builds it again.
	 */
	public void dropUserRolesLRUCache() throws Exception{
		Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
        if (size != null) {
            CacheManager.getCacheRepository().removeCachedData(USER_DYNAMIC_ROLE);
        }
	}
     
	/**
	 * Returns a JSON object with the logged-in user's last successful and last failed login times
	 * as strings, "-" when unknown. Each time is read from the login-details cache first. On a
	 * miss, the previous session's OPENTIME or the newest bad-login UPDATEDTIME is queried and
	 * cached, and 0 is cached when none exists so the query is not repeated. With no logged-in
	 * user, or after an exception, the remaining values stay "-".
	 */
	public JSONObject getLastLoggedTimeInForUser() {
		
		Long userID = getUserId();
		JSONObject lastLoggedInDetails = new JSONObject();
		String successTimeFormat = "-";
		String failedTimeFormat = "-";
		if (userID != null) {
			try {
				Long successTime = getLastSuccessfulLoggedInTime(userID);
				if (successTime == null) {
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));

					sql.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
			
					sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), getAccountId(), 0));
			
					sql.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
			
					sql.setRange(new Range(0, 2));
			
					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					// Sessions come newest first and at most two are read; the newest is the
					// current one, so the second row is the previous login.
					if (dObject.containsTable("AaaAccSession") && dObject.size("AaaAccSession") > 1) {// if count > 1 entry hold previous session
						Iterator sessions = dObject.getRows("AaaAccSession");
						sessions.next();
						successTime = ((Row) sessions.next()).getLong("OPENTIME");

						addLastLoginDetailsIntoCache(userID, successTime, Boolean.TRUE);
					} else {
						// successTime stays null here, so this call shows "-", while later calls
						// read the cached 0 instead of querying.
						addLastLoginDetailsIntoCache(userID, 0L, Boolean.TRUE);
					}
				}
				successTimeFormat = ServiceDeskUtil.getTimeAsString(successTime, "-");

				Long failedTime = getLastFailedLoggedInTime(userID);
				if (failedTime == null) {
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccBadLoginStatus"));

					sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
					sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));

					sql.setCriteria(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"),
							getAccountId(), 0));

					sql.addSortColumn(new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"),
							false));

					// Only the newest bad-login row is needed, so the range is limited to one.
					sql.setRange(new Range(0, 1));

					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if (dObject.containsTable("AaaAccBadLoginStatus")) {
						failedTime = dObject.getFirstRow("AaaAccBadLoginStatus").getLong("UPDATEDTIME");

						addLastLoginDetailsIntoCache(userID, failedTime, Boolean.FALSE);
					} else {
						addLastLoginDetailsIntoCache(userID, 0L, Boolean.FALSE);
					}
				}
				failedTimeFormat = ServiceDeskUtil.getTimeAsString(failedTime, "-");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		lastLoggedInDetails.put(SUCCESS, successTimeFormat);
		lastLoggedInDetails.put(FAILED, failedTimeFormat);

		return lastLoggedInDetails;
	}
	
	/**
	 * Returns one DataObject covering SDRoles, AaaRole and AaaRoleToCategory, built by
	 * QueryConstructor with all joins left and no criteria, cached under ROLES_DO with those three
	 * tables.
	 */
	public DataObject getRoleDOFromCache() throws Exception{

		List<String> tableNames = new ArrayList();
		tableNames.add("SDRoles");
		tableNames.add("AaaRole");
		tableNames.add("AaaRoleToCategory");

		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache(ROLES_DO, tableNames, true);

		if (dObj == null) {

			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill(isLeftJoins, true);

			SelectQuery sql = (SelectQuery) QueryConstructor.get(tableNames, isLeftJoins,
					(Criteria) null);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache(ROLES_DO, dObj, tableNames);
		}
		return dObj;
	}

	/**
	 * Returns the cached "S" time for the user, or null when the cache, the user's entry or that
	 * value is missing.
	 */
	private Long getLastSuccessfulLoggedInTime(Long userID) throws Exception{
		
		Map<?, ?> cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap(NOTIFY_LAST_LOGIN_DETAILS_CACHE);
		if (cachedObject != null && cachedObject.containsKey(userID)) {
			Map<?, ?> lastLoggedInObj = (Map<?, ?>) cachedObject.get(userID);

			if (lastLoggedInObj.containsKey(SUCCESS_SHORTNAME)) {
				return (Long) lastLoggedInObj.get(SUCCESS_SHORTNAME);
			}
		}
		return null;
	}

	/**
	 * Returns the cached "F" time for the user, or null when the cache, the user's entry or that
	 * value is missing.
	 */
	private Long getLastFailedLoggedInTime(Long userID) throws Exception{
		
		Map<?, ?> cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap(NOTIFY_LAST_LOGIN_DETAILS_CACHE);
		if (cachedObject != null && cachedObject.containsKey(userID)) {
			Map<?, ?> lastLoggedInObj = (Map<?, ?>) cachedObject.get(userID);

			if (lastLoggedInObj.containsKey(FAILED_SHORTNAME)) {
				return (Long) lastLoggedInObj.get(FAILED_SHORTNAME);
			}
		}
		return null;
	}

	/**
	 * Replaces the user's cache entry with a new map holding the given time under "S" or "F" and
	 * copying the other time from the current entry. For example, an entry {S:100} plus a failed
	 * time of 200 becomes {F:200, S:100}. The lock on the instance keeps concurrent success and
	 * failure updates from losing each other's value.
	 */
	public void addLastLoginDetailsIntoCache(Long userID, Long time, boolean isSuccessTime) throws Exception {
		
		synchronized (MDHUsers.this) {
			Map<Object, Object> lastLoggedInObj = new HashMap<Object, Object>();

			if (isSuccessTime) {
				lastLoggedInObj.put(SUCCESS_SHORTNAME, time);

				Long failedTime = getLastFailedLoggedInTime(userID);
				if (failedTime != null) {
					lastLoggedInObj.put(FAILED_SHORTNAME, failedTime);
				}
			} else {
				lastLoggedInObj.put(FAILED_SHORTNAME, time);

				Long successTime = getLastSuccessfulLoggedInTime(userID);
				if (successTime != null) {
					lastLoggedInObj.put(SUCCESS_SHORTNAME, successTime);
				}
			}
			CacheUtil.addToLRUCommonCache(NOTIFY_LAST_LOGIN_DETAILS_CACHE, userID, lastLoggedInObj, null);
		}
	}
	
	/**
	 * Collects the non-empty email addresses of all organization admins from the user cache,
	 * sorted, and returns an iterator over them. A user's email is read only when a contact-info
	 * link exists. On an exception it logs the error and returns whatever was collected so far.
	 */
	public Iterator getSDOrgAdminUsersEmail() throws Exception {
		
		ArrayList emailIdList = new ArrayList();
		try {
			ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
			
			Iterator itr = orgAdminUsers.iterator();
			while (itr.hasNext()) {
				Long uID = (Long) itr.next();
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
				if (userDO.containsTable("AaaUserContactInfo")) {
					Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
					if (contID != null) {
						String emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
						if ((emailId != null) && (!(emailId.equals("")))) {
							emailIdList.add(emailId);
						}
					}
				}
			}
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Exception in getting emailid", ex);
		}
		if (!emailIdList.isEmpty()) {
			Collections.sort(emailIdList);
		}
		return emailIdList.iterator();
	}
	
	/**
	 * Always returns three entries, in the order system, department and bot user id; an entry is
	 * null when that user is not found.
	 */
	public List<Long> getSystemGeneratedUserIds() throws Exception {
		
		List<Long> systemUserIdList = new ArrayList<Long>();
		systemUserIdList.add(MDHUsers.getInstance().getSystemUser());
		systemUserIdList.add(MDHUsers.getInstance().getDepartmentUserID());
		systemUserIdList.add(MDHUsers.getInstance().getZiaBotUser());
		return systemUserIdList;
	}
}
