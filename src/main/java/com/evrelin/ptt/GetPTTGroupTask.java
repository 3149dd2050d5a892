/*
 * Loads the user's PTT groups from the web service in a background task, optionally wiping the
 * local group and org tables first. Runtime state is copied onto the new groups from the matching
 * groups already in the cache. The cached group list is then replaced, the organizations those
 * groups reference are fetched, and an organization tree is built in the cache. Roots are orgs
 * with no positive parent ID, and each root recursively collects its child orgs and the groups
 * whose org ID matches. A loading dialog is shown before the work and dismissed when it ends or is
 * cancelled; on success the listener is called, and on failure an alert is shown.
 */
package com.evrelin.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evrelin.core.CachedData;
import com.evrelin.core.AppConfig;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.ptt.listener.OnGetPTTGroupsListenser;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Boolean result is true only when loading and tree building finish without an exception, and
 * it picks the branch taken in onPostExecute.
 */
public class GetPTTGroupTask extends AsyncTask<Integer, Integer, Boolean> {

    private Context mcontext;
    private LoadingAnimDialog loadingAnimDialogdialog;

    private boolean mrefreshall=false;

    private OnGetPTTGroupsListenser monGetPTTGroupsListenser;

    /**
     * The dialog is created here so onPreExecute can show it; refreshall decides whether local
     * group and org tables are cleared before reloading.
     */
    public GetPTTGroupTask(Context ctext, boolean refreshall){
        this.mcontext=ctext;
        this.mrefreshall=refreshall;
        loadingAnimDialogdialog=new LoadingAnimDialog(this.mcontext,"正在加载群组信息...",null);
    }


    public void setOnGetPTTGroupsListenser(OnGetPTTGroupsListenser listenser){
        this.monGetPTTGroupsListenser=listenser;
    }

    @Override
    protected Boolean doInBackground(Integer... integers) {
        try{
            // Clearing happens before the network call, so if the download then throws, the local
            // tables stay empty.
            if(this.mrefreshall==true){
                PTTDBManager.clearPttGroups();
                PTTDBManager.clearGroupOrg();
            }

            List<PTTGroup> list= WebServiceRunTime.DoGetUserPTTGroups(AppConfig.isPttGroupOrgByDepart());

            // The match by ID keeps in-memory state (active flag, last active time, speaking
            // status, persons) that downloaded objects lack; groups not yet cached keep their
            // downloaded values.
            for(PTTGroup group : list){
                PTTGroup curgroup=CachedData.getInstance().getPttGroup(group.getID());
                    if(curgroup!=null){
                        group.SetIsActived(curgroup.GetIsActived());
                        group.setLastActiveTime(curgroup.getLastActiveTime());
                        group.setSpeekStatus(curgroup.getSpeekStatus());
                        group.SetPersons(curgroup.GetPersons());
                    }
            }

            // The cache must be replaced before the tree is built, because initChildPttGroup reads
            // groups from the cache rather than from this list.
            CachedData.getInstance().getPttGroups().clear();
            CachedData.getInstance().getPttGroups().addAll(list);

            this.getGroupOrgs(list);

            this.initGroupOrgTree();

            return true;
        }catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("GetPTTGroupTask Error:"+e.toString());
        }

        return false;
    }


    /**
     * Collects distinct positive org IDs and fetches only those orgs, e.g. groups with org IDs 3,
     * 3, 0, 5 give [3, 5]; the cached org list is cleared first, so with no positive IDs it stays
     * empty.
     */
    private void getGroupOrgs(List<PTTGroup> groups) throws Exception{
        if(groups==null){
            return;
        }

        CachedData.getInstance().getPttGroupOrgs().clear();
        List<Integer> orgIds=new ArrayList<>();
        for(PTTGroup group : groups){
            if(group.getOrgID()>0){
                if(!orgIds.contains(group.getOrgID())){
                    orgIds.add(group.getOrgID());
                }
            }
        }
        if(orgIds.size()>0){
            List<GroupOrg> lstorgs= WebServiceRunTime.DoGetOrgs(orgIds,AppConfig.isPttGroupOrgByDepart());
            CachedData.getInstance().getPttGroupOrgs().addAll(lstorgs);
        }
    }

    private void initGroupOrgTree(){
        // Clearing first stops roots from an earlier load from appearing twice.
        CachedData.getInstance().getPttGroupOrgTree().clear();
        CachedData.getInstance().getPttGroupOrgTree().addAll(this.getRootOrgs());
    }

    //获取机构树的根节点
    private List<GroupOrg> getRootOrgs(){
        List<GroupOrg> rootOrgs=new ArrayList<>();
        List<GroupOrg> temData=CachedData.getInstance().getPttGroupOrgs();
        for(GroupOrg org : temData){
            // An org whose parent ID is zero or negative counts as a root; an org whose positive
            // parent is missing from the list is never reached from any root.
            if(org.getPID()<=0){
                rootOrgs.add(org);
                this.initChildOrgs(org);
            }
        }
        return rootOrgs;
    }
    //机构按树状排序，一次取机构的子机构
    private void initChildOrgs(GroupOrg parentOrg){
        this.initChildPttGroup(parentOrg);//取机构的群组放到节点
        List<GroupOrg> temData=CachedData.getInstance().getPttGroupOrgs();
        for(GroupOrg org : temData){
            if(org.getPID()==parentOrg.getID()){
                parentOrg.GetChildOrgs().add(org);
                this.initChildOrgs(org);
            }
        }
    }
    //取机构的群组放到节点
    private void initChildPttGroup(GroupOrg org){
        for(PTTGroup group : CachedData.getInstance().getPttGroups()){
            if(group.getOrgID() == org.getID()){
                org.GetChildPttGroups().add(group);
            }
        }
    }

    //从本地数据库逐级获取群组所属机构及其上级机构
    private List<GroupOrg> getOrgFromLocalDb(List<PTTGroup> groups){
        List<GroupOrg> rooOrgs=new ArrayList<>();

        List<Integer> orgIds=new ArrayList<>();
        for(PTTGroup group : groups){
            if(group.getOrgID()>0){
                if(!orgIds.contains(group.getOrgID())){
                    orgIds.add(group.getOrgID());
                }
            }
        }

        if(orgIds.size()<=0){
            return rooOrgs;
        }

        List<GroupOrg> lstorg=null;
        while(true){
            lstorg=PTTDBManager.getPttGroupOrg(orgIds);
            if(lstorg.size()<=0){
                break;
            }
            rooOrgs.addAll(lstorg);
            //清空上级id集合，加入新的上级id
            orgIds=new ArrayList<>();
            for(GroupOrg temp : lstorg){
                if(temp.getPID()>0){
                    if(!orgIds.contains(temp.getPID())){
                            orgIds.add(temp.getPID());
                        }
                    }
                }
               if(orgIds.size()<=0){
               break;
               }
        }

        return rooOrgs;
    }


    /**
     * Pulls changes in pages starting from the saved sync time; after each page, the last item's
     * UTime becomes both the next request's marker and the stored sync time.
     */
    private void doSyncGroups(){
        try{
            String updateTime= AppConfig.getPttGroupListSyncTime();
            List<PTTGroup> synCGroups=null;
            while(true){
                synCGroups= WebServiceRunTime.DoSyncUserPTTGroups(updateTime);
                if(synCGroups==null || synCGroups.size()<=0){
                    break;
                }

                int synSize=synCGroups.size();
                //取最后一个群组的更新时间
                updateTime=synCGroups.get(synSize-1).getUTime();
                // A blank or null time is not stored, but it is still sent as the marker for the
                // next page.
                if(updateTime!=null && updateTime.trim().length()>0){
                    //保存更新时间
                    AppConfig.setPttGroupListSyncTime(updateTime);
                }

                //修改群组信息保存到本地
                for(PTTGroup modifyGroup : synCGroups){
                    // UType 1 and 2 are saved locally and re-added to the cache, 3 is deleted from
                    // both, and any other value is skipped.
                    if(modifyGroup.getUType()==1 || modifyGroup.getUType()==2){
                        PTTDBManager.saveMyPttGroup(modifyGroup);

                        //内存中存在旧的数据，先移除
                        CachedData.getInstance().getPttGroups().remove(modifyGroup);
                        CachedData.getInstance().getPttGroups().add(modifyGroup);
                    }else if(modifyGroup.getUType()==3){//删除群组数据
                        PTTDBManager.deletePttGroup(modifyGroup.getID());

                        CachedData.getInstance().getPttGroups().remove(modifyGroup);
                    }
                }

                //如果同步的群组数据小于约定数，在数据同步完成
                if(synSize<10){
                    break;
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            LogHelper.write("doSyncGroups Error:"+e.toString());
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(loadingAnimDialogdialog!=null){
            loadingAnimDialogdialog.dismiss();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(loadingAnimDialogdialog!=null){
            loadingAnimDialogdialog.dismiss();
        }

        if(!aBoolean){
            new AlertDialog.Builder(this.mcontext).setTitle("系统提醒").setMessage("加载群组信息失败，请重试！")
                    .setPositiveButton("确定", null).create().show();
        }else{
            if(this.monGetPTTGroupsListenser!=null){
                this.monGetPTTGroupsListenser.OnGetPTTGroups();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
        // load.
        this.loadingAnimDialogdialog.show();
    }
}
