package com.evrelin.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.evrelin.core.CachedData;
import com.evrelin.core.PTTRunTime;
import com.evrelin.media.activity.VideoChatActivity2;
import com.evrelin.media.packet.RequestUploadVideoPacket;
import com.evrelin.media.packet.VCRResultPacket;
import com.evrelin.media.packet.VideoChatRequestPacket;
import com.evrelin.util.LogHelper;

/**
 * Runs after a video request is handled. For a real-time call, the callee answers the caller
 * first. On success it opens VideoChatActivity2 for the peer and channel; on failure it clears the
 * chatting flag and shows an alert.
 */
public class VideoChatLoginTask extends AsyncTask<String, Integer, Boolean> {

    private boolean miscreater;
    private String mfromuseraccount;
    private String mfromusername;
    private int mfromuserid;
    private Context mcontext;
    private VideoChatRequestPacket mvideoChatRequestPacket;//请求视频聊天对象
    private RequestUploadVideoPacket mRequestUploadVideoPacket;//请求上传视频对象
    private int videotype = 1;//1是实时通话、2是请求上传视频

    /**
     * Upload request: only mRequestUploadVideoPacket is set, and onPostExecute reads the channel
     * name from it.
     */
    public VideoChatLoginTask(Context context, boolean iscreater, String otheruseraccount, String otherusername, int otheruserid, RequestUploadVideoPacket mreqpacket) {
        mcontext = context;
        mfromuserid = otheruserid;
        mRequestUploadVideoPacket = mreqpacket;
        mfromuseraccount = otheruseraccount;
        miscreater = iscreater;
        mfromusername = otherusername;
        videotype = 2;//请求视频上传
    }

    /**
     * Real-time call: only mvideoChatRequestPacket is set.
     */
    public VideoChatLoginTask(Context context, boolean iscreater, String otheruseraccount, String otherusername, int otheruserid, VideoChatRequestPacket mreqpacket) {
        mcontext = context;
        mfromuserid = otheruserid;
        mvideoChatRequestPacket = mreqpacket;
        mfromuseraccount = otheruseraccount;
        miscreater = iscreater;
        mfromusername = otherusername;
        videotype = 1;//实时视频通话
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Only the non-creator side of a real-time call sends a result, over TCP with result
            // 0. Creators and upload requests send nothing and go straight to success.
            if (videotype == 1 && !miscreater) {
                VCRResultPacket rp = new VCRResultPacket();
                rp.setResult(0);
                rp.setFromUserAccount(CachedData.getInstance().getLoginUserInfo().getUserAccount());
                rp.setToUserAccount(mfromuseraccount);
                PTTRunTime.getInstance().sendPacket(rp);
            }
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("VideoChatLoginTask.doInBackground Error" + ex.toString());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ret) {
        if (ret) {
            //登录视频服务器成功。
            Intent mintent = new Intent(mcontext, VideoChatActivity2.class);
            mintent.putExtra("otherUserAccount", mfromuseraccount);
            mintent.putExtra("otherUserName", mfromusername);
            mintent.putExtra("otherUserID", mfromuserid);
            // The channel comes from whichever packet the chosen constructor stored; the other one
            // is null.
            mintent.putExtra("ChannelName", videotype == 1 ? mvideoChatRequestPacket.getChannelName() : mRequestUploadVideoPacket.getChannelName());
            mintent.putExtra("VideoType", videotype);
            mcontext.startActivity(mintent);
        } else {
            // No chat screen is opened, so the chatting flag is reset here.
            VideoChatConfig.setVideoChatting(false);
            AlertDialog.Builder d = new AlertDialog.Builder(mcontext);
            d.setTitle("视频通话").setMessage("登录视频服务器失败！").setNegativeButton("确定", null).create().show();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }
}
