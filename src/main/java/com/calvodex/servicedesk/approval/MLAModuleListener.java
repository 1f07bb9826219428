/*
 * Base class of overridable hooks for one multi-level approval module, where nearly every hook is
 * a no-op or returns a fixed default. The real logic is in two places: building a per-stage
 * approval summary and narrowing the approval history query. getApprovalSummary pages through
 * status comments from newest to oldest and records each stage once, from its newest comment. It
 * then adds the stages it has not placed yet and sorts everything by stage_index;
 * getStageJsonForEntity, stageApprovalStatuses and stageRejectedStatuses are its overridable
 * inputs. modifyApprovalHistoryListQuery reads the module id from the current request's transient
 * values and stores a level-to-stage map back on the request.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods which can be overriden by a module during events.
 */
public abstract class MLAModuleListener {
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {

    }

    public void afterDBEvent(EntityEvent entityEvent) throws Exception {

    }

    public void bulkCompletionEvent(EntityEvent e) throws Exception {

    }

    /**
     * Defaults to false, so delete failures trigger no notification unless a module overrides
     * this.
     */
    public boolean isNotificationNeededForDeleteFailure(){
        return false;
    }

    /**
     * Defaults to true, so the next approval level is triggered automatically unless a module opts
     * out.
     */
    public boolean isAutoTriggerNeededForNextApprovalLevel() {
        return true;
    }

    /**
     * Builds the type from the module name; for example, module "change" gives "Notify_change".
     */
    public String getNotificationType(String module){
        return "Notify_"+module;
    }

    /**
     * Default ignores the module, entity and org role and returns the id of the user making the
     * request.
     */
    public Long getUserIdForOrgRoles(APIRequest apiRequest, String module, Long entityId, JSONObject orgRole) throws Exception {
        return apiRequest.userId;
    }

    public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation, Map<String, List<String>> unresolvedRoles) {
    }

    public void preDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) {
    }

    /**
     * The only abstract member, so every concrete module listener must supply it.
     */
    public abstract String getApprovalReplyInfo() throws Exception;

    public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId){}
    public void preApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId){}
    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId){}
    public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId){}

    public void postResetLevels(APIRequest apiRequest,String module,Long moduleID) {}

    public void preResetLevels(APIRequest apiRequest,String module,Long moduleID) {}

    public void notifyUsersWhenOrgRoleNotResolved(Long moduleId, String levelName, List unresolvedOrgRoles) throws Exception{}

    /**
     * Default false means notification failures are never ignored unless overridden.
     */
    public boolean ignoreNotificationFailure(JSONObject reponse) throws  Exception{
        return false;
    }

    public boolean ignoreApprovalDeletedExceptionForResend(){
        return false;
    }

    /**
     * Returns null when the module's handler, looked up in MultiLevelApprovalUtil.allInstances
     * under "approval_handler", has no stage column.
     */
    public APIResult getApprovalSummary(Long moduleId, String module, APIRequest apiRequest) throws Exception {
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        String stageColumn = mlaModuleHandler.getStageColumn();
        if (stageColumn != null) {
            String URL_SEPERATOR = "/";
            String stageEntityName = module+"_stage";
            String statusComment = "status_comment";
            JSONArray stageJSON;
            // Release stages come from a cache through a bridge loaded by reflection; every other
            // module lists its stages through getStageJsonForEntity.
            if("release".equals(module)) {
                AeSdpBridgeInterface AeSdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                stageJSON = AeSdpBridge.getAllReleaseStageDataFromCache();
            } else {
                stageJSON = getStageJsonForEntity(stageEntityName, apiRequest, moduleId);
            }
            // Holds the stages not yet added to the result; each id is removed when its entry is
            // built, so a stage appears at most once.
            HashSet<Long> stageIds = new HashSet<>(stageJSON.length());
            for (int i = 0; i < stageJSON.length(); i++) {
                stageIds.add(stageJSON.getJSONObject(i).getLong("id"));
            }
            boolean has_more_rows = true;
            // start_index is 1-based and advances by row_count, so pages start at 1, 101, 201 and
            // so on.
            int start_index = 1, row_count = 100;
            Long currentStageId = null, currentStageIndex = null;
            JSONArray resultArray = new JSONArray();

            while (has_more_rows) {
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "id");
                listInfo.put("sort_order", "desc");
                listInfo.put("start_index", start_index);
                listInfo.put("row_count", row_count);
                JSONObject statusCommentsResult;
                JSONArray statusCommentsArray;
                // For module "change" and moduleId 5 this gives "/changes/5/status_comments".
                String statusCommentsURL = URL_SEPERATOR + module+"s" + URL_SEPERATOR + moduleId + URL_SEPERATOR + statusComment+"s";
                statusCommentsResult = SDPAPIUtil.invokeListAPICall(module+"_"+statusComment, listInfo, statusCommentsURL, apiRequest.userId, true, false).er.getResultJSON(EntityOperation.GET);
                statusCommentsArray = statusCommentsResult.optJSONArray(statusComment+"s");
                has_more_rows = statusCommentsResult.optJSONObject("list_info").optBoolean("has_more_rows");
                // The first row of the first page is the newest comment because of the descending
                // id sort, and its stage becomes the current stage. The first page must hold at
                // least one comment, since getJSONObject(0) throws otherwise.
                if(currentStageId == null) {
                    JSONObject stage = statusCommentsArray.getJSONObject(0).getJSONObject("stage");
                    currentStageId = stage.getLong("id");
                    currentStageIndex = stage.getLong("stage_index");
                }
                for (int i = 0; i < statusCommentsArray.length(); i++) {
                    JSONObject statusCommentsJSONObject = statusCommentsArray.getJSONObject(i);
                    JSONObject statusJSONObject = statusCommentsJSONObject.getJSONObject("status");
                    Long statusId = statusJSONObject.getLong("id");
                    JSONObject stage = statusCommentsJSONObject.getJSONObject("stage");
                    Long stageId = stage.getLong("id");
                    Long stageIndex = stage.getLong("stage_index");

                    // A stage is recorded only at its newest comment, and only if its index does
                    // not exceed the current stage's index. Comments on later stages are passed
                    // over, so those stages are later added as upcoming.
                    if (stageIds.contains(stageId) && currentStageIndex >= stageIndex) {
                        stageIds.remove(stageId);
                        JSONArray approvalLevelsArray;
                        String approvalLevelURL = URL_SEPERATOR + module + "s" + URL_SEPERATOR + moduleId + URL_SEPERATOR + "approval_levels";
                        // Lists the stage's non-deleted approval levels, combining deleted = false
                        // with stage.id = stageId, in ascending id order.
                        JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
                        JSONArray children_criteria = new JSONArray();
                        children_criteria.put(MultiLevelApprovalUtil.getInstance().getChildCriteria("stage.id", stageId, "=", "AND"));
                        searchCriteria.put("children", children_criteria);
                        JSONObject levelListInfo = new JSONObject();
                        levelListInfo.put("sort_field", "id");
                        levelListInfo.put("sort_order", "asc");
                        levelListInfo.put("search_criteria", searchCriteria);
                        approvalLevelsArray = SDPAPIUtil.invokeListAPICall(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelListInfo, approvalLevelURL, apiRequest.userId, true, false).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
                        // Computed before the filter below, so a stage whose levels are all
                        // pending still reports has_approvals true with an empty approval_levels
                        // array.
                        boolean hasApproval = approvalLevelsArray.length() > 0;
                        // Walks backwards so that removing an entry never shifts the indices still
                        // to be visited; only denied and approved levels remain.
                        for (int index = approvalLevelsArray.length()-1; index >= 0; index--) {
                            JSONObject approval = approvalLevelsArray.getJSONObject(index);
                            if(!MultiLevelApprovalUtil.denied.equals(approval.getJSONObject("status").getLong("id")) && !MultiLevelApprovalUtil.approved.equals(approval.getJSONObject("status").getLong("id"))) {
                                approvalLevelsArray.remove(index);
                            }
                        }
                        // Precedence is approval status, then rejected status, then current stage,
                        // then visited. With the default empty status lists, the current stage is
                        // "in_progress" and each other commented stage is "visited".
                        String state = "visited";
                        if (stageApprovalStatuses().contains(statusId)) {
                            state = "completed";
                        } else if (stageRejectedStatuses().contains(statusId)) {
                            state = "cancelled";
                        } else if (currentStageId.equals(stageId)) {
                            state = "in_progress";
                        }
                        JSONObject resultObject = new JSONObject();
                        resultObject.put("state", state);
                        resultObject.put("commented_by", statusCommentsJSONObject.getJSONObject("commented_by"));
                        resultObject.put("stage", statusCommentsJSONObject.getJSONObject("stage"));
                        resultObject.put("has_approvals",hasApproval);
                        resultObject.put("commented_on", statusCommentsJSONObject.getJSONObject("commented_on"));
                        resultObject.put("comment", statusCommentsJSONObject.optString("comment"));
                        resultObject.put("status", statusCommentsJSONObject.getJSONObject("status"));
                        resultObject.put("approval_levels", approvalLevelsArray);
                        resultArray.put(resultObject);
                        // Ends only the inner loop; the outer loop keeps fetching pages while
                        // has_more_rows is true.
                        if(stageIds.isEmpty()){
                            break;
                        }
                    }
                }
                // Moves to the next page by row_count rows.
                start_index+=row_count;
            }
            // Covers stages that got no qualifying comment. For example, if the current stage
            // index is 3, a stage with index 2 becomes "skipped" and one with index 5 becomes
            // "upcoming".
            for (int i = 0; i < stageJSON.length(); i++) {
                if(stageIds.isEmpty()){
                    break;
                }
                JSONObject stageObject = stageJSON.getJSONObject(i);
                Long stageId = stageObject.getLong("id");
                Long stageIndex = stageObject.getLong("stage_index");
                if (stageIds.contains(stageId)) {
                    stageIds.remove(stageId);
                    String state;
                    JSONObject resultObject = new JSONObject();
                    state = stageIndex < currentStageIndex ? "skipped" : "upcoming";
                    resultObject.put("state", state);
                    resultObject.put("stage", stageObject);
                    // These entries count levels through getApprovalLevelCount and carry no
                    // approval_levels or comment fields.
                    resultObject.put("has_approvals", MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(moduleId,stageId,module,null) > 0);
                    resultArray.put(resultObject);
                }
            }
            List<JSONObject> resultList = new ArrayList<JSONObject>(resultArray.length());
            for (int i = 0; i < resultArray.length(); i++) {
                resultList.add(resultArray.getJSONObject(i));
            }
            // Orders entries by ascending stage_index; List.sort is stable, so entries with equal
            // indices keep their insertion order.
            resultList.sort((a, b)->
            {
                Long id1 = a.getJSONObject("stage").getLong("stage_index");
                Long id2 = b.getJSONObject("stage").getLong("stage_index");
                return id1.compareTo(id2);
            });
            JSONObject[] sortedArray = new JSONObject[resultList.size()];
            for (int i = 0; i < resultList.size(); i++) {
                sortedArray[i] = resultList.get(i);
            }
            // Wraps the sorted entries as an "approval_summary" entity with an empty message set.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_summary");
            APIResult result = new APIResult(er);
            result.er.setData(sortedArray);
            result.er.addMessages(new EntityMessages());
            return result;
        } else {
            return null;
        }
    }

    /**
     * Default is empty, so no stage is ever "completed" unless a module overrides this.
     */
    protected ArrayList<Long> stageApprovalStatuses() throws Exception {
        return new ArrayList<>();
    }

    /**
     * Default is empty, so no stage is ever "cancelled" unless a module overrides this.
     */
    protected ArrayList<Long> stageRejectedStatuses() throws Exception {
        return new ArrayList<>();
    }

    /**
     * For "change_stage" this calls "change_stages/" and reads the "change_stages" array from the
     * GET result.
     */
    protected JSONArray getStageJsonForEntity(String stageEntityName, APIRequest apiRequest, Long moduleId) throws Exception {
        String stageURL = stageEntityName + "s/";
        return SDPAPIUtil.invokeGetAPI(stageEntityName, null, stageURL, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET).optJSONArray(stageEntityName + "s");
    }

    /**
     * Default null means the module offers no recommended approvers.
     */
    public  List<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) throws Exception {
        return null;
    }

    /**
     * Default allows only a denied level to be marked pending again; the module, level and rule
     * arguments are ignored.
     */
    public boolean canMarkActionedLevelAsPending(Long moduleId,Long approvalLevelId,String configuredRule,Long currentLevelStatusId) throws Exception{
       return MultiLevelApprovalUtil.denied.equals(currentLevelStatusId);
    }

    /**
     * The module comes from the MultiLevelApprovalUtil instance and the module id from the request
     * held by APIContext, not from the apiRequest argument.
     */
    public SelectQuery modifyApprovalHistoryListQuery(ListInfo listInfo, SelectQuery selectQuery,  APIRequest apiRequest) throws Exception{

        String module = MultiLevelApprovalUtil.getInstance().getModule();
        Long moduleId = (Long) APIContext.getAPIRequest().getTransientValue("approval_module_id");
        HashMap<Long,JSONObject> level_stage_map = getLeveltoStageMap(module,moduleId,apiRequest);

        // Stored on the passed request so later steps in the same request can map history rows to
        // stages without listing the levels again.
        apiRequest.setTransientValue("LEVEL_STAGE_MAP", level_stage_map);
        Criteria module_crit = null;
        if(level_stage_map.size() > 0){
            // When levels exist, history is limited to those level ids and sorted by ACTION_DATE.
            module_crit = new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), level_stage_map.keySet().toArray(), 8);
            SortColumn sortColumn = new SortColumn(Column.getColumn("ApprovalHistory", "ACTION_DATE"), false);
            selectQuery.addSortColumn(sortColumn);
        }else{
            // With no levels, the module criterion is built on the single value 0L, so module_crit
            // is never null when it is combined below.
            module_crit = new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), 0L, 0);
        }
        Criteria queryCrit = selectQuery.getCriteria();
        // ANDed with any existing criteria so earlier filters are kept; if none exist, the module
        // criterion is used alone.
        queryCrit = (queryCrit != null) ? queryCrit.and(module_crit) : module_crit;
        selectQuery.setCriteria(queryCrit);
        return selectQuery;
    }

    /**
     * Makes one list call with row_count 100 and maps each level id to its stage object, which is
     * null when the level has no "stage" field.
     */
    protected HashMap getLeveltoStageMap(String module, Long moduleId, APIRequest apiRequest) throws Exception{
        JSONObject listinfo = new JSONObject().put("row_count",100);
        JSONArray levels = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module, moduleId,null,null,null,listinfo,module+"_approval_level");
        HashMap<Long,JSONObject> level_stage_map = new HashMap<>();
        for(int i=0; i<levels.length();i++){
            JSONObject level = levels.optJSONObject(i);
            level_stage_map.put(level.getLong("id"),level.optJSONObject("stage"));
        }
        return level_stage_map;
    }

    /**
     * Default null means no queue is resolved for org roles.
     */
    public Long getQueueIdForOrgRoles(APIRequest apiRequest, String module, Long entityId) throws Exception {
        return null;
    }

    public String getLevelAutoApproveMsg(APIRequest apiRequest) throws Exception {
        // The resource bundle is built for the user reported by ServiceDeskUtil, not from the
        // apiRequest argument.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        return bnd.getString("api.mla.common.level.auto.approve.msg");
    }

    public void postApprovalClarificationAction(Long approvalLevelClarificationId, APIRequest apiRequest){

    }
    public void preApprovalClarificationAction(Long approvalLevelClarificationId, APIRequest apiRequest){

    }

    /**
     * Default returns the notification JSON unchanged, with no module variables replaced.
     */
    public JSONObject replaceModuleVariables(JSONObject notificationJSON, Long id) {
        return notificationJSON;
    }

    /**
     * Default uses the notification type itself as the template name.
     */
    public String getNotificationTemplate(String notificationType) {
        return notificationType;
    }
}
