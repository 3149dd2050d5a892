/*
 * Loads every member of one PTT group from the server in the background and, on success, hands the
 * group to a listener on the UI thread. doInBackground pages through
 * WebServiceRunTime.DoGetPTTGroupPersons and collects the pages into a new list. Only then does it
 * swap that list into the group, so an exception during fetching leaves the previous members in
 * place.
 */
package com.evrelin.ptt;

import android.content.Context;
import android.os.AsyncTask;

import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.ptt.listener.OnGetPttGroupPersonListener;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class GetPTTGroupPersonTask extends AsyncTask<Integer, Integer, Boolean> {
    private Context mContext;
    private PTTGroup pttgroup;
    private OnGetPttGroupPersonListener mOnGetPttGroupPersonListener;


    public GetPTTGroupPersonTask(Context context,PTTGroup pttgroup) {
        this.mContext = context;
        this.pttgroup=pttgroup;
    }

    public void setOnGetPttGroupPersonListener(OnGetPttGroupPersonListener listenser) {
        this.mOnGetPttGroupPersonListener = listenser;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        return getGroupPerson(pttgroup);
    }

    /**
     * Returns true for a null group, since there is nothing to load, and false when any exception
     * occurs.
     */
    private  boolean getGroupPerson(PTTGroup group)
    {
        try
        {
            // The expected size of a full page; a shorter page ends the loop. For example, pages
            // of 80, 80 and 15 take three requests and yield 175 members. A full final page costs
            // one extra request, which returns empty.
            int pagesize=80;
            if(group==null)return true;

            long dodate = System.currentTimeMillis();

            List<PersonInfo> personinfos=new ArrayList<PersonInfo>();
            int lastID = 0;
            int loopcount=0;
            while (true) {
                loopcount++;
                List<PersonInfo> talkGroupPersonList = WebServiceRunTime
                        .DoGetPTTGroupPersons(group.getID(), lastID);
                int count = 0;
                if (talkGroupPersonList != null
                        && talkGroupPersonList.size() > 0) {
                    count = talkGroupPersonList.size();
                    // The last member's ID is the cursor for the next request.
                    lastID = talkGroupPersonList.get(count - 1).getID();
                    for (PersonInfo personInfo : talkGroupPersonList) {
                        personInfo.setGroupID(group.getID());

                    }

                    personinfos.addAll(talkGroupPersonList);
                } else {
                    break;
                }
                if (count < pagesize) {
                    break;
                }

            }
            // The old list is cleared before being replaced, so any other holder of that same list
            // object sees it empty.
            if(group.GetPersons()!=null)
            {
                group.GetPersons().clear();
            }
            group.SetPersons(personinfos);
            LogHelper.write("getGroupPerson Use Time:" + (System.currentTimeMillis() - dodate)+",loopcount="+loopcount);

        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("GetPTTGroupPersonTask.getGroupPerson Error:" + e.toString());
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result) {
            LogHelper.write("getGroupPerson fail.");
        }else{
            if (mOnGetPttGroupPersonListener != null) {
                mOnGetPttGroupPersonListener.OnGetPttGroupPerson(pttgroup);
            }
        }

    }


}
