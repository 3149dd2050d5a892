/*
 * Loads the user's talk groups off the UI thread behind a loading dialog, then rebuilds the shared
 * group and organisation state in SessionState. The background step can first wipe the local group
 * and org tables. It then fetches groups, copies live state over from groups already in the
 * session, replaces the session group list, fetches the orgs for those groups and links them into
 * a tree under root orgs. The group list must be replaced before the tree is built, because
 * attaching groups to orgs reads it. On completion the dialog closes, then a failure alert shows
 * or the registered callback runs.
 */
package com.evrelin.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.ptt.listener.VoidCallback;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GroupLoadTask extends AsyncTask<Integer, Integer, Boolean> {

    private LoadingAnimDialog loadingDialog;
    private Context context;
    /**
     * When true, the groups and orgs cached in the local database are cleared before fetching.
     */
    private boolean forceRefresh = false;

    public GroupLoadTask(Context _context, boolean _forceRefresh) {
        context = _context;
        forceRefresh = _forceRefresh;
        loadingDialog = new LoadingAnimDialog(context, "正在加载群组信息...", null);
    }

    @Override
    protected void onPreExecute() {
        loadingDialog.show();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {

        // Any exception from here on, including one from the fetch, makes the task return false so
        // the failure alert is shown.
        try {
            if (forceRefresh) {
                PTTDBManager.clearPttGroups();
                PTTDBManager.clearGroupOrg();
            }
            List<PTTGroup> groups = PTTGroupService.fetchUserGroups(AppConfig.isPttGroupOrgByDepart());

            // Carries runtime state onto freshly fetched groups: a group whose ID is already in
            // the session keeps its active flag, last active time, speak status and member list,
            // while groups new to the session keep the fetched values.
            for (PTTGroup group : groups) {
                PTTGroup curGroup = SessionState.getInstance()
                        .getPttGroupById(group.getID());
                if (curGroup == null)
                    continue;
                group.SetIsActived(curGroup.GetIsActived());
                group.setLastActiveTime(curGroup.getLastActiveTime());
                group.setSpeekStatus(curGroup.getSpeekStatus());
                group.SetPersons(curGroup.GetPersons());
            }
            // The list is replaced in place only after the merge loop, because that loop looks up
            // the old entries in this same list.
            SessionState.getInstance().getPttGroups().clear();
            SessionState.getInstance().getPttGroups().addAll(groups);

            loadGroupOrgs(groups);
            rebuildOrgTree();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("GetPTTGroupTask Error:" + e.toString());
            return false;
        }
    }

    /**
     * Collects the distinct positive org IDs of the groups and stores the orgs the service returns
     * for them as the session org list; for example, org IDs 5, 5, 0, 7 give [5, 7]. With no
     * positive IDs the session org list is left empty, so no tree gets built.
     */
    private void loadGroupOrgs(List<PTTGroup> groups) throws JSONException {
        if (groups == null)
            return;
        SessionState.getInstance().getGroupOrgs().clear();
        List<Integer> curGroupOrgs = new ArrayList<Integer>();
        for (PTTGroup group : groups) {
            if (group.getOrgID() > 0
                    && curGroupOrgs.contains(group.getOrgID()) == false)
                curGroupOrgs.add(group.getOrgID());
        }

        if (curGroupOrgs.size() > 0) {
            List<GroupOrg> orgs = PTTGroupService.fetchParentOrgTree(
                    curGroupOrgs, AppConfig.isPttGroupOrgByDepart());
            SessionState.getInstance().getGroupOrgs().addAll(orgs);
        }
    }

    private void rebuildOrgTree() {
        SessionState.getInstance().getDepartGroupOrgs().clear();
        SessionState.getInstance().getDepartGroupOrgs()
                .addAll(collectRootOrgs());
    }

    /**
     * Roots are orgs whose PID is zero or less, and each root has its subtree attached before the
     * list is returned.
     */
    private List<GroupOrg> collectRootOrgs() {
        List<GroupOrg> rootOrgs = new ArrayList<GroupOrg>();

        for (GroupOrg org : SessionState.getInstance().getGroupOrgs()) {
            if (org.getPID() > 0)
                continue;
            rootOrgs.add(org);
            attachChildOrgs(org);
        }
        return rootOrgs;
    }

    /**
     * Attaches this org's groups, then every session org whose PID equals this org's ID, recursing
     * depth first. Parent links must not form a cycle, or the recursion never ends.
     */
    private void attachChildOrgs(GroupOrg org) {

        attachPttGroups(org);
        for (GroupOrg childOrg : SessionState.getInstance().getGroupOrgs()) {
            if (childOrg.getPID() != org.getID())
                continue;
            org.GetChildOrgs().add(childOrg);

            attachChildOrgs(childOrg);
        }
    }

    private void attachPttGroups(GroupOrg org) {
        for (PTTGroup group : SessionState.getInstance().getPttGroups()) {
            if (group.getOrgID() != org.getID())
                continue;
            org.GetChildPttGroups().add(group);
        }
    }

    /**
     * Pulls incremental group changes page by page starting from the stored sync time. After each
     * page it advances the time to the last item's UTime and saves it. It keeps going while a page
     * holds 10 or more items, and any failure is only logged.
     */
    private void syncGroups() {
        try {
            String syncTime = AppConfig.getPttGroupListSyncTime();

            int count = 0;
            do {
                List<PTTGroup> groups = PTTGroupService.syncGroups(syncTime);
                if (groups == null || groups.size() <= 0)
                    break;

                count = groups.size();
                syncTime = groups.get(count - 1).getUTime();
                if (syncTime != null && syncTime.trim().length() > 0) {
                    AppConfig.setPttGroupListSyncTime(syncTime);
                }

                for (PTTGroup group : groups) {

                    // 1、2：新增或更新；3：删除
                    if (group.getUType() == 1
                            || group.getUType() == 2) {
                        PTTDBManager.saveMyPttGroup(group);
                        // Removing an equal entry before adding keeps a single copy of the group
                        // in the session list.
                        SessionState.getInstance().getPttGroups().remove(group);
                        SessionState.getInstance().getPttGroups().add(group);
                    } else if (group.getUType() == 3) {
                        PTTDBManager.deletePttGroup(group.getID());
                        SessionState.getInstance().getPttGroups().remove(group);
                    }

                }

            } while (count >= 10);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("doSyncGroups Error:" + e.toString());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onCancelled() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onGroupsLoaded(result);
    }

    private VoidCallback callback;

    public void setOnGroupsLoadListener(VoidCallback listener) {
        this.callback = listener;
    }

    /**
     * 加载群组完成后的处理
     */
    protected void onGroupsLoaded(Boolean success) {
        if (loadingDialog != null)
            loadingDialog.dismiss();

        if (!success) {
            new AlertDialog.Builder(context).setTitle("系统提醒")
                    .setMessage("加载群组信息失败，请重试！")
                    .setPositiveButton("确定", null).create().show();

        } else {
            if (callback != null)
                callback.onDone();
        }
    }
}
