/*
 * Builds SelectQuery objects for the admin list screens and can run one through the custom view
 * manager to get a CVTableModel. Callers get the shared instance from getInstance, which also
 * fills the static rUtil that the private getCVModel reads. getCVModel(String) maps a task key to
 * one of the builders, and the vendor-and-component overload goes to getCompVendorSelectQuery.
 * Most builders start from a base table, then add joins, a page range, a sort column, aliased
 * select columns and a criteria. Several read the license type, build flavour or enabled modules
 * from ServiceDeskUtil at call time, so one call can give different columns and filters on
 * different installations. The user builders can extend a query the caller passes in, and
 * getAllUserSelectQuery and getInactiveUsersSelectQuery add columns and criteria on top of
 * getAllUserSQ.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminSelectQueryUtil {

	/**
	 * Shared by every instance. init sets it and the private getCVModel reads it, so it stays null
	 * until getInstance or init has run.
	 */
	public static ResourcesUtil rUtil;
	private Logger logger = Logger.getLogger(AdminSelectQueryUtil.class.getName());
	/**
	 * Lazily created singleton. It may be an instance of a registered class rather than of this
	 * class itself.
	 */
	private static AdminSelectQueryUtil util;

	/**
	 * Static, so calling it through the instance in getInstance still sets the class-wide rUtil.
	 * Calling it again just fetches the ResourcesUtil instance again.
	 */
	public static void init() throws Exception {
		rUtil = ResourcesUtil.getInstance();
	}

	/**
	 * Synchronized, so two threads making the first call cannot both create and initialise an
	 * instance. The first call asks ServiceDeskUtil for the class registered under
	 * ADMIN_SELECTQUERY_UTIL and falls back to a plain AdminSelectQueryUtil when that gives null.
	 * It then runs init. Later calls return the same object without touching rUtil.
	 */
	public static synchronized AdminSelectQueryUtil getInstance() throws Exception {
		if (util == null) {
			util = (AdminSelectQueryUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("ADMIN_SELECTQUERY_UTIL", null);
			if (util == null) {
				util = new AdminSelectQueryUtil();
			}
			util.init();
		}
		return util;
	}

	/**
	 * Entry point for the list screens named by a task key. The query comes from getSelectQuery
	 * and the model from the private overload. An unknown key makes getSelectQuery return null,
	 * and that null goes into the view request unchanged.
	 */
	public CVTableModel getCVModel(String task) throws Exception {
		logger.log(Level.FINEST, "ViewTASK : {0}", task);
		SelectQuery sqImpl = getSelectQuery(task);
		CVTableModel model = getCVModel(sqImpl);
		logger.log(Level.FINEST, "ViewMODEL : {0}", model);
		return model;
	}

	/**
	 * Either ID may be null. getCompVendorSelectQuery decides how the filter narrows from which
	 * IDs are present.
	 */
	public CVTableModel getCVModel(Long vendorID, Long componentID) throws Exception {
		SelectQuery sqImpl = getCompVendorSelectQuery(vendorID, componentID);
		return getCVModel(sqImpl);
	}

	/**
	 * Runs the query through the CustomViewManager held by rUtil and casts the returned model.
	 * init must have run first, and the view layer must return a CVTableModel or the cast throws
	 * ClassCastException.
	 */
	private CVTableModel getCVModel(SelectQuery sqImpl) throws Exception {
		CustomViewManager cvMgr = rUtil.getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
		logger.log(Level.FINEST, "ViewData : {0}", viewData);
		CVTableModel model = (CVTableModel) viewData.getModel();
		logger.log(Level.FINEST, "View Datamodel : {0}", model);
		return model;
	}

	/**
	 * Maps a task key to a builder by exact, case-sensitive string match. A key outside the ten
	 * listed leaves sq null, and a null task throws NullPointerException at the first equals call.
	 * For technician and requester the builders get null, so each creates its own base query on
	 * AaaUser.
	 */
	private SelectQuery getSelectQuery(String task) throws Exception {
		logger.log(Level.FINE, "Select query needed for the task : " + task);
		SelectQuery sq = null;
		if (task.equals("productType")) {
			sq = getComponentTypeSelectQuery();
		} else if (task.equals("product")) {
			sq = getComponentSelectQuery();
		} else if (task.equals("vendor")) {
			sq = getVendorSelectQuery();
		} else if (task.equals("region")) {
			sq = getRegionSelectQuery();
		} else if (task.equals("department")) {
			sq = getDepartmentSelectQuery();
		} else if (task.equals("site")) {
			sq = getSiteSelectQuery();
		} else if (task.equals("technician")) {
			sq = getTechSelectQuery(null);
		} else if (task.equals("requester")) {
			sq = getUserSelectQuery(null, null);
		} else if (task.equals("role")) {
			sq = getRoleSelectQuery();
		} else if (task.equals("dynamicGroup")) {
			sq = getDynamicGroupSelectQuery();
		}
		logger.log(Level.FINE, "SelectQuery : {0}", sq);
		return sq;
	}

	/**
	 * Builds the paged list of license types, optionally narrowed to one manufacturer.
	 * Manufacturer rows are read from the cache entry SWMFGLIST, which is tied to the
	 * SoftwareManufacturer table. On a miss the whole table is loaded with no criteria and stored,
	 * so later calls only look the row up in memory.
	 */
	public SelectQuery getSoftwareLicenseTypes(Long manufacturerId) throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("SoftwareManufacturer");
		DataObject swMfgList = (DataObject) CacheManager.getCacheRepository().getFromCache("SWMFGLIST", tableName, true);
		if (swMfgList == null) {
			swMfgList = DataAccessUtil.getInstance().get("SoftwareManufacturer", (Criteria) null);
			CacheManager.getCacheRepository().addToCache("SWMFGLIST", swMfgList, tableName);
		}
		// Looks up the manufacturer's row to read SUPPORTDEFLICENSETYPES. When there is no row,
		// fetchDefaultLicenseTypes stays false.
		Row mfgrow = swMfgList.getRow("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), manufacturerId, 0));
		boolean fetchDefaultLicenseTypes = false;
		if (mfgrow != null) {
			// The column value is cast to Boolean and unboxed into the primitive flag.
			fetchDefaultLicenseTypes = (Boolean) mfgrow.get("SUPPORTDEFLICENSETYPES");
		}
		// The joins from SoftwareLicenseTypes bring in the manufacturer name, the tracking mode,
		// the installation type name and the creating user's first name. The last comes from
		// matching CREATEDBY to AaaUser.USER_ID.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
		String mfgId[] = { "SWMANUFACTURERID" };
		Join join1 = new Join("SoftwareLicenseTypes", "SoftwareManufacturer", mfgId, mfgId, 1);
		sql.addJoin(join1);
		String trackbyId[] = { "TRACKBYID" };
		Join join2 = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackbyId, trackbyId, 1);
		sql.addJoin(join2);
		String installationTypeId[] = { "INSTALLATIONTYPEID" };
		Join join3 = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
		sql.addJoin(join3);
		String createdById[] = { "CREATEDBY" };
		String userId[] = { "USER_ID" };
		Join join4 = new Join("SoftwareLicenseTypes", "AaaUser", createdById, userId, 1);
		sql.addJoin(join4);

		// A null or non-positive manufacturerId sets no criteria, so every license type is listed.
		// Example: for manufacturerId 7 with SUPPORTDEFLICENSETYPES true, the condition on
		// SWMANUFACTURERID with 7 is ORed with the same comparison against null. With the flag
		// false, only the condition on 7 is used.
		if (manufacturerId != null && manufacturerId > 0) {
			Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), manufacturerId, 0);
			if (fetchDefaultLicenseTypes) {
				cri = cri.or(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), null, 0);
			}
			sql.setCriteria(cri);
		}

		// LICENSETYPEID is selected twice under two aliases, so the view gets two separate columns
		// that carry the same ID.
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID", "swLicenseTypeCheckBox"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID", "editswlicensetype"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "TRACKBYID"));
		sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"));
		sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "INSTALLATIONTYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "DISPLAYNAME", "InstallationType"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "ISPERPETUAL"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "ISFREELICENSE"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "ISNODELOCKED"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

		// Fixed first page of 25 rows. A caller that needs another page must change the range on
		// the returned query.
		Range range = new Range(1, 25);
		sql.setRange(range);
		return sql;
	}

	/**
	 * Lists product types with their resource type and category, 25 per page, sorted by
	 * COMPONENTTYPENAME. ComponentType joins ResourceCategory and ResourceType on the ID columns
	 * they share.
	 */
	public SelectQuery getComponentTypeSelectQuery() throws Exception {

		String tableName = "ComponentType";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		String[] resourceCategoryId = { "RESOURCECATEGORYID" };
		String[] resourceTypeId = { "RESOURCETYPEID" };
		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join join1 = new Join(tableName, "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
		Join join2 = new Join(tableName, "ResourceType", resourceTypeId, resourceTypeId, 1);
		sqImpl.addJoin(join1);
		sqImpl.addJoin(join2);

		// The first criteria keeps rows whose ISVISIBLE is true.
		sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, 0));

		// For a logged-in user without the SDAdmin role, the criteria is set again, this time to
		// COMPONENTTYPEID against -1 alone. The ISVISIBLE condition is not part of that second
		// criteria. When getUserId returns null, the ISVISIBLE criteria stays.
		if (ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			Criteria crit = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), new Long(-1L), 0);
			sqImpl.setCriteria(crit);
		}
		Range range = new Range(1, 25);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true);
		sqImpl.addSortColumn(sc);

		// The ID is selected under both deleteProductType and editProductType, so each alias gets
		// its own column.
		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTTYPEID", "deleteProductType"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTTYPEID", "editProductType"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTTYPENAME"));
		// The resource type and category columns are added only outside SCP licensing. The joins
		// to their tables are made in both cases.
		if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
			sqImpl.addSelectColumn(Column.getColumn("ResourceType", "TYPE"));
			sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "CATEGORY"));
		}
		sqImpl.addSelectColumn(Column.getColumn(tableName, "DESCRIPTION"));

		return sqImpl;
	}

	/**
	 * Same shape as getComponentTypeSelectQuery, but the first criteria is ISVISIBLE false. It has
	 * a single ProductTypeCheckBox ID column in place of the delete and edit columns.
	 */
	public SelectQuery getHiddenComponentTypeSelectQuery() throws Exception {

		String tableName = "ComponentType";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		String[] resourceCategoryId = { "RESOURCECATEGORYID" };
		String[] resourceTypeId = { "RESOURCETYPEID" };
		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join join1 = new Join(tableName, "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
		Join join2 = new Join(tableName, "ResourceType", resourceTypeId, resourceTypeId, 1);
		sqImpl.addJoin(join1);
		sqImpl.addJoin(join2);

		sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), false, 0));

		// Same override for non-admin users as in getComponentTypeSelectQuery: the replacing
		// criteria holds only the COMPONENTTYPEID condition, not ISVISIBLE false.
		if (ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			Criteria crit = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), new Long(-1L), 0);
			sqImpl.setCriteria(crit);
		}
		Range range = new Range(1, 25);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true);
		sqImpl.addSortColumn(sc);

		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTTYPEID", "ProductTypeCheckBox"));

		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTTYPENAME"));
		if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
			sqImpl.addSelectColumn(Column.getColumn("ResourceType", "TYPE"));
			sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "CATEGORY"));
		}
		sqImpl.addSelectColumn(Column.getColumn(tableName, "DESCRIPTION"));

		return sqImpl;
	}

	/**
	 * Lists product definitions with their product type and ComponentDefinitionComputer link,
	 * sorted by COMPONENTNAME, 25 per page, with no criteria. Under SCP licensing it also shows
	 * the part number, vendor price and warranty. When product additional fields are also enabled,
	 * it shows every column of the dynamic product fields table.
	 */
	public SelectQuery getComponentSelectQuery() throws Exception {
		String tableName = "ComponentDefinition";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		Range range = new Range(1, 25);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true);
		sqImpl.addSortColumn(sc);

		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTID", "ProductCheckBox"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTID", "editProduct"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "MANUFACTURERNAME"));
		if (ServiceDeskUtil.getInstance().isSCPLicense()) {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "PARTNO"));
		}
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"));

		String baseTableColumns[] = { "COMPONENTTYPEID" };
		Join join1 = new Join(tableName, "ComponentType", baseTableColumns, baseTableColumns, 1);
		sqImpl.addJoin(join1);
		String componentIds[] = { "COMPONENTID" };
		// productIds is used only by the dynamic table join, which matches COMPONENTID against
		// that table's PRODUCTID.
		String productIds[] = { "PRODUCTID" };
		Join join2 = new Join("ComponentDefinition", "ComponentDefinitionComputer", componentIds, componentIds, 1);
		sqImpl.addJoin(join2);

		if (ServiceDeskUtil.getInstance().isSCPLicense()) {
			Join join3 = new Join("ComponentDefinition", "ComponentVendor", componentIds, componentIds, 1);
			sqImpl.addJoin(join3);

			sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTPRICE"));
			sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "WARRANTYPERIODYRS"));
			sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "WARRANTYPERIODMTHS"));
			if (ServiceDeskUtil.IS_PRODUCT_ADDITIONALFIELDS_ENABLED) {
				// MDHSettings resolves the logical name Product_Fields to the dynamic table's real
				// name. The same lookup is repeated for the select column, so the join and the
				// column name the same table.
				Join join4 = new Join("ComponentDefinition", MDHSettings.getInstance().getDynamicTableName("Product_Fields"), componentIds, productIds, 1);
				sqImpl.addJoin(join4);
				sqImpl.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Product_Fields"), "*"));
			}

		}

		return sqImpl;
	}

	/**
	 * Lists vendors as SDOrganization rows, 100 per page, sorted by NAME. Contact and postal
	 * details take two hops. First SDOrganization joins SDOrgContactInfo or SDOrgPostalAddr on
	 * ORG_ID. Then those join AaaContactInfo on CONTACTINFO_ID or AaaPostalAddress on
	 * POSTALADDR_ID.
	 */
	public SelectQuery getVendorSelectQuery() throws Exception {

		Table tb = Table.getTable("SDOrganization");

		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		Range range = new Range(1, 100);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("SDOrganization", "NAME"), true);
		sqImpl.addSortColumn(sc);

		String baseTableColumns[] = { "ORG_ID" };
		String referencedTableColumns[] = { "CONTACTINFO_ID" };
		String referencedTableColumns1[] = { "POSTALADDR_ID" };
		String referencedTableColumns2[] = { "VENDORID" };
		String referencedTableColumns3[] = { "USER_ID" };

		Join join1 = new Join("SDOrganization", "SDOrgContactInfo", baseTableColumns, baseTableColumns, 1);
		sqImpl.addJoin(join1);

		Join join2 = new Join("SDOrganization", "SDOrgPostalAddr", baseTableColumns, baseTableColumns, 1);
		sqImpl.addJoin(join2);

		Join join3 = new Join("SDOrgContactInfo", "AaaContactInfo", referencedTableColumns, referencedTableColumns, 1);
		sqImpl.addJoin(join3);

		Join join4 = new Join("SDOrgPostalAddr", "AaaPostalAddress", referencedTableColumns1, referencedTableColumns1, 1);
		sqImpl.addJoin(join4);

		// VendorDefinition is joined by matching ORG_ID to VENDORID, and it is the only join here
		// that uses join type 2. The contact, address and currency joins use 1. Currency hangs off
		// VendorDefinition through CURRENCYID.
		Join join5 = new Join("SDOrganization", "VendorDefinition", baseTableColumns, referencedTableColumns2, 2);
		sqImpl.addJoin(join5);

		String vendorCurrency[] = { "CURRENCYID" };
		Join join8 = new Join("VendorDefinition", "Currency", vendorCurrency, vendorCurrency, 1);
		sqImpl.addJoin(join8);

		// Only organization, vendor, currency and contact columns are selected. AaaPostalAddress
		// contributes no column to the list.
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "VendorName"));
		sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
		sqImpl.addSelectColumn(Column.getColumn("Currency", "CURRENCYID"));
		sqImpl.addSelectColumn(Column.getColumn("Currency", "CURRENCYNAME", "VendorCurrency"));
		sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "CONTACTPERSON", "ContactPerson"));
		sqImpl.addSelectColumn(Column.getColumn("Currency", "CURRENCYCODE", "CurrencyCode"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID", "Email"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE", "Phone"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "WEB_URL", "WebSite"));

		return sqImpl;
	}

	/**
	 * Lists the vendor prices, warranties and comments recorded for products, 25 per page, with no
	 * sort. ComponentVendor joins ComponentDefinition for the product name and joins
	 * VendorDefinition. VendorDefinition's VENDORID is then matched to SDOrganization.ORG_ID for
	 * the vendor name.
	 */
	public SelectQuery getCompVendorSelectQuery(Long vendorID, Long componentID) throws Exception {
		String tableName = "ComponentVendor";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		Range range = new Range(1, 25);
		sqImpl.setRange(range);

		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTVENDORID", "VendorCheckBox"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "ComponentName"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTPRICE"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "WARRANTYPERIODYRS"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "WARRANTYPERIODMTHS"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "COMMENTS"));

		String baseTableColumns[] = { "COMPONENTID" };
		Join join1 = new Join(tableName, "ComponentDefinition", baseTableColumns, baseTableColumns, 1);
		sqImpl.addJoin(join1);
		// A new array is made for VENDORID instead of writing into the one handed to join1, so
		// that array still holds COMPONENTID.
		baseTableColumns = new String[1];
		baseTableColumns[0] = "VENDORID";
		Join join2 = new Join(tableName, "VendorDefinition", baseTableColumns, baseTableColumns, 1);
		sqImpl.addJoin(join2);

		String basecol[] = { "VENDORID" };
		String refcol[] = { "ORG_ID" };
		Join join3 = new Join("VendorDefinition", "SDOrganization", basecol, refcol, 1);
		sqImpl.addJoin(join3);

		// Both conditions are built even when their ID is null, but only those with a non-null ID
		// are used. Example: vendorID 5 with componentID null gives the VENDORID condition alone.
		// With both null, criteria stays null and null is what reaches setCriteria.
		Criteria c1 = new Criteria(Column.getColumn(tableName, "VENDORID"), vendorID, 0);
		Criteria c2 = new Criteria(Column.getColumn(tableName, "COMPONENTID"), componentID, 0);
		Criteria criteria = null;
		if (vendorID != null && componentID != null) {
			criteria = c1.and(c2);
		} else if (vendorID != null) {
			criteria = c1;
		} else if (componentID != null) {
			criteria = c2;
		}
		sqImpl.setCriteria(criteria);
		return sqImpl;
	}

	/**
	 * Lists departments whose ISDELETED is false, 100 per page, sorted by DEPTNAME. The department
	 * head's name comes from AaaUser through DEPTHEADID. The site name, shown as Location, comes
	 * from SDOrganization, reached through SiteDefinition by matching SITEID to ORG_ID.
	 */
	private SelectQuery getDepartmentSelectQuery() throws Exception {
		Table tb = Table.getTable("DepartmentDefinition");
		SelectQuery sqImpl = new SelectQueryImpl(tb);
		Range range = new Range(1, 100);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true);
		sqImpl.addSortColumn(sc);

		String baseTableColumns1[] = { "DEPTHEADID" };
		String referencedTableColumns1[] = { "USER_ID" };
		Join join1 = new Join("DepartmentDefinition", "AaaUser", baseTableColumns1, referencedTableColumns1, 1);
		sqImpl.addJoin(join1);

		String baseTableColumns2[] = { "SITEID" };
		String referencedTableColumns2[] = { "SITEID" };
		Join join2 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns2, referencedTableColumns2, 1);
		sqImpl.addJoin(join2);

		String baseTableColumns3[] = { "SITEID" };
		String referencedTableColumns3[] = { "ORG_ID" };
		Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, 1);
		sqImpl.addJoin(join3);

		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), new Boolean(false), 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTHEADID"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "DepartmentName"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "DepartmentHead"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Location"));

		return sqImpl;
	}

	/**
	 * Lists sites with their region, 100 per page, sorted by the SDOrganization NAME that is shown
	 * as SiteName. SDOrganization is joined with type 2 by matching SITEID to ORG_ID, while the
	 * region join uses type 1.
	 */
	private SelectQuery getSiteSelectQuery() throws Exception {
		Table tb = Table.getTable("SiteDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Range range = new Range(1, 100);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("SDOrganization", "NAME"), true);
		sqImpl.addSortColumn(sc);
		String baseTableColumns2[] = { "REGIONID" };
		String referencedTableColumns2[] = { "REGIONID" };
		Join join2 = new Join("SiteDefinition", "RegionDefinition", baseTableColumns2, referencedTableColumns2, 1);
		sqImpl.addJoin(join2);
		String baseTableColumns4[] = { "SITEID" };
		String referencedTableColumns4[] = { "ORG_ID" };
		String baseTableColumns3[] = { "SITEID" };
		String referencedTableColumns3[] = { "ORG_ID" };
		Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, 2);
		sqImpl.addJoin(join3);
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "SiteName"));
		// Under MSP licensing each site also joins AccountDefinition by matching SITEID to ORG_ID.
		// Its HASATTACHMENT column is shown under the Description alias and its ORG_ID as Acc_ID.
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			Join join4 = new Join("SiteDefinition", "AccountDefinition", baseTableColumns4, referencedTableColumns4, 1);
			sqImpl.addJoin(join4);
			sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "HASATTACHMENT", "Description"));
			sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID", "Acc_ID"));
		}
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME", "Region"));
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
		// Outside the asset build, the list is limited to the sites that getSites returns for the
		// current user and Requests. getUserId must be non-null here, or the longValue call throws
		// NullPointerException. An empty site list puts a zero-length array into the criteria.
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
			Long userId = new Long(ServiceDeskUtil.getInstance().getUserId().longValue());
			Object[] siteList = ServiceDeskUtil.getInstance().getSites(userId, "Requests").toArray();
			Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteList, 8);
			sqImpl.setCriteria(crit);
		}
		return sqImpl;
	}

	/**
	 * Lists regions with name and description, 10 per page, sorted by REGIONNAME, with no criteria
	 * or joins.
	 */
	private SelectQuery getRegionSelectQuery() throws Exception {
		Table tb = Table.getTable("RegionDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Range range = new Range(1, 10);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("RegionDefinition", "REGIONNAME"), true);
		sqImpl.addSortColumn(sc);
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME", "RegionName"));
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONDESC", "Description"));
		return sqImpl;
	}

	/**
	 * Lists dynamic groups. Names and descriptions live in ResourceGroup, so DynamicGroup is
	 * joined to it on GROUPID with type 2 and only ResourceGroup columns are selected, 25 per
	 * page, sorted by GROUPNAME.
	 */
	private SelectQuery getDynamicGroupSelectQuery() throws Exception {
		Table tb = Table.getTable("DynamicGroup");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		String groupId[] = { "GROUPID" };
		Join groupJoin = new Join("DynamicGroup", "ResourceGroup", groupId, groupId, 2);
		sqImpl.addJoin(groupJoin);
		SortColumn sc = new SortColumn(Column.getColumn("ResourceGroup", "GROUPNAME"), true);
		sqImpl.addSortColumn(sc);
		Range range = new Range(1, 25);
		sqImpl.setRange(range);
		sqImpl.addSelectColumn(Column.getColumn("ResourceGroup", "GROUPID", "GroupID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceGroup", "GROUPNAME", "GroupName"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceGroup", "GROUPDESCRIPTION", "GroupDescription"));
		return sqImpl;
	}

	/**
	 * Technician list with no extra filter. A null sqImpl makes the callee build the whole query
	 * from AaaUser.
	 */
	public SelectQuery getTechSelectQuery(SelectQuery sqImpl) throws Exception {
		return getTechSelectQuery(null, sqImpl);
	}

	/**
	 * Builds or extends a technician list sorted by FIRST_NAME, 100 per page. Its criteria is
	 * PortalUsers.STATUS ACTIVE, with filterCri ANDed on when given. SDUser reaches
	 * PortalTechnicians through PortalUsers, and the PortalTechnicians join uses type 2.
	 */
	public SelectQuery getTechSelectQuery(Criteria filterCri, SelectQuery sqImpl) throws Exception {
		// With no query supplied, AaaUser is the base table and SDUser, AaaUserContactInfo and
		// AaaContactInfo are joined here. AaaUserContactInfo is joined on USER_ID on both sides,
		// and referencedTableColumns2 takes no part.
		if (sqImpl == null) {
			Table tb = Table.getTable("AaaUser");
			sqImpl = new SelectQueryImpl(tb);
			String baseTableColumns5[] = { "USER_ID" };
			String referencedTableColumns5[] = { "USERID" };
			Join join5 = new Join("AaaUser", "SDUser", baseTableColumns5, referencedTableColumns5, 2);
			sqImpl.addJoin(join5);

			String baseTableColumns2[] = { "USER_ID" };
			String referencedTableColumns2[] = { "CONTACTINFO_ID" };
			Join join2 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns2, baseTableColumns2, 1);
			sqImpl.addJoin(join2);
			String baseTableColumns3[] = { "CONTACTINFO_ID" };
			String referencedTableColumns3[] = { "CONTACTINFO_ID" };
			Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns3, referencedTableColumns3, 1);
			sqImpl.addJoin(join3);
		} else {
			String baseTableColumns5[] = { "USER_ID" };
			String referencedTableColumns5[] = { "USERID" };
			Join join5 = new Join("SDUser", "AaaUser", referencedTableColumns5, baseTableColumns5, 2);
			sqImpl.addJoin(join5);
		}
		// The range, sort, remaining joins and select columns below are added on both paths, on
		// top of whatever the caller's query already holds.
		Range range = new Range(1, 100);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true);
		sqImpl.addSortColumn(sc);
		String baseTableColumns1[] = { "USER_ID" };
		String referencedTableColumns1[] = { "USERID" };
		Join join1 = new Join("AaaUser", "UserDepartment", baseTableColumns1, referencedTableColumns1, 1);
		sqImpl.addJoin(join1);
		String baseTableColumns4[] = { "DEPTID" };
		String referencedTableColumns4[] = { "DEPTID" };
		Join join4 = new Join("UserDepartment", "DepartmentDefinition", baseTableColumns4, referencedTableColumns4, 1);
		sqImpl.addJoin(join4);
		String baseTableColumns10[] = { "SITEID" };
		String referencedTableColumns10[] = { "SITEID" };
		Join join10 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns10, referencedTableColumns10, 1);
		sqImpl.addJoin(join10);
		String baseTableColumnsSite[] = { "SITEID" };
		String referencedTableColumnsSite[] = { "ORG_ID" };
		Join joinSite = new Join("SiteDefinition", "SDOrganization", baseTableColumnsSite, referencedTableColumnsSite, 1);
		sqImpl.addJoin(joinSite);
		String baseTableColumns7[] = { "USER_ID" };
		String referencedTableColumns7[] = { "USER_ID" };
		Join join7 = new Join("AaaUser", "AaaLogin", baseTableColumns7, referencedTableColumns7, 1);
		sqImpl.addJoin(join7);
		// A second AaaUser, aliased reportingto, is joined from SDUser.REPORTINGTO so the
		// manager's FIRST_NAME can be selected as ReportingToList beside the user's own. This
		// lower-case alias differs from the reportingTo alias that the requester queries and
		// getUserSearchCriteria use.
		String baseTableColumns9[] = { "USER_ID" };
		String referencedTableColumns9[] = { "REPORTINGTO" };
		Join join9 = new Join("SDUser", "AaaUser", referencedTableColumns9, baseTableColumns9, "SDUser", "reportingto", 1);
		sqImpl.addJoin(join9);
		sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
		sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2));

		// The aliases given here, such as FullName, LoginName, Job-Title and Domain, are the
		// column names of the resulting view.
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FullName"));
		sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "NAME", "LoginName"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID", "Email"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE", "Phone"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE", "MobileNo"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID", "EmployeeID"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE", "Job-Title"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME", "FIRSTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME", "MIDDLENAME"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "LASTNAME", "LASTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("reportingto", "FIRST_NAME", "ReportingToList"));
		sqImpl.addSelectColumn(new Column("AaaLogin", "DOMAINNAME", "Domain"));

		// Technician status is read from PortalUsers.STATUS. The requester queries read
		// SDUser.STATUS instead.
		Criteria crit2 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);

		if (filterCri != null) {
			crit2 = crit2.and(filterCri);
		}
		sqImpl.setCriteria(crit2);

		return sqImpl;

	}

	/**
	 * Builds or extends a requester list sorted by FIRST_NAME, 100 per page, with the same base
	 * and caller-query paths as getTechSelectQuery. Unlike that method, it carries sites on to
	 * RegionDefinition, uses the reportingTo alias, and filters on SDUser status, the MDHSettings
	 * user criteria and the technician check.
	 */
	public SelectQuery getUserSelectQuery(Criteria searchCriteria, SelectQuery sqImpl) throws Exception {
		if (sqImpl == null) {
			Table tb = Table.getTable("AaaUser");

			sqImpl = new SelectQueryImpl(tb);
			String baseTableColumns5[] = { "USER_ID" };
			String referencedTableColumns5[] = { "USERID" };
			Join join5 = new Join("AaaUser", "SDUser", baseTableColumns5, referencedTableColumns5, 2);
			sqImpl.addJoin(join5);

			String baseTableColumns2[] = { "USER_ID" };
			String referencedTableColumns2[] = { "CONTACTINFO_ID" };
			Join join2 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns2, baseTableColumns2, 1);
			sqImpl.addJoin(join2);
			String baseTableColumns3[] = { "CONTACTINFO_ID" };
			String referencedTableColumns3[] = { "CONTACTINFO_ID" };
			Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns3, referencedTableColumns3, 1);
			sqImpl.addJoin(join3);
		} else {
			String baseTableColumns5[] = { "USER_ID" };
			String referencedTableColumns5[] = { "USERID" };
			Join join5 = new Join("SDUser", "AaaUser", referencedTableColumns5, baseTableColumns5, 2);
			sqImpl.addJoin(join5);
		}
		Range range = new Range(1, 100);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true);
		sqImpl.addSortColumn(sc);
		String baseTableColumns1[] = { "USER_ID" };
		String referencedTableColumns1[] = { "USERID" };
		Join join1 = new Join("AaaUser", "UserDepartment", baseTableColumns1, referencedTableColumns1, 1);
		sqImpl.addJoin(join1);
		String baseTableColumns4[] = { "DEPTID" };
		String referencedTableColumns4[] = { "DEPTID" };
		Join join4 = new Join("UserDepartment", "DepartmentDefinition", baseTableColumns4, referencedTableColumns4, 1);
		sqImpl.addJoin(join4);
		String baseTableColumns10[] = { "SITEID" };
		String referencedTableColumns10[] = { "SITEID" };
		Join join10 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns10, referencedTableColumns10, 1);
		sqImpl.addJoin(join10);
		String baseTableColumnsSite[] = { "SITEID" };
		String referencedTableColumnsSite[] = { "ORG_ID" };
		Join joinSite = new Join("SiteDefinition", "SDOrganization", baseTableColumnsSite, referencedTableColumnsSite, 1);
		sqImpl.addJoin(joinSite);
		String regionId[] = { "REGIONID" };
		Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, 1);
		sqImpl.addJoin(join_region);
		// Both portal joins here use type 1. getTechSelectQuery uses type 2 for PortalTechnicians.
		sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
		sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));

		String baseTableColumns8[] = { "USER_ID" };
		String referencedTableColumns8[] = { "USER_ID" };
		Join join8 = new Join("AaaUser", "AaaLogin", baseTableColumns8, referencedTableColumns8, 1);
		sqImpl.addJoin(join8);
		String baseTableColumns9[] = { "USER_ID" };
		String referencedTableColumns9[] = { "REPORTINGTO" };
		Join join9 = new Join("SDUser", "AaaUser", referencedTableColumns9, baseTableColumns9, "SDUser", "reportingTo", 1);
		sqImpl.addJoin(join9);

		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FullName"));
		sqImpl.addSelectColumn(new Column("AaaLogin", "DOMAINNAME", "Domain"));
		sqImpl.addSelectColumn(new Column("AaaLogin", "NAME", "LoginName"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID", "Email"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE", "Phone"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID", "EmployeeID"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE", "Job-Title"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE", "Mobile"));
		sqImpl.addSelectColumn(Column.getColumn("reportingTo", "FIRST_NAME", "ReportingToList"));

		// To check that the user is not a technician
		Criteria crit = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
		// The SDUser status, the MDHSettings user criteria for SDUser and any search criteria are
		// ANDed onto the technician check, in that order.
		crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
		crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		if (searchCriteria != null) {
			crit = crit.and(searchCriteria);
		}
		sqImpl.setCriteria(crit);

		return sqImpl;

	}

	/**
	 * Lists roles on one page of up to 150, sorted by role name. The service ID is looked up by
	 * name in AaaService, with the name chosen by isAssetBuild, and a role's SERVICE_ID must match
	 * it. Each module or build check below ANDs one more condition on AaaRole.NAME, so another
	 * role rule means another such block.
	 */
	public SelectQuery getRoleSelectQuery() throws Exception {
		Table tb = Table.getTable("SDRoles");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Range range = new Range(1, 150);
		sqImpl.setRange(range);
		String baseTableColumns1[] = { "ROLE_ID" };
		Join join = new Join("SDRoles", "AaaRole", baseTableColumns1, baseTableColumns1, 1);
		sqImpl.addJoin(join);
		String referencedTableColumns1[] = { "ROLE_ID" };
		Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, 1);
		sqImpl.addJoin(join1);
		SortColumn sc = new SortColumn(Column.getColumn("AaaRole", "NAME"), true);
		sqImpl.addSortColumn(sc);

		sqImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaRole", "NAME", "Name"));
		sqImpl.addSelectColumn(Column.getColumn("AaaRole", "DESCRIPTION", "Description"));

		Criteria crit1 = null;
		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			crit1 = new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0);
		} else {
			crit1 = new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetServiceDesk", 0);
		}
		// Reads the SERVICE_ID of the AaaService row that matches crit1 and casts it to Long for
		// the role condition.
		Long serviceID = (Long) DBUtilities.getInstance().getResultObject("AaaService", crit1, "SERVICE_ID");
		Criteria crit2 = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, 0);

		Criteria crit3 = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);
		crit2 = crit2.and(crit3);// to filter out the unwanted roles in AaaRole.
		// In the asset build, the two site-access role names each get a condition with code 3, and
		// both are ANDed on.
		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			Criteria crit4 = new Criteria(Column.getColumn("AaaRole", "NAME"), "Restrict site access", 3);
			crit4 = crit4.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Resources not in any site", 3));
			crit2 = crit2.and(crit4);
		}
		// Example: with Purchase and ChangeModule both disabled, crit2 gains the SDApprovePO and
		// SDChangeManager conditions. crit3 is reused as scratch for each extra condition, after
		// its first use in the category check.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
			crit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDApprovePO", 3);
			crit2 = crit2.and(crit3);
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			crit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", 3);
			crit2 = crit2.and(crit3);
		}
		if (!ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
			crit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "EnableCMDB", 3);
			crit2 = crit2.and(crit3);
		}
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
			crit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "HomePageConfig", 3);
			crit2 = crit2.and(crit3);
		}
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().IS_MAPS_ENABLED) {
			crit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "EnableMaps", 3);
			crit2 = crit2.and(crit3);
		}
		if (!ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isModuleEnabled("Space")) {
			// SDSpaceAdmin and SDSpaceManager share one condition with code 9, which takes an
			// array of names.
			crit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), new String[] { "SDSpaceAdmin", "SDSpaceManager" }, 9);
			crit2 = crit2.and(crit3);
		}
		// Remote control counts as allowed unless the license user type from Wield is exactly F,
		// and a null user type keeps it allowed. If it is not allowed, or the Assets module is
		// off, a condition on AERemoteControl is added.
		Wield w = Wield.getInstance();
		String licType = w.getUserType();
		boolean isRemoteControl = true;
		if (licType != null && licType.equals("F")) {
			isRemoteControl = false;
		}

		if (!isRemoteControl || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			crit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "AERemoteControl", 3);
			crit2 = crit2.and(crit3);
		}
		sqImpl.setCriteria(crit2);
		return sqImpl;
	}

	/**
	 * Lists notification definitions for one module, 100 per page, sorted by notification type
	 * name. NotifyDefinition joins NotifyTypeDef on NOTIFYTYPEID to get that name.
	 */
	private SelectQuery getNotificationSelectQuery(String moduleName) throws Exception {
		Table tb = Table.getTable("NotifyDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		SortColumn sc = new SortColumn(Column.getColumn("NotifyTypeDef", "NOTIFYTYPENAME"), true);
		sqImpl.addSortColumn(sc);
		Range range = new Range(1, 100);
		sqImpl.setRange(range);
		String baseTableColumns1[] = { "NOTIFYTYPEID" };
		String referencedTableColumns1[] = { "NOTIFYTYPEID" };
		Join notifyTypeJoin = new Join("NotifyDefinition", "NotifyTypeDef", baseTableColumns1, referencedTableColumns1, 1);
		sqImpl.addJoin(notifyTypeJoin);
		Criteria criteria = new Criteria(Column.getColumn("NotifyDefinition", "MODULE"), moduleName, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("NotifyTypeDef", "NOTIFYTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("NotifyDefinition", "NOTIFYID"));
		sqImpl.addSelectColumn(Column.getColumn("NotifyTypeDef", "NOTIFYTYPENAME", "NotificationName"));
		sqImpl.addSelectColumn(Column.getColumn("NotifyDefinition", "DESCRIPTION", "Description"));
		sqImpl.addSelectColumn(Column.getColumn("NotifyDefinition", "STATUS", "Status"));
		return sqImpl;

	}

	/**
	 * Applies the fixed first page of 25 rows, as used by several builders here, to the given
	 * query.
	 */
	private void setRange(SelectQuery sqImpl) {
		Range range = new Range(1, 25);
		sqImpl.setRange(range);
	}

	/**
	 * Shortcut for getAllUserSQ with the status ACTIVE.
	 */
	public SelectQuery getAllUserSelectQuery(SelectQuery sqImpl) throws Exception {
		return getAllUserSQ(sqImpl, "ACTIVE");
	}

	/**
	 * Builds only the joins and status criteria shared by the all-user lists. It sets no range,
	 * sort or select columns; getAllUserSelectQuery adds those. Unlike getUserSelectQuery, it has
	 * no condition on PortalTechnicians, and that table is joined so a caller can select the
	 * technician ID.
	 */
	public SelectQuery getAllUserSQ(SelectQuery sqImpl, String status) throws Exception {
		logger.log(Level.INFO, "SelectQuery to get users invoked..");
		if (sqImpl == null) {
			Table tb = Table.getTable("AaaUser");
			sqImpl = new SelectQueryImpl(tb);
			String baseTableColumns5[] = { "USER_ID" };
			String referencedTableColumns5[] = { "USERID" };
			// To get all users from SDUser table.
			Join join5 = new Join("AaaUser", "SDUser", baseTableColumns5, referencedTableColumns5, 2);
			sqImpl.addJoin(join5);

			String baseTableColumns2[] = { "USER_ID" };
			Join join2 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns2, baseTableColumns2, 1);
			sqImpl.addJoin(join2);

			String baseTableColumns3[] = { "CONTACTINFO_ID" };
			String referencedTableColumns3[] = { "CONTACTINFO_ID" };
			Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns3, referencedTableColumns3, 1);
			sqImpl.addJoin(join3);
		} else {
			String baseTableColumns5[] = { "USER_ID" };
			String referencedTableColumns5[] = { "USERID" };
			Join join5 = new Join("SDUser", "AaaUser", referencedTableColumns5, baseTableColumns5, 2);
			sqImpl.addJoin(join5);
		}
		String baseTableColumns1[] = { "USER_ID" };
		String referencedTableColumns1[] = { "USERID" };
		Join join1 = new Join("AaaUser", "UserDepartment", baseTableColumns1, referencedTableColumns1, 1);
		sqImpl.addJoin(join1);
		String baseTableColumns4[] = { "DEPTID" };
		String referencedTableColumns4[] = { "DEPTID" };
		Join join4 = new Join("UserDepartment", "DepartmentDefinition", baseTableColumns4, referencedTableColumns4, 1);
		sqImpl.addJoin(join4);
		String baseTableColumns10[] = { "SITEID" };
		String referencedTableColumns10[] = { "SITEID" };
		Join join10 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns10, referencedTableColumns10, 1);
		sqImpl.addJoin(join10);
		String baseTableColumnsSite[] = { "SITEID" };
		String referencedTableColumnsSite[] = { "ORG_ID" };
		Join joinSite = new Join("SiteDefinition", "SDOrganization", baseTableColumnsSite, referencedTableColumnsSite, 1);
		sqImpl.addJoin(joinSite);
		sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
		sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
		String baseTableColumns8[] = { "USER_ID" };
		String referencedTableColumns8[] = { "USER_ID" };
		Join join8 = new Join("AaaUser", "AaaLogin", baseTableColumns8, referencedTableColumns8, 1);
		sqImpl.addJoin(join8);
		String baseTableColumns9[] = { "USER_ID" };
		String referencedTableColumns9[] = { "REPORTINGTO" };
		Join join9 = new Join("SDUser", "AaaUser", referencedTableColumns9, baseTableColumns9, "SDUser", "reportingTo", 1);
		sqImpl.addJoin(join9);
		// The status argument takes effect only in MSP or SCP builds with unapproved requesters
		// enabled; otherwise ACTIVE is used. Example: status RESIGNED on a build without those
		// settings still gives STATUS ACTIVE.
		Criteria crit2 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
			crit2 = new Criteria(Column.getColumn("SDUser", "STATUS"), status, 0);
		}
		// The MDHSettings user criteria for SDUser is ANDed on in both branches.
		crit2 = crit2.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		sqImpl.setCriteria(crit2);
		return sqImpl;
	}

	/**
	 * Keeps the default status ACTIVE.
	 */
	public SelectQuery getAllUserSelectQuery(Criteria searchCriteria, SelectQuery sqImpl) throws Exception {
		return getAllUserSelectQuery(searchCriteria, sqImpl, "ACTIVE");
	}

	/**
	 * Builds the full all-user list. getAllUserSQ supplies the joins and status criteria. This
	 * method then adds a 100-row page, the FIRST_NAME sort and the display columns, including
	 * SITEID, the VIP flag and the technician ID as TechID.
	 */
	public SelectQuery getAllUserSelectQuery(Criteria searchCriteria, SelectQuery sqImpl, String status) throws Exception {
		sqImpl = getAllUserSQ(sqImpl, status);
		Range range = new Range(1, 100);
		sqImpl.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true);
		sqImpl.addSortColumn(sc);

		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FullName"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
		sqImpl.addSelectColumn(new Column("AaaLogin", "DOMAINNAME", "Domain"));
		sqImpl.addSelectColumn(new Column("AaaLogin", "NAME", "LoginName"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID", "Email"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID", "SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE", "Phone"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE", "JobTitle"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID", "EmployeeID"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME", "FIRSTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME", "MIDDLENAME"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "LASTNAME", "LASTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID", "TechID"));
		sqImpl.addSelectColumn(Column.getColumn("reportingTo", "FIRST_NAME", "ReportingToList"));

		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		// The criteria set by getAllUserSQ is read back so the search is ANDed onto it instead of
		// replacing it.
		Criteria criteria = sqImpl.getCriteria();
		if (searchCriteria != null) {
			criteria = criteria.and(searchCriteria);
		}
		sqImpl.setCriteria(criteria);
		return sqImpl;

	}

	/**
	 * Starts from the all-user list with the same search. It then adds UserDeletionProperties on
	 * USERID, with its ID shown as ANONYMIZATIONID, and the portal CIID shown as CI_CIID. The
	 * criteria passed to setCriteria is built new from PortalUsers.STATUS RESIGNED plus the
	 * search. It does not include the ACTIVE status or the MDHSettings conditions from
	 * getAllUserSQ.
	 */
	public SelectQuery getInactiveUsersSelectQuery(Criteria searchCriteria, SelectQuery sq) throws Exception {
		sq = getAllUserSelectQuery(searchCriteria, sq);
		Join userDeletionPropertiesJoin = new Join("SDUser","UserDeletionProperties", new String[] {"USERID"},new String[] {"USERID"}, 1);
		sq.addJoin(userDeletionPropertiesJoin);
		sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
		sq.addSelectColumn(Column.getColumn("UserDeletionProperties", "ID",  "ANONYMIZATIONID"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "CIID",  "CI_CIID"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		Criteria inactiveUsersCriteria =  new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0);
		if (searchCriteria != null) {
				inactiveUsersCriteria = inactiveUsersCriteria.and(searchCriteria);
		}
		sq.setCriteria(inactiveUsersCriteria);
		logger.log(Level.FINE, "Select query for inactive users : {0}", sq);
		return sq;
}

	/**
	 * Builds a free-text search over the columns shown by the user lists. The search string is
	 * wrapped in asterisks, so abc becomes *abc*, and that pattern is tested with code 2 against
	 * each column, all ORed together. A null searchStr becomes *null* through string
	 * concatenation. The tables and the reportingTo alias named here are the ones
	 * getUserSelectQuery and getAllUserSQ join.
	 */
	public Criteria getUserSearchCriteria(String searchStr) throws Exception {
		Criteria criteria = null;
		String keyword = '*' + searchStr + '*';
		Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), keyword, 2, false);
		Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), keyword, 2, false);
		Criteria c3 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), keyword, 2, false);
		Criteria c4 = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), keyword, 2, false);
		Criteria c5 = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), keyword, 2, false);
		Criteria c6 = new Criteria(Column.getColumn("SDUser", "JOBTITLE"), keyword, 2, false);
		Criteria c7 = new Criteria(Column.getColumn("SDUser", "EMPLOYEEID"), keyword, 2, false);
		Criteria c21 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), keyword, 2, false);
		Criteria c22 = new Criteria(Column.getColumn("SDOrganization", "NAME"), keyword, 2, false);
		Criteria c23 = new Criteria(new Column("reportingTo", "FIRST_NAME"), keyword, 2, false);
		criteria = c1;
		criteria = criteria.or(c2);
		criteria = criteria.or(c3);
		criteria = criteria.or(c4);
		criteria = criteria.or(c5);
		criteria = criteria.or(c6);
		criteria = criteria.or(c7);
		criteria = criteria.or(c21);
		criteria = criteria.or(c22);
		criteria = criteria.or(c23);

		Criteria c24 = new Criteria(Column.getColumn("SDUser", "FIRSTNAME"), keyword, 2, false);
		Criteria c25 = new Criteria(Column.getColumn("SDUser", "MIDDLENAME"), keyword, 2, false);
		Criteria c26 = new Criteria(Column.getColumn("SDUser", "LASTNAME"), keyword, 2, false);	 
		criteria = criteria.or(c24);
		criteria = criteria.or(c25);
		criteria = criteria.or(c26);
		// The login NAME condition is added only outside the asset build, and it is built without
		// the false flag that the other conditions pass.
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
			Criteria c20 = new Criteria(Column.getColumn("AaaLogin", "NAME"), keyword, 2);
			criteria = criteria.or(c20);
		}
		return criteria;
	}

	/**
	 * Department and site rows matching crt, plus the UserDepartment rows of each department
	 * joined on DEPTID with type 2, with all their columns selected. crt must be non-null, because
	 * getDepartmentSiteSelectQuery calls and on it.
	 */
	public SelectQuery getUserSiteAssociation(Criteria crt) throws Exception {
		SelectQuery sql = getDepartmentSiteSelectQuery(crt);
		Join join = new Join("DepartmentDefinition", "UserDepartment", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		return sql;
	}

	/**
	 * Same as getUserSiteAssociation, but joins ResourceOwner on DEPTID and selects all its
	 * columns.
	 */
	public SelectQuery getAssetDeptAssociation(Criteria crt) throws Exception {
		SelectQuery sql = getDepartmentSiteSelectQuery(crt);
		Join join = new Join("DepartmentDefinition", "ResourceOwner", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
		return sql;
	}

	/**
	 * Returns every column of the departments matching crt, with their SiteDefinition and
	 * SDOrganization rows, and no range or sort. SDOrganization is joined directly from
	 * DepartmentDefinition.SITEID to ORG_ID, not through SiteDefinition.
	 */
	public SelectQuery getDepartmentSiteSelectQuery(Criteria crt) throws Exception {
		Table tb = Table.getTable("DepartmentDefinition");
		SelectQueryImpl sql = new SelectQueryImpl(tb);

		String baseTableColumns1[] = { "SITEID" };
		String referencedTableColumns1[] = { "SITEID" };
		Join join1 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, referencedTableColumns1, 1);
		sql.addJoin(join1);

		String baseTableColumns2[] = { "SITEID" };
		String referencedTableColumns2[] = { "ORG_ID" };
		Join join2 = new Join("DepartmentDefinition", "SDOrganization", baseTableColumns2, referencedTableColumns2, 1);
		sql.addJoin(join2);

		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));

		// crt is extended with ISDELETED false, so only departments not marked deleted remain. A
		// null crt throws NullPointerException here.
		crt = crt.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0));
		sql.setCriteria(crt);
		return sql;
	}

	/**
	 * Returns every column of the sites matching crt, with their SDOrganization row (join type 2)
	 * and SiteConfigSettings row (type 1). It sets no range or sort and passes crt to setCriteria
	 * as given.
	 */
	public SelectQuery getSiteList(Criteria crt) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, 2));
		sq.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[] { "SITEID" }, new String[] { "SITEID" }, 1));
		sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
		sq.setCriteria(crt);
		return sq;
	}
}
