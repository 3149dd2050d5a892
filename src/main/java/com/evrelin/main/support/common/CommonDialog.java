package com.evrelin.main.support.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evrelin.core.CachedData;
import com.evrelin.core.ConfigHelper;
import com.evrelin.core.activity.MainBtn;
import com.evrelin.core.entity.MainBtnWeb;
import com.evrelin.core.listener.OnMainBtnStatusChangeListener;
import com.evrelin.im.IMService;
import com.evrelin.im.listener.OnIMUnReadCountChangedListener;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtnViewPage;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_AudioRecord;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_CaseReport;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_Dail;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_GroupLocation;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_IPCallCenter;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_PhoneAddress;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_PttRecord;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_SMS;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_UploadPic;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_UploadVideo;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_WarningInfo;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_Web;
import com.evrelin.main.activity.MainBtnViewHelper.MainBtn_WeiXin;
import com.evrelin.main.listener.OnAudioRecordStatusChangeListener;
import com.evrelin.main.service.AudioRecordService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import evrelin.talkback.R;

public class CommonDialog {
    /**
     * Builds and shows a dialog of main buttons, 8 per page, and returns it already shown. A
     * built-in button is added only when its config value is above 0, and that same value is
     * passed to its constructor.
     */
    public static Dialog showFunctionMenuDialog(final Context mContext) {
        // Holds, under fixed names, only the buttons that receive status callbacks. The listeners
        // below look buttons up by these same keys, so the put and get names must stay identical.
        final ArrayMap<String, OnMainBtnStatusChangeListener> btnStatusChangeListenerMap = new ArrayMap<>();
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.layout_viewpager, null);

        ViewPager viewPager = view.findViewById(R.id.viewPager);

        List<MainBtn> btnList = new ArrayList<>();

        if (ConfigHelper.getMainBtnDailSet() > 0) {
            MainBtn_Dail mainBtn_dial = new MainBtn_Dail(mContext, ConfigHelper.getMainBtnDailSet());
            btnList.add(mainBtn_dial);
            btnStatusChangeListenerMap.put("MainBtn_Dail", mainBtn_dial);
        }

        if (ConfigHelper.getMainBtnAddressSet() > 0) {
            btnList.add(new MainBtn_PhoneAddress(mContext, ConfigHelper.getMainBtnAddressSet()));
        }

        if (ConfigHelper.getMainBtnSMSSet() > 0) {
            MainBtn_SMS mainBtn_sms = new MainBtn_SMS(mContext, ConfigHelper.getMainBtnSMSSet());
            btnList.add(mainBtn_sms);
            btnStatusChangeListenerMap.put("MainBtn_SMS", mainBtn_sms);
        }

        if (ConfigHelper.getMainBtnUploadPicSet() > 0) {
            MainBtn_UploadPic mainBtn_uploadPic = new MainBtn_UploadPic(mContext, ConfigHelper.getMainBtnUploadPicSet());
            btnList.add(mainBtn_uploadPic);
            btnStatusChangeListenerMap.put("MainBtn_UploadPic", mainBtn_uploadPic);
        }

        if (ConfigHelper.getMainBtnWarningSet() > 0) {
            MainBtn_WarningInfo mainBtn_warningInfo = new MainBtn_WarningInfo(mContext, ConfigHelper.getMainBtnWarningSet());
            btnList.add(mainBtn_warningInfo);
            btnStatusChangeListenerMap.put("MainBtn_WarningInfo", mainBtn_warningInfo);
        }

        if (ConfigHelper.getMainBtnWeixinSet() > 0) {
            MainBtn_WeiXin mainBtn_weiXin = new MainBtn_WeiXin(mContext, ConfigHelper.getMainBtnWeixinSet());
            btnList.add(mainBtn_weiXin);
            btnStatusChangeListenerMap.put("MainBtn_WeiXin", mainBtn_weiXin);
            // This instance is used only to deliver unread counts to the WeiXin button. It is not
            // stored anywhere else in this method.
            IMService imService = new IMService(mContext); // 设置未读数监听，用于在ICON上显示未读标志
            imService.setOnIMUnReadCountChangedListener(new OnIMUnReadCountChangedListener() {
                @Override
                public void OnIMUnReadCountChanged(int count) {
                    if (btnStatusChangeListenerMap.containsKey("MainBtn_WeiXin")) {
                        btnStatusChangeListenerMap.get("MainBtn_WeiXin").OnCountChange(count);
                    }
                }
            });
        }

        if (ConfigHelper.getMainBtnUploadVideoSet() > 0) {
            MainBtn_UploadVideo mainBtn_uploadVideo = new MainBtn_UploadVideo(mContext, ConfigHelper.getMainBtnUploadVideoSet());
            btnList.add(mainBtn_uploadVideo);
            btnStatusChangeListenerMap.put("MainBtn_UploadVideo", mainBtn_uploadVideo);
        }

        if (ConfigHelper.getMainBtnGroupLocationSet() > 0) {
            btnList.add(new MainBtn_GroupLocation(mContext, ConfigHelper.getMainBtnGroupLocationSet()));
        }

        if (ConfigHelper.getMainBtnPttRecordSet() > 0) {
            btnList.add(new MainBtn_PttRecord(mContext, ConfigHelper.getMainBtnPttRecordSet()));
        }

        if (ConfigHelper.getMainBtnIPCallCommandCenterSet() > 0) {
            btnList.add(new MainBtn_IPCallCenter(mContext, ConfigHelper.getMainBtnIPCallCommandCenterSet()));
        }

        if (ConfigHelper.getMainBtnAudioRecordSet() > 0) {
            MainBtn_AudioRecord mainBtn_audioRecord = new MainBtn_AudioRecord(mContext, ConfigHelper.getMainBtnAudioRecordSet());
            btnList.add(mainBtn_audioRecord);
            btnStatusChangeListenerMap.put("MainBtn_AudioRecord", mainBtn_audioRecord);
            // The callback reads this dialog's map, so it updates the button created for this
            // dialog.
            AudioRecordService.getInstance().setOnAudioRecordStatusChangeListener(new OnAudioRecordStatusChangeListener() {
                @Override
                public void OnAudioRecordStatusChange(boolean isRecording) {
                    if (btnStatusChangeListenerMap.containsKey("MainBtn_AudioRecord")) {
                        btnStatusChangeListenerMap.get("MainBtn_AudioRecord").OnImageShowChange(isRecording);
                    }
                }
            });
        }

        if (ConfigHelper.getMainBtnCaseReportSet() > 0) {
            btnList.add(new MainBtn_CaseReport(mContext, ConfigHelper.getMainBtnCaseReportSet()));
        }

        // Web buttons have no config switch: one is added per cached entry, and a null list adds
        // none.
        if (CachedData.getInstance().getMaiBtnWebs() != null) {
            for (MainBtnWeb mainBtnWeb : CachedData.getInstance().getMaiBtnWebs()) {
                btnList.add(new MainBtn_Web(mContext, mainBtnWeb));
            }
        }
        // Sorts ascending by Sortindex. Collections.sort is stable, so buttons with equal
        // Sortindex keep the order they were added above.
        Collections.sort(btnList, new Comparator<MainBtn>() {
            @Override
            public int compare(MainBtn lhs, MainBtn rhs) {
                return lhs.Sortindex - rhs.Sortindex;
            }
        });

        final ArrayList<MainBtnViewPage> pageviews = new ArrayList<>();
        // Splits the list into pages of 8. For example, 19 buttons give pages of 8, 8 and 3, and
        // no buttons give no pages.
        int pagesize = 8;
        for (int i = 0; i < btnList.size(); ) {
            List<MainBtn> pageBtn = new ArrayList<>();
            for (int j = 0; j < pagesize; j++) {
                if (i + j < btnList.size()) {
                    pageBtn.add(btnList.get(i + j));
                } else {
                    break;
                }
            }
            pageviews.add(new MainBtnViewPage(mContext, pageBtn));
            i += pagesize;
        }
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, @NonNull Object o) {
                // Each page object is its own view, so the key returned by instantiateItem is the
                // view itself.
                return view == o;
            }

            @Override
            public int getCount() {
                return pageviews.size();
            }

            @Override
            public void destroyItem(View container, int position,
                                    @NonNull Object object) {
                ((ViewPager) container).removeView(pageviews.get(position).getViewwPage());
            }

            @NonNull
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageviews.get(position).getViewwPage());
                return pageviews.get(position).getViewwPage();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // With no pages the adapter is empty, so no item is selected.
        if (pageviews.size() > 0) {
            viewPager.setCurrentItem(0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
