package com.evrelin.main.support.device2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.MainMenuButton;
import com.evrelin.core.entity.MainBtnWeb;
import com.evrelin.core.callback.StateListener;
import com.evrelin.im.IMService;
import com.evrelin.im.listener.IMUnReadCountListener;
import com.evrelin.main.activity.MainBtnViewHelper.AudioRecordBtn;
import com.evrelin.main.activity.MainBtnViewHelper.ButtonPage;
import com.evrelin.main.activity.MainBtnViewHelper.CaseReportBtn;
import com.evrelin.main.activity.MainBtnViewHelper.CommandCenterBtn;
import com.evrelin.main.activity.MainBtnViewHelper.ContactsBtn;
import com.evrelin.main.activity.MainBtnViewHelper.DialBtn;
import com.evrelin.main.activity.MainBtnViewHelper.GroupLocationBtn;
import com.evrelin.main.activity.MainBtnViewHelper.GroupTalkRecordBtn;
import com.evrelin.main.activity.MainBtnViewHelper.IMBtn;
import com.evrelin.main.activity.MainBtnViewHelper.SmsBtn;
import com.evrelin.main.activity.MainBtnViewHelper.UploadPicBtn;
import com.evrelin.main.activity.MainBtnViewHelper.UploadVideoBtn;
import com.evrelin.main.activity.MainBtnViewHelper.WarningInfoBtn;
import com.evrelin.main.activity.MainBtnViewHelper.WebMainBtn;
import com.evrelin.main.listener.AudioRecordStatusListener;
import com.evrelin.main.service.AudioRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import evrelin.talkback.R;

/**
 * @description: 主界面按钮弹窗显示
 */
public class MainButtonDialog {

    /**
     * 创建弹窗
     */
    public static Dialog createDialog(Context ctx){

        final Context context = ctx;

        final ArrayMap<String, Object> tagMap = new ArrayMap<>();

        View view = LayoutInflater.from(context).inflate(R.layout.layout_viewpager, null);

        ViewPager vp = view.findViewById(R.id.viewPager);

        List<MainMenuButton> list = new ArrayList<>();

        if (AppConfig.getMainBtnDailSet() > 0) {//电话
            DialBtn btn = new DialBtn(context, AppConfig.getMainBtnDailSet());
            list.add(btn);
            tagMap.put("MainBtn_Dail", btn);
        }
        if (AppConfig.getMainBtnAddressSet() > 0) {
            ContactsBtn btn = new ContactsBtn(context, AppConfig.getMainBtnAddressSet());
            list.add(btn);
        }
        if (AppConfig.getMainBtnSmsSet() > 0) {
            SmsBtn btn = new SmsBtn(context, AppConfig.getMainBtnSmsSet());
            list.add(btn);
            tagMap.put("MainBtn_SMS", btn);
        }
        if (AppConfig.getMainBtnUploadPicSet() > 0) {
            UploadPicBtn btn = new UploadPicBtn(context, AppConfig.getMainBtnUploadPicSet());
            list.add(btn);
            tagMap.put("MainBtn_UploadPic", btn);
        }
        if (AppConfig.getMainBtnWarningSet() > 0) {
            WarningInfoBtn btn = new WarningInfoBtn(context, AppConfig.getMainBtnWarningSet());
            list.add(btn);
            tagMap.put("MainBtn_WarningInfo", btn);
        }
        if (AppConfig.getMainBtnWeixinSet() > 0) {
            IMBtn btn = new IMBtn(context, AppConfig.getMainBtnWeixinSet());
            list.add(btn);
            tagMap.put("MainBtn_WeiXin", btn);

            IMService service = new IMService(context);
            service.setOnIMUnReadCountChangedListener(new IMUnReadCountListener() {
                @Override
                public void onUnReadCountChanged(int i) {
                    if (tagMap.containsKey("MainBtn_WeiXin")) {
                        ((StateListener) tagMap.get("MainBtn_WeiXin")).setBadgeCount(i);
                    }
                }
            });
        }

        if (AppConfig.getMainBtnUploadVideoSet() > 0) {
            UploadVideoBtn btn = new UploadVideoBtn(context, AppConfig.getMainBtnUploadVideoSet());
            list.add(btn);
            tagMap.put("MainBtn_UploadVideo", btn);
        }
        if (AppConfig.getMainBtnGroupLocationSet() > 0) {
            GroupLocationBtn btn = new GroupLocationBtn(context, AppConfig.getMainBtnGroupLocationSet());
            list.add(btn);
        }
        if (AppConfig.getMainBtnPttRecordSet() > 0) {
            GroupTalkRecordBtn btn = new GroupTalkRecordBtn(context, AppConfig.getMainBtnPttRecordSet());
            list.add(btn);
        }
        if (AppConfig.getMainBtnCallCommandCenterSet() > 0) {
            CommandCenterBtn btn = new CommandCenterBtn(context, AppConfig.getMainBtnCallCommandCenterSet());
            list.add(btn);
        }

        if (AppConfig.getMainBtnAudioRecordSet() > 0) {
            AudioRecordBtn btn = new AudioRecordBtn(context, AppConfig.getMainBtnAudioRecordSet());
            list.add(btn);
            tagMap.put("MainBtn_AudioRecord", btn);
            AudioRecorder.getInstance().setOnAudioRecordStatusChangeListener(new AudioRecordStatusListener() {
                @Override
                public void onRecordStatusChanged(boolean recording) {
                    if (tagMap.containsKey("MainBtn_AudioRecord")) {
                        ((StateListener) tagMap.get("MainBtn_AudioRecord")).setFlagVisible(recording);
                    }
                }
            });
        }

        if (AppConfig.getMainBtnCaseReportSet() > 0) {
            CaseReportBtn btn = new CaseReportBtn(context, AppConfig.getMainBtnCaseReportSet());
            list.add(btn);
        }

        if (SessionState.getInstance().getMainBtnWebs() != null) {
            for (MainBtnWeb web : SessionState.getInstance().getMainBtnWebs()) {
                WebMainBtn btn = new WebMainBtn(context, web);
                list.add(btn);
            }
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                MainMenuButton a = (MainMenuButton) o;
                MainMenuButton b = (MainMenuButton) t1;
                return a.itemId - b.itemId;
            }
        });

        final List<ButtonPage> pages = new ArrayList<>();

        // 每页最多8个按钮
        for (int i = 0; i < list.size(); i+=8) {
            List<MainMenuButton> temp = new ArrayList<>();
            for (int j = 0; j < 8; j++) {
                if (i+j < list.size()) {
                    temp.add(list.get(i+j));
                }else {
                    break;
                }
            }
            ButtonPage page = new ButtonPage(context, temp);
            pages.add(page);
        }


        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
                ((ViewPager) container).removeView(pages.get(position).getView());
            }

            @Override
            public Object instantiateItem(@NonNull View container, int position) {
                ((ViewPager) container).addView(pages.get(position).getView());
                return pages.get(position).getView();
            }
        });

        if (pages.size() > 0) {
            vp.setCurrentItem(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
}
