/*
 * Manages custom report folders, report records, their schedules, report column metadata and
 * report settings through the persistence layer, with a few servlet-facing entry points that read
 * request parameters and write results to the response or to request attributes. Most reads build
 * a select query (often through getQuery, which aliases the primary key as "id"), run it with
 * SDQueryExecutor into a LinkedHashMap of RowMaps, and then narrow it in memory with filterHashMap
 * instead of adding further SQL conditions. Folder and report deletion first gather the affected
 * reports and their schedule instance ids, then delete the report rows, then remove the schedules
 * and finally the folder, writing a system log entry with the accumulated details. addORUpdate
 * keeps ReportColumnDetails in step with a custom field across every matching report submodule,
 * updating an in-memory copy of that table as it inserts or renames rows. Callers obtain the
 * shared object through getInstance.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The constructor is protected, so outside this class and its subclasses an instance comes only
 * from getInstance.
 */
public class ReportDataUtil {

    /**
     * ReportUtil singleton captured once at construction; getInstanceIds reads schedule mappings
     * through it and deleteReport sends the delete notification mail through it.
     */
    protected final ReportUtil reportUtil;

    protected ReportDataUtil() {
        this.reportUtil = ReportUtil.getInstance();
    }

    /**
     * Holds the instance built by the first getInstance call; every later call returns this same
     * object.
     */
    private static ReportDataUtil reportDataUtil = null;
    /**
     * Asks ServiceDeskUtil for the class registered under "REPORT_DATA_UTIL"; if that lookup
     * throws (including a ClassCastException when the result is not a ReportDataUtil) the error is
     * logged, and if it yields null a plain ReportDataUtil is built instead, so the method returns
     * a non-null object.
     */
    public static ReportDataUtil getInstance() {
        if (reportDataUtil == null) {
            try {
                reportDataUtil = (ReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while instantiating ReportDataUtil : ", ex);
            }
            if (reportDataUtil == null) {
                reportDataUtil = new ReportDataUtil();
            }
        }
        return reportDataUtil;
    }

    /**
     * Column alias given to primary-key columns in the queries built here (isExistingFolder,
     * getQuery, addORUpdate, the hyperlink query), so rows can be read back under the single name
     * "id"; it is also the key addORUpdate reads from columnAliasRow and the name reported by
     * updateReportColumnDetails.
     */
    private final String id = "id";
    private static Logger logger = Logger.getLogger(ReportDataUtil.class.getName());

    /**
     * This method will return true or false depends on folder name is exists or not
     *
     * @param folderId
     * @param folderName
     * @return
     * @throws Exception
     */
    private boolean isExistingFolder(final Long folderId, String folderName) throws Exception {
        // Only the name and the aliased id are selected, because the caller needs no more than
        // whether any row comes back.
        final SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID", id));

        final Column column1 = Column.getColumn("CustomReport_Folder", "FOLDER_NAME");
        // The name is trimmed before matching, as createNewFolder trims it before saving, so "
        // Sales " and "Sales" count as the same folder; a null folderName throws
        // NullPointerException here.
        Criteria cri = new Criteria(column1, folderName.trim(), 0, false);

        // updateReportFolder passes the edited folder's own id here, adding a second FOLDER_ID
        // condition combined with and; createReportFolder and the create path pass null, so only
        // the name is matched.
        if (folderId != null) {
            final Column column2 = Column.getColumn("CustomReport_Folder", "FOLDER_ID", id);
            cri = cri.and(column2, folderId, 1);
        }
        sqi.setCriteria(cri);

        // applying helpdesk criteria
        MDHSettings.getInstance().updateHelpdeskCriteria(sqi);

        LinkedHashMap<Long, RowMap<String, Object>> dataMap = SDQueryExecutor.execQuery(sqi, HashDSTransformer.getTransformer(), true);

        // Any returned row means the name is already taken under the current helpdesk criteria.
        return dataMap.size() > 0;
    }

    public String createNewFolder(String folderName, String folderDesc, final Long ownerId) throws Exception {
        // Trimming here keeps stored names consistent with the trimmed comparison done in
        // isExistingFolder.
        if(folderName != null){
            folderName = folderName.trim();
        }
        try {
            // A null description is stored as an empty string, so FOLDER_DESC is never set to null
            // on creation.
            folderDesc = folderDesc == null ? "" : folderDesc;
            final ResourcesUtil pr = ResourcesUtil.getInstance();

            final DataObject DO = pr.constructDataObject();
            final Row folderRow = new Row("CustomReport_Folder");
            folderRow.set("FOLDER_NAME", folderName);
            folderRow.set("FOLDER_DESC", folderDesc);
            // OWNERID is set only when an owner is given; with a null owner the row is inserted
            // without that column set.
            if (ownerId != null) {
                folderRow.set("OWNERID", ownerId);
            }

            DO.addRow(folderRow);
            ResourcesUtil.getInstance().add(DO);
            // FOLDER_ID is never set above; it is read from the same Row after the add, so the
            // insert must have filled in the generated key, otherwise toString throws. The
            // returned id is a string such as "305".
            return folderRow.get("FOLDER_ID").toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown, so callers still see the original failure.
            throw e;
        }
    }

    /**
     * This method will create report folder and updates reflects to user
     *
     * @param req
     * @param res
     * @param userId
     * @throws Exception
     */
    public void createReportFolder(final HttpServletRequest req, final HttpServletResponse res, final Long userId) throws Exception {
        // Parameters are read unvalidated; a missing folder_name reaches isExistingFolder as null.
        String folder_name = req.getParameter("folder_name");
        String folder_desc = req.getParameter("folder_desc");
        final PrintWriter pout = res.getWriter();

        // The response body is the new folder id on success or the literal "NA" when the name is
        // already used; the writer is closed either way.
        if (!isExistingFolder(null, folder_name)) {
            pout.print(createNewFolder(folder_name, folder_desc, userId));
        } else {
            pout.print("NA");
        }
        pout.close();
    }

    private void updateFolder(final Long folderId, final String folderName, final String folderDesc, final Long ownerId) throws Exception {
        // Loads every column of the one folder row so the old name and description can be compared
        // after the update.
        final SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));

        final Column column1 = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
        Criteria cri = new Criteria(column1, folderId, 0);

        sqi.setCriteria(cri);
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "*"));

        final DataObject dObject = DataAccessUtil.getInstance().get(sqi);

        // When no row matches folderId nothing is written and nothing is logged.
        if (dObject.containsTable("CustomReport_Folder")) {
            final Iterator it = dObject.getRows("CustomReport_Folder");

            if (it.hasNext()) {
                final Row userRow = (Row) it.next();
                final String oldFolderName = (String) userRow.get("FOLDER_NAME");
                String oldFolderDesc = (String) userRow.get("FOLDER_DESC");
                // A null stored description is treated as "" so the equals comparison below does
                // not throw.
                if (oldFolderDesc == null) {
                    oldFolderDesc = "";
                }
                userRow.set("FOLDER_NAME", folderName);
                userRow.set("FOLDER_DESC", folderDesc);

                Long userId = (Long) userRow.get("OWNERID");
                // OWNERID is replaced only when the current owner is set and is not -1; folders
                // whose owner is null or -1 keep that value.
                if (userId != null && userId != -1) {
                    userRow.set("OWNERID", ownerId);
                }

                // The row change is marked on the DataObject before ResourcesUtil persists that
                // DataObject.
                dObject.updateRow(userRow);
                ResourcesUtil.getInstance().update(dObject);
                // Logging rule: a description-only change logs the current name; a rename logs old
                // and new names whether or not the description also changed; when neither changed,
                // no log entry is written. Example: "Ops" to "Ops" with a new description takes
                // the first branch, "Ops" to "Infra" takes the second.
                if (!oldFolderDesc.equals(folderDesc) && oldFolderName.equals(folderName)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder",
                        "Report Folder Edited \nFolder ID: " + folderId + "\nFolder Name: " + folderName, "Edit Initiated", 2, 2);
                } else if (!oldFolderName.equals(folderName)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder", "Report Folder Edited \nFolder ID: " + folderId + "\nOld Folder Name: " + oldFolderName + "\nNew Folder Name: " + folderName, "Edit Initiated", 2, 2);
                }
            }
        }
    }

    /**
     * This method will update the modified report folder details
     *
     * @param req
     * @param userId
     * @throws Exception
     */
    public void updateReportFolder(final HttpServletRequest req, final Long userId, Boolean canModify) throws Exception {
        try {
            // Bundle built from the request so error texts are localised for the caller.
            SDResourceBundle bnd = new SDResourceBundle(req);
            // Without a folderId, or when canModify is false, the request is handled as creation
            // of a new folder.
            if (req.getParameter("folderId") != null && canModify) {
                final Long folderId = new Long(req.getParameter("folderId"));
                final String folderName = req.getParameter("folderName");

                if (isExistingFolder(folderId, folderName)) {
                    // On a name clash the localised error is set and a DataAccessException is
                    // thrown only to jump to the outer catch, which skips the update; the method
                    // then still refreshes the folder JSON below.
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    throw new DataAccessException();
                }

                final String folderDesc = req.getParameter("folderDesc");

                try {
                    updateFolder(folderId, folderName, folderDesc, userId);
                } catch (Exception e) {
                    // A database duplicate-key failure is shown with the same localised message as
                    // the pre-check, so both paths produce one error text; other failures expose
                    // their raw message.
                    if (e.getMessage().contains("Duplicate entry")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            } else {
                String folderName = req.getParameter("folderName");

                if (isExistingFolder(null, folderName)) {
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    throw new DataAccessException();
                }

                final String folderDesc = req.getParameter("folderDesc");

                try {
                    createNewFolder(folderName, folderDesc, userId);
                } catch (Exception e) {
                    // On creation the persistence layer's insert failure text is mapped to the
                    // localised duplicate-folder message.
                    if (e.getMessage().contains("Exception occured while inserting rows")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are only printed; the caller learns of them through the "error" request
            // attribute.
            ex.printStackTrace();
        }
        getReportFolderDetails(null, null, userId);
        // folderJSON is set on every call, after success or failure, so the page can always redraw
        // its folder list.
        req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
    }

    private boolean isMatched(RowMap<String,Object> rowMap, HashMap<String,Object> filterMap){
        // An AtomicBoolean holds the result because the lambda cannot assign a local variable; it
        // starts true and any mismatch flips it.
        AtomicBoolean matched = new AtomicBoolean(true);
        filterMap.forEach((column, value) -> {
            // Every filter entry must equal the row's value for that column. Example: filter
            // {CATEGORY=a, PARAMETER=b} against row {CATEGORY=a, PARAMETER=c} gives false.
            // Comparison uses equals, so a Long filter value does not match an Integer in the row.
            if(!(rowMap.get(column).equals(value))){
                matched.set(false);
            }
        });
        return matched.get();
    }

    /**
     * Filters LinkedHashMap with given filterMap
     * @param dataMap LinkedHashMap to filter
     * @param filterMap Filter Map
     * @return Filtered LinkedHashMap
     */
    private LinkedHashMap<Long,RowMap<String,Object>> filterHashMap(LinkedHashMap<Long,RowMap<String,Object>> dataMap, HashMap<String,Object> filterMap){
        // Builds a new map; the input map is left unchanged.
        return dataMap.entrySet().stream().filter(dataMapEntry -> {
            RowMap<String,Object> rowMap = dataMapEntry.getValue();
            return isMatched(rowMap,filterMap);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Single-column form of the filter; for example ("FOLDER_ID", 12L) keeps only rows whose
     * FOLDER_ID equals 12L.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> hashMap,String column,Object value){
        HashMap<String,Object> filterMap = new HashMap<>(4);
        filterMap.put(column,value);
        return filterHashMap(hashMap,filterMap);
    }

    private boolean hasReports(final Long folderId) throws Exception {
        // Reads the whole CustomReport_Details table and filters in memory rather than counting in
        // SQL.
        LinkedHashMap<Long,RowMap<String,Object>> dataMap = getReports();
        dataMap = filterHashMap(dataMap,"FOLDER_ID",folderId);
        return dataMap.size() > 0;
    }

    public boolean isDefaultReport(final Long reportId) throws Exception {
        // The report is looked up by its map key, which is the primary-key value read through
        // getQuery.
        final RowMap<String,Object> report = getReports().get(reportId);
        if(report != null){
            final Long ownerId = report.getLong("OWNERID");
            // A report counts as default when it has no owner or the owner is -1; an unknown
            // report id returns false.
            return (ownerId == null || ownerId.equals(-1L));
        }
        return false;
    }

    public HashMap getReportFolderDetails(String viewName, Long folderID, Long userId) throws Exception {
        // The query, with its column aliases such as "ReportType ID", "Folder" and "OwnerID",
        // comes from CustomReportUtil; the keys read from each row below must match those aliases.
        SelectQueryImpl sql = CustomReportUtil.getInstance().getReportItemsQuery(viewName, folderID, userId);
        HashMap hash = new LinkedHashMap();

        // Both permission flags are read once before the loop rather than for every row.
        boolean isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
        boolean isSiteAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");

        MDHSettings.getInstance().updateHelpdeskCriteria(sql);        
        LinkedHashMap<Long,RowMap<String,Object>> dataMap = SDQueryExecutor.execQuery(sql,HashDSTransformer.getTransformer(),true);

        for(Object key:dataMap.keySet()){
            RowMap<String,Object> rowMap = dataMap.get(key);
            ReportHomeView rhv = new ReportHomeView();
            rhv.report_id = rowMap.getLong("id");
            rhv.report_type_id = Integer.parseInt(rowMap.get("ReportType ID").toString());
            rhv.report_name = rowMap.getString("Name");
            rhv.report_desc = rowMap.getString("Description");
            rhv.report_folder = rowMap.getString("Folder");
            rhv.report_priviledge = rowMap.getBoolean("Public report");

            boolean isAPISupported = APIReportUtil.getInstance().isAPISupported(rowMap.getLong("MODULE_ID"));
            rhv.isAPISupported = isAPISupported;

            String owner = rowMap.getString("Owner");
            // Reports with no owner name show the resource key for the system user instead of
            // null.
            rhv.owner = owner == null ? "sdp.reports.customReport.systemuser" : owner;
            boolean reportOwner = false;
            Long ownerId = rowMap.getLong("OwnerID");
            // Ownership is decided by OwnerID matching userId; a null OwnerID never counts as
            // owned.
            if (ownerId != null && ownerId.equals(userId)) {
                reportOwner = true;
            }
            // Delete is allowed for any owned (non-null owner) report when access is not
            // restricted, and under restricted access only for the caller's own reports.
            if ((ownerId != null) && (!isRestrictedAccess || reportOwner)) {
                rhv.candelete = true;
            }
            // Under restricted access, default reports lose edit rights unless the install has the
            // MSP license and the user is a site admin. Example: restricted, MSP license, not site
            // admin means !isSiteAdmin is true, so canEdit becomes false for a default report.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && ((!ServiceDeskUtil.isMSPLicense()) || (!isSiteAdmin))) {
                if (isDefaultReport(rhv.report_id)) {
                    rhv.canEdit = false;
                }
            }
            // For users without SDAdmin, reports of type 2 that they do not own can be neither
            // edited nor deleted.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                if (!reportOwner && 2 == rhv.report_type_id) {
                    rhv.canEdit = false;
                    rhv.candelete = false;
                }
            }
            Vector<ReportHomeView> v;
            // Reports are grouped into one Vector per folder name, in the order the query returned
            // them; the map keys are folder names, not ids.
            if (hash.get(rhv.report_folder) != null) {
                v = (Vector) hash.get(rhv.report_folder);
            } else {
                v = new Vector<ReportHomeView>();
            }
            v.add(rhv);
            hash.put(rhv.report_folder, v);
        }
        // The flags tell applyReorder whether the call covered all folders (no folderID) and all
        // views (no viewName).
        hash = ReportHome.getInstance().applyReorder(hash, (folderID == null), (viewName == null));
        return hash;
    }

    /**
     * This method will delete the specified report folder and reflects to existing user
     *
     * @param folderId
     * @param ownerId (user.fk)
     * @throws Exception
     */
    private void deleteReportFolder(final Long folderId, final Long ownerId) throws Exception {
        // Text appended to the system log entry written after the folder is deleted.
        String log = "";
        if (folderId != null) {
            Vector reportIds = null;
            // Maps folder id strings to names; the name is needed to find this folder's group in
            // hashFolderDetails, which is keyed by folder name.
            final HashMap hashFolderNames = getFolderNames(ownerId);
            HashMap<Long, Vector> hashInstance = null;
            HashMap hashFolderDetails = getReportFolderDetails(null, folderId, ownerId);
            final Object folder_Name = hashFolderNames.get(folderId.toString());

            // Report ids and their schedule instance ids are gathered here, before any delete
            // runs, while the report and mapping rows still exist.
            if (hashFolderDetails.get(folder_Name.toString()) != null) {
                hashInstance = new HashMap<>();
                reportIds = (Vector) hashFolderDetails.get(folder_Name.toString());
                final Iterator report_It = reportIds.iterator();
                while (report_It.hasNext()) {
                    ReportHomeView rhv = (ReportHomeView) report_It.next();
                    Long report_Id = rhv.report_id;
                    Vector instanceVector = getInstanceIds(report_Id);
                    hashInstance.put(report_Id, instanceVector);
                }
            }

            final SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));

            final Column column1 = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
            Criteria cri = new Criteria(column1, folderId, 0);

            // Users without SDAdmin may only target folders they own; SDAdmin users can delete any
            // folder.
            if (ownerId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                final Column column2 = Column.getColumn("CustomReport_Folder", "OWNERID");
                cri = cri.and(column2, ownerId, 0);
            }

            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID"));

            final DataObject dObject = DataAccessUtil.getInstance().get(sqi);

            // When the folder is missing or owned by someone else the lookup returns no folder
            // rows and the deletion is refused.
            if (!dObject.containsTable("CustomReport_Folder")) {
                throw new Exception("You can't delete this folder");
            }

            final Iterator it = dObject.getRows("CustomReport_Folder");

            if (it.hasNext()) {

                // deleting reports in this folder
                if (hasReports(folderId)) {
                    final Column column3 = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                    cri = new Criteria(column3, folderId, 0);
                    ResourcesUtil.getInstance().delete(cri);
                }

                // deleting schedules of the reports in this folder
                if (hashFolderDetails.get(folder_Name.toString()) != null) {
                    Iterator report_It = reportIds.iterator();
                    if (report_It.hasNext()) {
                        log = log.concat("\nAlso the following associated reports and schedules are deleted\n");
                    }
                    while (report_It.hasNext()) {
                        ReportHomeView rhv = (ReportHomeView) report_It.next();
                        final String report_Name = rhv.report_name;
                        final Long report_Id = rhv.report_id;
                        log = log.concat("Report Name: " + report_Name + "(" + report_Id + ")");
                        Vector<Long> instanceIds = hashInstance.get(report_Id);
                        // Only instance ids returned by getInstanceIds are removed; schedules
                        // whose tasks are shared with other reports were never collected.
                        if (!instanceIds.isEmpty()) {
                            log = log.concat(" and its asociated schedule InstanceIDs are: " + hashInstance.get(report_Id));
                            for (Long instanceId : instanceIds) {
                                // Each instance id is turned into its schedule id, and that
                                // schedule and its chained sub-schedules are deleted.
                                deleteExistingCalendarSchedules(getScheduleID(instanceId));
                            }
                        }
                        log = log.concat(" || ");
                    }
                }

                final Column column4 = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
                cri = new Criteria(column4, folderId, 0);

                // The same owner restriction as the lookup above is applied again to the delete
                // itself.
                if (ownerId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    final Column column5 = Column.getColumn("CustomReport_Folder", "OWNERID");
                    cri = cri.and(column5, ownerId, 0);
                }

                try {
                    ResourcesUtil.getInstance().delete(cri);
                    // The log entry names the folder and, when reports existed, every deleted
                    // report and its schedule instance ids.
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "\nReport Folder deleted\nFolder Name: " + folder_Name + "\nFolder ID: " + folderId + log, "Delete Initiated", 2, 3);
                } catch (Exception e) {
                    // The failure is rethrown with only its message, which deleteReportFolder(req,
                    // userId) shows in the "error" attribute.
                    throw new Exception(e.getMessage());
                }
            } else {
                throw new Exception("You can't delete this folder, may be created by some other user...");
            }
        }
    }

    /**
     * This method will return all the associated instance ids for the specified reportid
     * @param reportId
     * @return Vector
     * @throws Exception
     */
    private Vector getInstanceIds(Long reportId) throws Exception {
        Vector v = new Vector();
        // One mapping row per schedule task attached to this report.
        final DataObject reportScheduleMappingDo = reportUtil.getReportScheduleMappingDO(reportId);
        for (final Iterator itr = reportScheduleMappingDo.getRows("ReportScheduleMapping"); itr.hasNext();) {
            final Long taskId = ((Row) itr.next()).getLong("TASKID");
            // Fetches every mapping row for the same task across all reports; after stepping past
            // one row, a second row means another report shares the task.
            Iterator taskItr = reportUtil.getReportScheduleMapping().getRows("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), taskId, 0));
            taskItr.next();
            // An instance id is collected only for tasks used by this report alone. Example: task
            // 7 mapped to reports 10 and 11 is skipped when deleting report 10, so report 11 keeps
            // its schedule.
            if (!taskItr.hasNext()) {
                final DataObject dObject = DataAccessUtil.getInstance().get("ReportScheduleTask", new Criteria(Column.getColumn("ReportScheduleTask", "TASKID"), taskId, 0));
                if (dObject.containsTable("ReportScheduleTask")) {
                    final Row userRow = dObject.getRow("ReportScheduleTask");
                    v.add((Long) userRow.get("INSTANCE_ID"));
                }
            }
        }
        return v;
    }

    /**
     * Returns the SCHEDULE_ID of the first Task_Input row for the instance, or null when there is
     * none.
     */
    public Long getScheduleID(final Long instanceId) throws Exception {
        final Column column = new Column("Task_Input", "INSTANCE_ID");
        Criteria cri = new Criteria(column, instanceId, 0);
        Long scheduleID = null;
        final DataObject dObject = ResourcesUtil.getInstance().get("Task_Input", cri);
        if (dObject.containsTable("Task_Input")) {
            final Iterator it = dObject.getRows("Task_Input");
            if (it.hasNext()) {
                final Row userRow = (Row) it.next();
                scheduleID = (Long) userRow.get("SCHEDULE_ID");
            }
        }
        return scheduleID;
    }

    /**
     * Reads the two sub-schedule ids of a composite schedule; returns null when scheduleId has no
     * Composite row, which ends the walk in deleteExistingCalendarSchedules.
     */
    public Long[] getScheduleIDs(final Long scheduleId) throws Exception {
        final Long[] subScheduleIds = new Long[2];
        final Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        final Criteria cri = new Criteria(column, scheduleId, 0);
        final DataObject dObject = ResourcesUtil.getInstance().get("Composite", cri);
        if (dObject.containsTable("Composite")) {
            final Iterator it = dObject.getRows("Composite");
            if (it.hasNext()) {
                final Row userRow = (Row) it.next();
                subScheduleIds[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
                subScheduleIds[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
                return subScheduleIds;
            }
        }
        return null;
    }

    public void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {
        Vector<Long> v = new Vector<Long>();
        v.add(scheduleId);
        Long tmp[] = null;
        // Follows the chain through the first sub-schedule only. Example: S1 is composite of S2
        // and S3, S2 is composite of S4 and S5, S4 is not composite; v becomes [S1, S2, S3, S4,
        // S5] and the loop stops at S4.
        while ((tmp = getScheduleIDs(scheduleId)) != null) {
            v.add(tmp[0]);
            v.add(tmp[1]);
            scheduleId = tmp[0];
        }
        // All collected schedule ids are removed in a single delete on the Schedule table.
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), v.toArray(), 8);
        ResourcesUtil.getInstance().delete(c);
    }

    public boolean deleteReport(final Long userId, final Long reportId, boolean deleteAll) throws Exception {
        String log = "";
        // Report details are read before anything is removed, so the name, folder and owner are
        // available for the checks and the log entry.
        HashMap hashReport = APIReportData.getInstance().getReportInformation(reportId);
        Long folder_Id = (Long) hashReport.get("FOLDER_ID");
        String report_Name = hashReport.get("REPORT_NAME").toString();
        HashMap hashFolderNames = getFolderNames(folder_Id);
        Object folder_Name = hashFolderNames.get(folder_Id.toString());

        if (reportId == null) {
            return false;
        } else if ("-1".equals(hashReport.get("OWNERID"))) {
            return false;
        }

        // With deleteAll the method also removes the report's exclusive schedules, its compiled
        // file and sends the delete notification; with false only the report row is removed and
        // logged.
        if (deleteAll) {
            final Vector<Long> instanceIds = getInstanceIds(reportId);
            if (!instanceIds.isEmpty()) {
                log = log.concat("\nAlso the following schedule instanceIds are deleted: " + instanceIds);
            }

            for (Long instanceId : instanceIds) {
                deleteExistingCalendarSchedules(getScheduleID(instanceId));
            }

            // The compiled file path is <root>/reports/<userId>/<reportId>.jasper, for example
            // root/reports/5/1201.jasper; it is built from the caller's userId.
            String jasper_file = SDDataManager.getInstance().getRootDir();
            jasper_file = jasper_file + File.separator + "reports" + File.separator + userId;
            jasper_file = jasper_file + File.separator + reportId + ".jasper";

            // File.delete returns false instead of throwing when the file is absent, so a missing
            // compiled file does not stop the delete.
            new File(jasper_file).delete();

            // report delete notification mail
            reportUtil.sendMailNotification(hashReport, Boolean.FALSE, userId);
        }

        // The report row is removed by REPORTID after schedules and files have been handled.
        final Column column1 = Column.getColumn("CustomReport_Details", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);
        ResourcesUtil.getInstance().delete(cri);

        // The log entry includes the folder name and, for a full delete, the removed schedule
        // instance ids.
        ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Deleted \nReportID: " + reportId + "\nReportName: " + report_Name + "\nFolder ID: " + folder_Id + "\nFolder Name: " + folder_Name + log, "Report Deleted", 2, 3);
        return true;
    }

    public void deleteReport(final PrintWriter pout, final Long reportId, final Long userId) throws Exception {
        // Always performs the full delete; the response body is the deleted report id, or "false"
        // when deleteReport refused, and the writer is closed afterwards.
        if (deleteReport(userId, reportId, true)) {
            pout.print(reportId);
        } else {
            pout.print(false);
        }
        pout.close();
    }

    public void deleteReportFolder(final HttpServletRequest req, final Long userId) throws Exception {
        try {
            // A missing or non-numeric folder_id fails in the Long constructor and is reported
            // through the same "error" attribute as other failures.
            deleteReportFolder(new Long(req.getParameter("folder_id")), userId);
        } catch (Exception e) {
            e.printStackTrace();
            req.setAttribute("error", e.getMessage());
        }
        // The folder JSON is refreshed whether or not the delete succeeded.
        req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
    }

    private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
        // Returns null when the field is mapped to no report modules; addORUpdate then either
        // stops or matches on the table name alone.
        Criteria moduleCrit = null;
        ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
        if (!reportIds.isEmpty()) {
            moduleCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportIds.toArray(), 8);
        }
        return moduleCrit;
    }

    public SelectQueryImpl getQuery(String tableName) throws Exception {
                // Builds a select of every column of the named table from its metadata, so callers
                // get full rows without listing columns.
                TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
                List<String> columnList = definition.getColumnNames();
                List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();
                // Only single-column primary keys are supported; a composite key makes this throw
                // a bare Exception.
                if (pKeyColumns.size() > 1) {
                    throw new Exception();
                }
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                String pKeyColumn = pKeyColumns.get(0);
                for (String columnName : columnList) {
                        if (columnName.equals(pKeyColumn)) {
                                // The primary-key column is selected under the alias "id" and
                                // every other column under its own name.
                                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName, id));
                                continue;
                        }
                        selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
                }
                // Helpdesk criteria are applied here, so every caller of getQuery and
                // getHashFromCache sees only rows of the current helpdesk.
                MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
                return selectQuery;
        }

    public void addORUpdate(HashMap<String, Object> columnAliasRow, HashMap hMap, ArrayList<String> allServiceTables) throws Exception {
        // The entity that owns the custom field; it is compared below with the entity ids in hMap
        // to pick display-name prefixes.
        final Long entityID = CustomModuleUtil.getEntityIDForField((Long) columnAliasRow.get(id));
        String tableName = (String) (columnAliasRow.get("TABLENAME"));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID", id));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_ALIAS"));

        // Report submodules are matched by the field's table name; fields of the WorkOrder_Fields
        // and WorkOrder_Multi_Fields tables also match the submodules of their Arc_ counterparts,
        // so both receive the column.
        Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
        if (tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), 0));
        } else if (tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"), 0));
        }

        // The match is narrowed to modules linked to this field; when none are linked and the
        // field has a CATEGORY_ID, nothing is added.
        Criteria moduleCriteria = getSubModuleCriteriaForField((Long) columnAliasRow.get(id));
        if (moduleCriteria != null) {
            criteria = criteria.and(moduleCriteria);
        } else if (columnAliasRow.get("CATEGORY_ID") != null) {
            return;
        }
        selectQuery.setCriteria(criteria);
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        LinkedHashMap<Long, RowMap<String, Object>> reportSubModules = SDQueryExecutor.execQuery(selectQuery, 
																	HashDSTransformer.getTransformer(), true);
        // The whole ReportColumnDetails table is loaded once and kept current in memory below, so
        // later loop steps see columns added or renamed earlier in the same call.
        LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails = SDQueryExecutor.execQuery(getQuery("ReportColumnDetails"),
																	HashDSTransformer.getTransformer(), true); 
		
        // Without any matching submodule there is nothing to add or rename.
        if (reportSubModules == null || reportSubModules.isEmpty()) {
            return;
        }
        String columnName = (String) columnAliasRow.get("COLUMNNAME");
        String displayName = (String) columnAliasRow.get("ALIASNAME");

        // Outside the asset build, service and service-catalog fields may get a changed display
        // name from a bridge class loaded by name, so the column label is not a duplicate.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            if (allServiceTables.contains(tableName) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                displayName = sdpBridge.getModfiedUDFDisplayNameIfHasDuplicate(tableName, columnName, displayName);
            }
        }
        
        Iterator<Map.Entry<Long, RowMap<String, Object>>> it = reportSubModules.entrySet().iterator();

        // dispName keeps the base name; displayName receives the Tech_, SupportRep_ or User_
        // prefix for each submodule.
        final String dispName = displayName;
        String dType = (String) columnAliasRow.get("ADMINLABEL");
        String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
        CustomModuleConstants.CustomFieldType cusFieldType = null;
        // An unrecognised FIELD_TYPE makes getFieldType throw IllegalArgumentException; the type
        // is then null and the selectable branch below is never taken.
        try{
            cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
        }catch(IllegalArgumentException e){
            cusFieldType = null;
        }
        // reportId is the module currently being filled and orderId the next ORDERID in it; both
        // reset when the module changes.
        Long reportId = null,orderId = null;
        while (it.hasNext()) {
            Map.Entry<Long, RowMap<String, Object>> entry = it.next();
            RowMap<String, Object> row = entry.getValue();
            // hMap must contain orguserid, userid and technicianid, since their values are
            // compared with equals; technician-add-field submodules get the Tech_ prefix
            // (SupportRep_ under the SCP license) for org-user, user and technician entities.
            if ("techAddFds".equals(row.get("TABLE_ALIAS")) && (hMap.get("orguserid").equals(entityID) || (hMap.get("userid").equals(entityID)))) {
                displayName = "Tech_" + dispName;
                if (ServiceDeskUtil.isSCPLicense()) {
                    displayName = "SupportRep_" + dispName;
                }
            } else if (hMap.get("technicianid").equals(entityID) && "techAddFds".equals(row.get("TABLE_ALIAS"))) {
                displayName = "Tech_" + dispName;
                if (ServiceDeskUtil.isSCPLicense()) {
                    displayName = "SupportRep_" + dispName;
                }
            } else if (hMap.get("technicianid").equals(entityID) && !"techAddFds".equals(row.get("TABLE_ALIAS"))) {
                continue;
            }
            // The user-add-field submodule always gets the User_ prefix.
            if ("userAddFds".equals(row.get("TABLE_ALIAS"))) {
                displayName = "User_" + dispName;
            }
            HashMap<String,Object> filterMap = new HashMap<>(2);
            filterMap.put("COLUMN_NAME",columnName);
            filterMap.put("SUBMODULE_ID",row.get(id));
            // An existing column is identified by its column name plus this submodule's id.
            LinkedHashMap<Long, RowMap<String, Object>> temp = filterHashMap(reportColumnDetails,filterMap);
            if (temp != null && temp.size() > 0) {
                Map.Entry<Long, RowMap<String, Object>> tempEntry = temp.entrySet().iterator().next();

                // For an existing column only DISPLAY_NAME is updated, both in the database and in
                // the in-memory table.
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportColumnDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), tempEntry.getKey(), 0));
                updateQuery.setUpdateColumn("DISPLAY_NAME", displayName);
                ResourcesUtil.getInstance().update(updateQuery);

                reportColumnDetails.get(tempEntry.getKey()).put("DISPLAY_NAME",displayName);
            } else {
                Long tempReportId = (Long) row.get("MODULE_ID");
                // ORDERID restarts at the module's current maximum plus one whenever the module
                // changes. Example: maximum 40 gives 41 for the first added column, then 42 for
                // the next submodule of the same module.
                if(reportId == null || !(reportId.equals(tempReportId))){
                    reportId = tempReportId;
                    orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId) + 1L;
                }
                // The thread-local flag is set for org-user fields, or for account fields under
                // MSP or SCP with no HELPDESKID, and removed in every other case, so a value from
                // an earlier loop step does not carry into this insert.
                if (hMap.get("orguserid").equals(entityID) || (ServiceDeskUtil.isMSPOrSCP() && hMap.get("accountid").equals(entityID) && (((Long) columnAliasRow.get("HELPDESKID")) == null))) {
                    MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");
                } else {
                    MDHThreadLocal.removeAdditionalInfo("is_user_submodule");
                }

				DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                Row columnDetailRow = new Row("ReportColumnDetails");
                columnDetailRow.set("SUBMODULE_ID", row.get(id));
                columnDetailRow.set("COLUMN_NAME", columnName);
                columnDetailRow.set("DISPLAY_NAME", displayName);
                // New columns start visible, with no mapped submodule (-1) and the next order
                // number; the post-increment leaves orderId ready for the next insert.
                columnDetailRow.set("DISPLAY_STATUS", Boolean.TRUE);
                columnDetailRow.set("MAP2SUBMODULE", -1L);
                columnDetailRow.set("ORDERID", orderId ++);

                String categoryName = null;
                if (columnAliasRow.get("CATEGORY_ID") != null) {
                    // The category name is fetched through the API framework only for fields that
                    // belong to a category.
                    JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), (Long) columnAliasRow.get("CATEGORY_ID"));
                    categoryName = jsonObject.getString("name");
                }

                // A selectable field stored as an id is added hidden, typed Long, pickable and
                // mapped to the submodule named "*_<field id>", or -1 when none exists. This
                // applies when its category does not keep selectable values as text, or when the
                // column is not a UDF_CHAR column.
                if(cusFieldType != null && cusFieldType.isSelectable() && ((categoryName != null && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName)) || !columnName.contains("UDF_CHAR"))){
                    columnDetailRow.set("DISPLAY_STATUS", Boolean.FALSE);
                    columnDetailRow.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                    columnDetailRow.set("PICKSTATUS", Boolean.TRUE);

                    Long map2submodule = ReportAPI.getInstance().getSubModuleID(reportId, "*_" + columnAliasRow.get(id));
                    map2submodule = (map2submodule != null ? map2submodule : -1L);
                    columnDetailRow.set("MAP2SUBMODULE", map2submodule);
                } else if (dType.contains("Text Field")) {
                    columnDetailRow.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.String")));
                    // String fields are pickable only for single-line, pick-list and radio field
                    // types.
                    if (fieldType.contains("Single Line") || (fieldType.contains("Pick List")) || (fieldType.contains("Radio"))) {
                        columnDetailRow.set("PICKSTATUS", Boolean.TRUE);
                    }
                } else if (dType.contains("Numeric Field")) {
                    columnDetailRow.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                } else if (dType.contains("Date")) {
                    columnDetailRow.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.util.Date")));
                } else if (dType.contains("Cost Field")) {
                    columnDetailRow.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                } else if (dType.contains("Decimal")) {
                    columnDetailRow.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                } else if (dType.contains("Boolean")) {
                    columnDetailRow.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Boolean")));
                }

                DO.addRow(columnDetailRow);
                // The inserted rows returned by add are merged into the in-memory table so later
                // loop steps can find them.
                updateReportColumnDetails(ResourcesUtil.getInstance().add(DO), reportColumnDetails);
            }
        }
    }

    /**
     * Copies each inserted row, column by column per the table metadata, into a RowMap stored
     * under its primary-key value.
     */
    private void updateReportColumnDetails(DataObject newFields,LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails) throws DataAccessException, MetaDataException, SQLException{
        String tableName = "ReportColumnDetails";
		Iterator iterator = newFields.getRows(tableName);
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> columnList = definition.getColumnNames();
        List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();
        String pkColumn = pKeyColumns.get(0);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            int uniqColumnCount = 0;
            RowMap<String, Object> rowMap = new RowMap<>();
            for (String columnName : columnList) {
                if(pkColumn.equals(columnName)){
                    uniqColumnCount++;
                }
                rowMap.put(columnName,row.get(columnName));
            }
            // The primary-key column must occur exactly once among the metadata column names;
            // otherwise an SQLException is thrown and the in-memory table is not updated for that
            // row.
            if(uniqColumnCount != 1){
                throw new SQLException("UNIQUE KEY: \"" + id + "\" Not Found");
            }
            reportColumnDetails.put(row.getLong(pkColumn),rowMap);
        }
    }

	 public String getReportConfigParamValue(String category,String parameter) throws Exception
	 {
			 String paramValue = null;
			 // Reads the whole configuration table and filters by category and parameter in
			 // memory.
			 LinkedHashMap<Long, RowMap<String, Object>> dataMap = getHashFromCache("ReportModuleConfiguration");
			HashMap<String,Object> filterMap = new HashMap<String,Object>();
			filterMap.put("CATEGORY",category);
			filterMap.put("PARAMETER",parameter);
			 dataMap = filterHashMap(dataMap,filterMap);

			 Iterator<Map.Entry<Long, RowMap<String, Object>>> iter = dataMap.entrySet().iterator();
			 // Returns the first matching PARAMVALUE, or null when the pair is unknown.
			 if(iter.hasNext())
			 {
					 RowMap<String, Object> value = iter.next().getValue();
					 paramValue = (String)value.get("PARAMVALUE");
			 }
			 return paramValue;
	 }

	 public boolean updateReportConfigParamValue(String category, String parameter, String value) throws Exception
	 {
			 // A null value is refused without touching the database.
			 if(value==null)
			 {
					 return false;
			 }
			 String existingValue = getReportConfigParamValue(category, parameter);
			 // Only existing parameters are updated; an unknown category and parameter pair
			 // returns false and nothing is inserted.
			 if(existingValue!=null)
			 {
					 // The update runs only when the value differs; an unchanged value is logged
					 // and still reported as success.
					 if(!existingValue.equals(value))
					 {
							 UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportModuleConfiguration");
							 Criteria criteria = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), category, 0);
							 criteria = criteria.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), parameter, 0);
							 updateQuery.setCriteria(criteria);
							 updateQuery.setUpdateColumn("PARAMVALUE", value);
							 ResourcesUtil.getInstance().update(updateQuery);
					 }
					 else
					 {
							 logger.log(Level.INFO, "New value is same as existing value hence skipping db update");
					 }
					 return true;
			 }
			 return false;
	 }



    public  LinkedHashMap<Long, RowMap<String, Object>> getReportFolders() throws Exception {
        return getHashFromCache("CustomReport_Folder");
    }

    public  LinkedHashMap<Long, RowMap<String, Object>> getReports() throws Exception {
        return getHashFromCache("CustomReport_Details");
    }

    public LinkedHashMap<Long,RowMap<String,Object>> getHashFromCache(String tableName) throws Exception {
        // Runs getQuery for the table on each call and returns the rows keyed by primary key.
        return SDQueryExecutor.execQuery(getQuery(tableName),HashDSTransformer.getTransformer(),true);
    }

    public LinkedHashMap<Long,RowMap<String,Object>> getEmptyReportFolders() throws Exception {
        // emptyFolders starts as the full folder map, so each folder holding at least one report
        // can be removed from it.
        final LinkedHashMap<Long,RowMap<String,Object>> reports = getReports(), folders = getInstance().getReportFolders(), emptyFolders = getInstance().getReportFolders();
        emptyFolders.putAll(folders);
        for (Object reportId : reports.keySet()) {
            final RowMap<String,Object> report = reports.get(reportId);
            final Long folderId = report.getLong("FOLDER_ID");
            // After the loop only folders with no reports remain; removing an id that is already
            // gone has no effect.
            emptyFolders.remove(folderId);
        }
        return emptyFolders;
    }

    /**
     * Return the map of folder ids to folder names.
     *
     * @return
     * @throws Exception
     */
    public HashMap getFolderNames(Long ownerId) throws Exception {
        // Shortcut that lists folders without the selectAll filtering.
        return getFolderNames(ownerId, false);
    }

    public HashMap getFolderNames(String[] folderId) throws Exception {
        // Shortcut for id strings without the selectAll filtering.
        return getFolderNames(folderId, false);
    }

    /**
     * Collects the ids of folders visible to ownerId and passes them on for name lookup and
     * ordering.
     */
    public HashMap getFolderNames(Long ownerId, boolean selectAll) throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        // Folders are joined to their reports so that report ownership and visibility decide which
        // folders appear.
        sql.addJoin(new Join("CustomReport_Folder", "CustomReport_Details", new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"}, 1));
        // A distinct FOLDER_ID column keeps one row per folder even when it holds many reports.
        final Column cc = Column.getColumn("CustomReport_Folder", "FOLDER_ID").distinct();
        cc.setColumnName("FOLDER_ID");
        cc.setColumnAlias("FOLDER_ID");
        cc.setTableAlias("CustomReport_Folder");
        sql.addSelectColumn(cc);
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));

        String[] tmp_ids = null;

        // Base condition: reports with owner -1 or owned by ownerId.
        Column column = Column.getColumn("CustomReport_Details", "OWNERID");
        Criteria cri = new Criteria(column, "-1", 0);

        column = Column.getColumn("CustomReport_Details", "OWNERID");
        cri = cri.or(new Criteria(column, ownerId, 0));

        Criteria critIsPublic = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), Boolean.TRUE, 0);

        // Under restricted access public reports count only when owned by a technician associated
        // with ownerId for "Assets"; otherwise any public report counts.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            final ArrayList users = getAllAssociatedTechnicians(ownerId, "Assets");
            if (users.size() > 0) {
                Column own = new Column("CustomReport_Details", "OWNERID");
                cri = cri.or(new Criteria(own, users.toArray(), 8).and(critIsPublic));
            }
        } else {
            cri = cri.or(critIsPublic);
        }

        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // Under restricted access the whole condition built so far is also combined with a
            // REPORTTYPE_ID condition on 2.
            cri = cri.and(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2L, 1);
        }

        // Folders owned by ownerId are or-ed in last, outside the conditions above.
        cri = cri.or(Column.getColumn("CustomReport_Folder", "OWNERID"), ownerId, 0);
        sql.setCriteria(cri);

        final DataObject dObject = DataAccessUtil.getInstance().get(sql);

        // Ids are joined with commas and split back into a String[]; with no rows the array stays
        // null.
        StringBuilder folderIds = null;
        if (dObject.containsTable("CustomReport_Folder")) {
            final Iterator it = dObject.getRows("CustomReport_Folder");

            while (it.hasNext()) {
                final Row userRow = (Row) it.next();

                if (folderIds == null) {
                    folderIds = new StringBuilder(userRow.get("FOLDER_ID").toString());
                } else {
                    folderIds.append(",").append(userRow.get("FOLDER_ID").toString());
                }
            }
        }
        if (folderIds != null) {
            tmp_ids = folderIds.toString().split(",");
        }
        return getFolderNames(tmp_ids, selectAll);
    }

    public HashMap getFolderNames(String[] folderId, boolean selectAll) throws Exception {
        Long[] folderIdValues = null;
        // Null entries and the text "null" are skipped; folderIdValues keeps the input length, so
        // skipped slots stay null at the end.
        if (folderId != null) {
            folderIdValues = new Long[folderId.length];
            int i = 0;
            for (String id : folderId) {
                if ((id != null) && !"null".equals(id)) {
                    folderIdValues[i++] = new Long(id);
                }
            }
        }
        return getFolderNames(folderIdValues, selectAll);
    }

    public HashMap getFolderNames(final Long[] folderIds, boolean selectAll) throws Exception {
        final HashMap<String, Object> hash = new LinkedHashMap<>();
        List<Long> folderIdList = null;
        // folderIds filter the result only when selectAll is true; with selectAll false every
        // folder in the user's ordering is listed.
        if (selectAll && (folderIds != null)) {
            folderIdList = Arrays.asList(folderIds);
        }

        // The user's saved ordering drives both which folders appear and their order; without a
        // saved ordering the map stays empty.
        final String reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization(ReportHome.report_Reorder, ReportHome.reorderJSON);
        final LinkedHashMap<Long, RowMap<String, Object>> folders = getInstance().getReportFolders();

        if (reorderJSONStr != null) {
            final JSONObject reorderJSON = new JSONObject(reorderJSONStr);
            int reorderJSONLength = reorderJSON.length();
            // The ordering JSON uses the keys "0", "1", ... for positions, so folders are added in
            // saved position order.
            for(int jsonIter = 0; jsonIter < reorderJSONLength; jsonIter++) {
                JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
                final Long folderId = folder.getLong(ReportHome.folderID);
                // With selectAll, folders whose saved report list is empty are skipped, as are
                // folders not among folderIds.
                if ((selectAll && (folder.getJSONObject(ReportHome.reportJSON).length() == 0)) || ((folderIdList != null) && !folderIdList.contains(folderId))) {
                    continue;
                }

                final HashMap<String, Object> folderMap = folders.get(folderId);
                // Folders present in the ordering but no longer in CustomReport_Folder are left
                // out.
                if (folderMap != null) {
                    hash.put(folderId.toString(), folderMap.get("FOLDER_NAME"));
                }
            }
        }
        List list = hideReportFoldersBasedOnModules();
        // Users without SDAdmin also lose folders rejected by their permissions, in addition to
        // those of disabled modules.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            List<String> rList = CustomReportUtil.getInstance().getRejectFilesListBasedOnPermission();
            list.addAll(rList);
        }
        if (list.size() > 0) {
            hideReportFolder(hash, list);
        }
        return hash;
    }

    /**
     * Returns folder-name resource keys to hide for each disabled module; these are compared with
     * stored folder names, not ids.
     */
    public List hideReportFoldersBasedOnModules() throws Exception {
        List<String> list = new ArrayList<>();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            list.add("sdp.folder.servicerequests");
            list.add("sdp.folder.incidentrequests");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            list.add("sdp.folder.allproblems");
            list.add("sdp.folder.pendingproblems");
            list.add("sdp.folder.completedproblems");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            list.add("sdp.folder.allchanges");
            list.add("sdp.folder.pendingchanges");
            list.add("sdp.folder.completedchanges");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
            list.add("sdp.folder.allreleases");
        }

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            list.add("sdp.header.purchase");
        }

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
            list.add("sdp.header.contracts");
        }

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            list.add("sdp.inventory.assets.all");
            list.add("sdp.folder.auditreport");
            list.add("sdp.folder.WSreport");
            list.add("sdp.folder.software");
            list.add("sdp.folder.servers");
            list.add("sdp.folder.allcomputers");
            list.add("sdp.report.default.faqreports");
        }

        // The CI history folder is hidden only when both CMDB and Assets are disabled.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            list.add("sdp.folder.cihistoryreport");
        }

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            list.add("sdp.folder.projects");
        }

        return list;
    }

    private void hideReportFolder(HashMap hash, List folderNames) {
        ArrayList<String> list = new ArrayList<>();
        // Matching ids are collected first and removed in a second loop, since removing during the
        // keySet iteration would throw ConcurrentModificationException.
        for (Object o : hash.keySet()) {
            String folderId = o.toString();
            // Folders are matched by their stored name, which for built-in folders is the resource
            // key listed in hideReportFoldersBasedOnModules.
            if (folderNames.contains(hash.get(folderId).toString())) {
                list.add(folderId);
            }
        }

        for (String id : list) {
            hash.remove(id);
        }
    }

    public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
        DataObject widgetDO = null;
        try {
            // A null reportId, or any query failure (printed only), returns null.
            if (reportId != null) {
                SelectQueryImpl widgetSql = new SelectQueryImpl(new Table("Widgets"));
                String[] joinCol1 = {"WIDGETID"};
                String[] joinCol2 = {"WIDGETID"};
                // Widgets are joined to ReportWidget on WIDGETID so the result holds both the
                // widget rows and their report links.
                Join reportWidgetJoin = new Join("Widgets", "ReportWidget", joinCol1, joinCol2, 1);
                widgetSql.addJoin(reportWidgetJoin);
                
                widgetSql.addSelectColumn(Column.getColumn("Widgets", "*"));
                widgetSql.addSelectColumn(Column.getColumn("ReportWidget", "*"));
                
                Column reportCol = Column.getColumn("ReportWidget", "REPORTID");
                Criteria widgetCriteria = new Criteria(reportCol,reportId, 0);
                
                widgetSql.setCriteria(widgetCriteria);
                widgetDO = DataAccessUtil.getInstance().get(widgetSql);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return widgetDO;
    }
    
    public void addWidgetDetailsToSavedReport(DataObject widgetDO, boolean isPrivate, Long userId) throws Exception {
        // For a private copy, ReportWidget rows matching the CREATEDBY condition on userId are
        // removed and the remaining ones are marked not public.
        if (isPrivate) {
            Criteria othersCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, 1);
            widgetDO.deleteRows("ReportWidget", othersCriteria);

            if (!widgetDO.isEmpty() && widgetDO.containsTable("ReportWidget")) {
                Iterator itr = widgetDO.getRows("ReportWidget");
                while (itr.hasNext()) {
                    Row reportWidgetRow = (Row) itr.next();
                    reportWidgetRow.set("ISPUBLIC", false);
                }
            }
        }
        
        try {
            // Widget rows and their ReportWidget rows are copied into a new DataObject and added
            // as a single insert; failures are printed and not rethrown.
            if (!widgetDO.isEmpty() && widgetDO.containsTable("ReportWidget")) {
                DataObject newWidgetDO=ResourcesUtil.getInstance().constructDataObject();
                Iterator widgetItr = widgetDO.getRows("Widgets");
                while (widgetItr.hasNext()) {
                    newWidgetDO.addRow((Row)widgetItr.next());
                }
                widgetItr = widgetDO.getRows("ReportWidget");
                while (widgetItr.hasNext()) {
                    newWidgetDO.addRow((Row)widgetItr.next());
                }
                ResourcesUtil.getInstance().add(newWidgetDO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public DataObject getReportCriterias() throws Exception {
    	// Cache-aside: the whole ReportCriteria table is loaded on a cache miss and stored under
    	// "REPORT_CRITERIAS" with an empty table list.
    	DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIAS",new ArrayList(),true);
	    if(dObj == null){
	    	dObj = DataAccessUtil.getInstance().get("ReportCriteria", null);
		    CacheManager.getCacheRepository().addToCache("REPORT_CRITERIAS", dObj, new ArrayList<>());
	    }
	    return dObj;
    }
    /**
     * Same cache-aside pattern as getReportCriterias, for the whole ReportCriteriaType table.
     */
    public DataObject getReportCriteriaTypes() throws Exception {
    	DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIA_TYPES", new ArrayList(),
    			true);
    	if(dObj == null){
			dObj = DataAccessUtil.getInstance().get("ReportCriteriaType", null);
    		CacheManager.getCacheRepository().addToCache("REPORT_CRITERIA_TYPES", dObj, new ArrayList<>());
    	}
    	return dObj;
    }
    /**
     * Same cache-aside pattern, for the whole RDTDefinition table.
     */
    public DataObject getReportDataTypes() throws Exception {
    	DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPES", new ArrayList(),
    			true);
    	if(dObj == null){
    		dObj = DataAccessUtil.getInstance().get("RDTDefinition", null);
    		CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPES", dObj, new ArrayList<>());
    	}
    	return dObj;
    }
    public Integer getCriteriaId(String dataType, String criteriaName) throws Exception {
        Integer dt = null;
        Integer criteriaId = null;
        // Java type names map to criteria type ids: String and Text give 1, Long, Integer and
        // Double give 2, Boolean 3, Date 4. Example: "java.lang.Double" with criteriaName "is"
        // looks up type 2. An unlisted type leaves dt null.
        if ("java.lang.String".equals(dataType) || "javax.lang.Text".equals(dataType)) {
            dt = 1;
        } else if ("java.lang.Long".equals(dataType) || "java.lang.Integer".equals(dataType) || "java.lang.Double".equals(dataType)) {
            dt = 2;
        } else if ("java.lang.Boolean".equals(dataType)) {
            dt = 3;
        } else if ("java.util.Date".equals(dataType)) {
            dt = 4;
        }
        DataObject dataObject = getReportCriterias();
        Criteria criteria = new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_TYPEID"), dt, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_NAME"), criteriaName, 0));
        
        // Rows are filtered from the cached DataObject, not from the database.
        Iterator itr = dataObject.getRows("ReportCriteria", criteria);
        if (itr.hasNext()) {
            Row row = (Row) itr.next();
            // The first matching row's value at column index 1 is parsed as an Integer; with no
            // match the method returns null.
            criteriaId = Integer.parseInt(row.get(1).toString());
        }
        return criteriaId;
    }
    
    public boolean handleUDFDelete(Long moduleId,ArrayList<String> udfIds){
        try {
            // Each id is prefixed "udf_fields.", the same form getAPINameForUDF produces, so ids
            // match the stored column names.
            String[] udfId = new String[udfIds.size()];
            int i = 0;
            for (String id : udfIds) {
                udfId[i++] = "udf_fields." + id;
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
            sql.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, 0));

            // A subquery of this module's report ids limits every delete below to reports of
            // moduleId.
            DerivedColumn column = new DerivedColumn("REPORTID", sql);

            // Each report part that can reference a column (display columns, date filters, filter
            // columns, grouping, sorting, totals) is cleared of the removed fields.
            DeleteQuery deleteQuery = new DeleteQueryImpl("CustomReport_DisplayCols");
            Criteria criteria = new Criteria(Column.getColumn("CustomReport_DisplayCols", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_DisplayCols", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("CustomReport_DateFilter");
            criteria = new Criteria(Column.getColumn("CustomReport_DateFilter", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("CustomReportFilterColumns");
            criteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("CustomReport_Grouping");
            criteria = new Criteria(Column.getColumn("CustomReport_Grouping", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Grouping", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("CustomReport_Sorting");
            criteria = new Criteria(Column.getColumn("CustomReport_Sorting", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Sorting", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("CustomReport_ColsToTotal");
            criteria = new Criteria(Column.getColumn("CustomReport_ColsToTotal", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_ColsToTotal", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            // Chart settings are cleared where any of their column-name fields refers to a removed
            // field.
            deleteQuery = new DeleteQueryImpl("PieChartProperties");
            criteria = new Criteria(Column.getColumn("PieChartProperties", "FIRST_GROUP_COLUMNNAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("PieChartProperties", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("BarChartProperties");
            criteria = new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP1_COLUMNNAME"), udfId, 8);
            criteria = criteria.or(new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP2_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("BarChartProperties", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("LineChartProperties");
            criteria = new Criteria(Column.getColumn("LineChartProperties", "LINEYCOUNT_COULMNNAME"), udfId, 8);
            criteria = criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEXGROUP_COLUMNNAME"), udfId, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEXDATE_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("LineChartProperties", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("AreaChartProperties");
            criteria = new Criteria(Column.getColumn("AreaChartProperties", "AREAYCOUNT_COLUMNNAME"), udfId, 8);
            criteria = criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXGROUP_COLUMNNAME"), udfId, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXDATE_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("AreaChartProperties", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("TimeChartProperties");
            criteria = new Criteria(Column.getColumn("TimeChartProperties", "TIMEYCOUNT_COLUMNNAME"), udfId, 8);
            criteria = criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXGROUP_COLUMNNAME"), udfId, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXDATE_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("TimeChartProperties", "REPORTID"), column, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            
            return true;
        } catch (Exception e) {
            // Any failure returns false after logging; the caller gets no exception.
            logger.log(Level.SEVERE, "UDF Fields stored in reports are not deleted.");
            e.printStackTrace();
            return false;
        }
    }
    
    public HashMap<String, String> getAPIHyperLinkConfiguration(final Long moduleId) throws Exception {
        final HashMap<String, String> hyperLinkDetails = new HashMap<>();
        // The joined hyperlink configuration is cached under "API_REPORT_URL_CONFIG" and tied to
        // both source tables.
        LinkedHashMap<Long, RowMap<String, Object>> map = (LinkedHashMap<Long, RowMap<String, Object>>) CacheUtil.getFromCache("API_REPORT_URL_CONFIG");
        if (map == null) {
            final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("APICustomReport_HyperLinkConfiguration"));
            final Join join = new Join("APICustomReport_HyperLinkConfiguration", "APICustomReport_HyperLink", new String[]{"URL_ID"}, new String[]{"URL_ID"}, 1);
            sql.addJoin(join);
            // HREF_ID is aliased to "id" to key the result map.
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration", "HREF_ID", id));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration", "MODULE_ID"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration", "COLUMN_NAME"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLink", "URL"));
            logger.log(Level.FINE, "HYPERLINK QUERY -- " + sql);
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            map = SDQueryExecutor.execQuery(sql, HashDSTransformer.getTransformer(), true);
            logger.log(Level.INFO, "HYPERLINK Row Map : " + map);
            CacheUtil.addToCache("API_REPORT_URL_CONFIG", map, Arrays.asList("APICustomReport_HyperLinkConfiguration", "APICustomReport_HyperLink"));
        }
       for (final Long id : map.keySet()) {
            final RowMap<String, Object> rowMap = map.get(id);
            // Only rows of the requested module are kept, mapped from column name to URL; a later
            // row with the same column name replaces an earlier one.
            if (moduleId.longValue() == rowMap.getLong("MODULE_ID").longValue()) {   
                hyperLinkDetails.put(rowMap.get("COLUMN_NAME").toString(), rowMap.get("URL").toString());
            }
        }
        return hyperLinkDetails;
    }
    
    public ArrayList getAllAssociatedTechnicians(final Long userID, final String module) throws Exception {
        // Delegates to ServiceDeskUtil; getFolderNames uses it to widen public-report visibility
        // under restricted access.
        return ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(userID, module);
    }

	public String getAPINameForUDF(String apiName, String tablename, String moduleName){
		// tablename and moduleName are ignored; the result is "udf_fields." plus apiName, for
		// example "udf_fields.udf_char1".
		return "udf_fields." + apiName;
	}

	public String getAPINameForNACase(String apiColumnName){
		// Returns the text before the first dot, for example "udf_fields.udf_char1" gives
		// "udf_fields"; a name with no dot comes back whole.
		return apiColumnName.split("[.]")[0];
	}
}
