/*
 * Checks AdminSelectQueryUtil in two ways. One goes through /AdminList.do, comparing its columns
 * and rows fields as text. The other runs the queries the class builds with DataAccessUtil and
 * compares one column's sorted values. Every test recreates the database and sets helpdesk 1 on
 * the thread. The fixture holds the administrator (user 3, IT, Head Office), the guest (user 4,
 * Finance, Branch Office), vendors 20 and 21, and sites 10 and 11. The after-each step clears the
 * helpdesk and any credential a test set.
 */
package com.adventnet.servicedesk.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminSelectQueryUtilTest {

	private AdminSelectQueryUtil util;

	@BeforeEach
	void helpdesk() throws Exception {
		// A fresh database for each test, since the role test inserts rows and the other tests
		// rely on exact fixture contents.
		TestServer.recreateDatabase();
		MDHThreadLocal.setHelpdesk(1L);
		util = AdminSelectQueryUtil.getInstance();
	}

	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
		AuthUtil.setUserCredential(null);
	}

	private static String rows(String user, String query) throws Exception {
		HttpResponse<String> list = TestServer.get(user, "/AdminList.do?" + query);
		// Both users must reach the list: a guest still forwards to showList and only gets fewer
		// rows.
		assertEquals("showList", TestServer.field(list, "forward"));
		return TestServer.field(list, "rows");
	}

	/** The column's values in the rows of the table alias that the query gives, sorted. */
	private static List<Object> values(SelectQuery query, String alias, String column) throws Exception {
		List<Object> values = new ArrayList<>();
		// get(alias, column) iterates over that column in every row of the alias's table in the
		// result.
		DataAccessUtil.getInstance().get(query).get(alias, column).forEachRemaining(values::add);
		// Sorts in natural order, so the order the database returns does not matter; the column's
		// values must be comparable with each other.
		values.sort(null);
		return values;
	}

	@Test
	void adminListByTaskShowsFirstPageWithColumns() throws Exception {
		HttpResponse<String> vendors = TestServer.get("administrator", "/AdminList.do?task=vendor");
		// task=vendor lists the vendors with these columns in this order; any field a vendor lacks
		// prints as null.
		assertEquals("[ORG_ID, VendorName, VENDORID, CURRENCYID, VendorCurrency, ContactPerson, CurrencyCode, Email, Phone, WebSite]", TestServer.field(vendors, "columns"));
		assertEquals("[[20, Acme Supplies, 20, 1, Euro, Jane Roe, EUR, sales@acme.example, 555-0300, http://acme.example], [21, Globex, 21, 1, Euro, John Doe, EUR, null, null, null]]",
				TestServer.field(vendors, "rows"));
		assertEquals("[[1, 1, Laptop, Workstation, Asset, Portable computers]]", rows("administrator", "task=productType"));
		// The guest is given no product types.
		assertEquals("[]", rows("guest", "task=productType"));
		assertTrue(rows("administrator", "task=product").matches("\\[\\[1, 1, Notebook 14, .*\\], \\[2, 2, Notebook 16, .*\\]\\]"));
		assertEquals("[[1, Europe, European sites]]", rows("administrator", "task=region"));
		assertEquals("[[2, null, 11, Finance, false, null, 11, Branch Office], [1, 3, 10, IT, false, Administrator, 10, Head Office]]", rows("administrator", "task=department"));
		assertEquals("[[11, 11, Branch Office, null, null], [10, 10, Head Office, Europe, 1]]", rows("administrator", "task=site"));
		assertTrue(rows("administrator", "task=technician").matches("\\[(\\[3, Administrator, administrator, admin@example.com, IT, Head Office, [^\\]]*\\](, )?)+\\]"));
		assertEquals("[[4, Guest, null, guest, guest@example.com, Finance, Branch Office, 555-0200, E-2, Accountant, null, Administrator]]", rows("administrator", "task=requester"));
		assertEquals("[[1, SDAdmin, null], [3, ViewReports, null]]", rows("administrator", "task=role"));
		assertEquals("[[1, Windows laptops, Laptops running Windows]]", rows("administrator", "task=dynamicGroup"));
		// search without a task returns requester rows; ACCOUNT matches the guest's job title,
		// Accountant, whatever the case.
		assertTrue(rows("administrator", "search=ACCOUNT").startsWith("[[4, Guest,"));
		assertEquals("[]", rows("administrator", "search=nobody"));
	}

	@Test
	void vendorPricesForProductAndOrVendor() throws Exception {
		assertEquals("[[1, Notebook 14, Acme Supplies, 999.0, 1, 0, Next-day delivery], [3, Notebook 16, Acme Supplies, 1299.0, 3, 0, null]]",
				rows("administrator", "task=vendor&vendorID=20"));
		// componentID keeps the prices for product 1 from every vendor; with both parameters only
		// the one vendor–product pair remains.
		assertEquals("[[1, Notebook 14, Acme Supplies, 999.0, 1, 0, Next-day delivery], [2, Notebook 14, Globex, 949.5, 2, 6, null]]",
				rows("administrator", "task=vendor&componentID=1"));
		assertEquals("[[1, Notebook 14, Acme Supplies, 999.0, 1, 0, Next-day delivery]]", rows("administrator", "task=vendor&vendorID=20&componentID=1"));
	}

	@Test
	void techniciansAndRequestersWithSearch() throws Exception {
		// The technician query finds only the administrator; filtering it by the Finance
		// department leaves nobody, as he is in IT.
		assertEquals(List.of("Administrator"), values(util.getTechSelectQuery(null), "AaaUser", "FIRST_NAME"));
		Criteria finance = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "Finance", 0);
		assertEquals(List.of(), values(util.getTechSelectQuery(finance, null), "AaaUser", "FIRST_NAME"));

		assertEquals(List.of("Guest"), values(util.getUserSelectQuery(null, null), "AaaUser", "FIRST_NAME"));
		for (String text : new String[] {"ACCOUNT", "e-2", "GUEST@", "branch", "admin"}) {
			// Each text matches the guest, the only requester, in one of the searched columns,
			// such as job title, employee id, email or site name, whatever the case.
			assertEquals(List.of("Guest"), values(util.getUserSelectQuery(util.getUserSearchCriteria(text), null), "AaaUser", "FIRST_NAME"), text);
		}
		assertEquals(List.of(), values(util.getUserSelectQuery(util.getUserSearchCriteria("nobody"), null), "AaaUser", "FIRST_NAME"));
		// The requester query is limited to the thread's helpdesk, and helpdesk 2 has no
		// requesters.
		MDHThreadLocal.setHelpdesk(2L);
		assertEquals(List.of(), values(util.getUserSelectQuery(null, null), "AaaUser", "FIRST_NAME"));
	}

	@Test
	void allUsersAndResignedUsers() throws Exception {
		// The cast picks the SelectQuery overload. Given null, it returns the joins without select
		// columns, so a column is added before running it; technicians and requesters both come
		// back.
		SelectQuery joinsOnly = util.getAllUserSelectQuery((SelectQuery) null);
		joinsOnly.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		assertEquals(List.of("Administrator", "Guest"), values(joinsOnly, "AaaUser", "FIRST_NAME"));
		assertEquals(List.of("Administrator", "Guest"), values(util.getAllUserSelectQuery(util.getUserSearchCriteria("e-"), null, "RESIGNED"), "AaaUser", "FIRST_NAME"));
		// The two-argument form with nulls also selects the PortalTechnicians table, which holds
		// the single ID 1.
		assertEquals(List.of(1L), values(util.getAllUserSelectQuery(null, null), "PortalTechnicians", "ID"));
		// head of matches the administrator through Head Office, here combined with the ACTIVE
		// subquery from getAllUserSQ.
		assertEquals(List.of("Administrator"), values(util.getAllUserSelectQuery(util.getUserSearchCriteria("head of"), util.getAllUserSQ(null, "ACTIVE")), "AaaUser", "FIRST_NAME"));

		// Former Clerk is the only inactive user, and searching for guest among inactive users
		// finds nobody.
		assertEquals(List.of("Former Clerk"), values(util.getInactiveUsersSelectQuery(null, null), "AaaUser", "FIRST_NAME"));
		assertEquals(List.of(), values(util.getInactiveUsersSelectQuery(util.getUserSearchCriteria("guest"), null), "AaaUser", "FIRST_NAME"));
	}

	@Test
	void rolesOfServiceWithoutDisabledModulesAndRemoteControlForFreeLicence() throws Exception {
		// The role list depends on ModuleStatus rows: turning on Assets keeps the two roles, and
		// SDApprovePO appears only once Purchase is on as well, even though it has an SDRoles row.
		Fixtures.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ModuleStatus', 'Assets', 'true')");
		try {
			assertEquals(List.of("SDAdmin", "ViewReports"), values(util.getRoleSelectQuery(), "AaaRole", "NAME"));
			Fixtures.sql("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (90, 'SDApprovePO')");
			Fixtures.sql("INSERT INTO SDRoles (ROLE_ID) VALUES (90)");
			assertEquals(List.of("SDAdmin", "ViewReports"), values(util.getRoleSelectQuery(), "AaaRole", "NAME"));
			Fixtures.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ModuleStatus', 'Purchase', 'true')");
			assertEquals(List.of("SDAdmin", "SDApprovePO", "ViewReports"), values(util.getRoleSelectQuery(), "AaaRole", "NAME"));
		} finally {
			// Deleted in finally, so a failed assertion still leaves GlobalConfig and AaaRole as
			// the fixture had them.
			Fixtures.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'ModuleStatus' AND PARAMETER IN ('Assets', 'Purchase')");
			Fixtures.sql("DELETE FROM AaaRole WHERE ROLE_ID = 90");
		}
	}

	@Test
	void softwareLicenceTypesOfManufacturer() throws Exception {
		// License types are filtered by manufacturer id; null lists every type.
		assertEquals(List.of("Contoso Enterprise", "Volume"), values(util.getSoftwareLicenseTypes(1L), "SoftwareLicenseTypes", "DISPLAYNAME"));
		assertEquals(List.of("Fabrikam Site"), values(util.getSoftwareLicenseTypes(2L), "SoftwareLicenseTypes", "DISPLAYNAME"));
		assertEquals(List.of("Contoso Enterprise", "Fabrikam Site", "Volume"), values(util.getSoftwareLicenseTypes(null), "SoftwareLicenseTypes", "DISPLAYNAME"));
	}

	@Test
	void productTypesProductsAndVendors() throws Exception {
		assertEquals(List.of("Laptop"), values(util.getComponentTypeSelectQuery(), "ComponentType", "COMPONENTTYPENAME"));
		assertEquals(List.of("Scanner"), values(util.getHiddenComponentTypeSelectQuery(), "ComponentType", "COMPONENTTYPENAME"));
		assertEquals(List.of("Notebook 14", "Notebook 16"), values(util.getComponentSelectQuery(), "ComponentDefinition", "COMPONENTNAME"));
		assertEquals(List.of("Acme Supplies", "Globex"), values(util.getVendorSelectQuery(), "SDOrganization", "NAME"));
		// With no credential on the thread the hidden type Scanner was listed; with the guest's
		// credential it is not.
		AuthUtil.setUserCredential(new Credential(4L, 2L, Collections.emptyList()));
		assertEquals(List.of(), values(util.getHiddenComponentTypeSelectQuery(), "ComponentType", "COMPONENTTYPENAME"));
	}

	@Test
	void departmentAndSiteAssociations() throws Exception {
		// Site 10 is Head Office; the same DepartmentDefinition.SITEID criterion is reused for the
		// department, user and asset-owner associations.
		Criteria headOffice = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), 10L, 0);
		assertEquals(List.of("IT"), values(util.getDepartmentSiteSelectQuery(headOffice), "DepartmentDefinition", "DEPTNAME"));
		assertEquals(List.of(3L), values(util.getUserSiteAssociation(headOffice), "UserDepartment", "USERID"));
		assertEquals(List.of(1L), values(util.getAssetDeptAssociation(headOffice), "ResourceOwner", "RESOURCEOWNERID"));
		assertEquals(List.of("Branch Office", "Head Office"), values(util.getSiteList(null), "SDOrganization", "NAME"));
		// A null value with comparator 0 selects sites with no region, which here is Branch
		// Office.
		assertEquals(List.of("Branch Office"), values(util.getSiteList(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0)), "SDOrganization", "NAME"));
	}
}
