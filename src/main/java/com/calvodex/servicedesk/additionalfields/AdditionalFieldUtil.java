package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Additional (custom) fields.
 */
public class AdditionalFieldUtil {

	/**
	 * Whether the custom fields of the category keep a picked value as its text rather than its id.
	 */
	public static boolean saveSelectableValueAsText(String categoryName) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), categoryName, 0),
				"SELECTABLE_AS_TEXT"));
	}
}
