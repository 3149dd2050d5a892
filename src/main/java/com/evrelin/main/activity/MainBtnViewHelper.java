/*
 * Builds the main screen's swipeable grid of function buttons and keeps their badges and spinning
 * busy flags current. loadMainButtons creates one MainMenuButton subclass for each configuration
 * value above zero, plus one per web entry in the session. It sorts them by itemId, cuts them into
 * pages of eight, and adds one indicator dot per page. Buttons that need live updates are also
 * stored in buttonMap under a string key, so the public setters reach them by key. Listeners on
 * the IM service, the recorder singleton and the upload service feed those setters, and destroy()
 * releases the same three. Each nested class sets one button's look and click action.
 */
package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FileTransferHelper;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.MainMenuButton;
import com.evrelin.core.callback.StateListener;
import com.evrelin.core.entity.MainBtnWeb;
import com.evrelin.im.IMService;
import com.evrelin.im.activity.IMMainActivity;
import com.evrelin.im.listener.IMUnReadCountListener;
import com.evrelin.main.listener.AudioRecordStatusListener;
import com.evrelin.main.service.AudioRecorder;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.main.support.net.WebServiceClient;
import com.evrelin.main.support.net.bean.ConsoleProfile;
import com.evrelin.media.MediaService;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.activity.IpCallHelper;
import com.evrelin.media.activity.MediaUploadService;
import com.evrelin.media.activity.PhotoUpLoadActivity;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.media.listener.SizeListener;
import com.evrelin.ptt.activity.GroupTalkRecordActivity;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import evrelin.talkback.R;

/**
 * Every setup step runs from the constructor through findViewById on the activity. The activity's
 * layout, with the pager, tab group and weather bars, must already be set when this object is
 * created.
 */
public class MainBtnViewHelper {
    private MainActivity activity;
    /**
     * Holds one ButtonPage per group of up to eight buttons, in display order. pageAdapter reads
     * this list directly, so it has to be filled before the adapter is attached.
     */
    private ArrayList<ButtonPage> pages = new ArrayList<>();
    /**
     * Holds one indicator RadioButton per page, so child index i always stands for page i.
     */
    private RadioGroup tabGroup;
    /**
     * Set only when the IM button is configured, so destroy() checks it for null.
     */
    private IMService imService;
    private MediaUploadService mediaHelper;

    /**
     * Only buttons that get badges or busy flags are registered here. A setter whose key has no
     * entry does nothing, which covers buttons that were turned off in configuration.
     */
    private Map<String, StateListener> buttonMap = new HashMap<>();

    public MainBtnViewHelper(MainActivity activity) {
        this.activity = activity;
        this.initViews();
    }

    /**
     * Buttons are built first, then the weather and earthquake bars are shown or hidden, and the
     * upload service is started last. Its first notification therefore finds the upload buttons
     * already in buttonMap.
     */
    private void initViews() {
        loadMainButtons();
        //天气和地震信息视图显示
        LinearLayout weatherLl = (LinearLayout)activity.findViewById(R.id.linearlayout_main_weather);
        LinearLayout earthQuakeLl = (LinearLayout)activity.findViewById(R.id.linearlayout_main_earthquake);
        // Each bar depends only on its own setting. For example, weather set to 2 and earthquake
        // set to 0 shows the weather bar and hides the earthquake bar.
        weatherLl.setVisibility(AppConfig.getMainBtnWeatherSet() > 0 ? View.VISIBLE : View.GONE);
        earthQuakeLl.setVisibility(AppConfig.getMainBtnEarthQuakeSet() > 0 ? View.VISIBLE : View.GONE);
        // The combined container is checked only when both bars are off. It is then removed unless
        // AppConfig asks for the layout to stay visible.
        if (AppConfig.getMainBtnWeatherSet() <= 0 && AppConfig.getMainBtnEarthQuakeSet() <= 0) {
            LinearLayout weatherAndeathQuakeLl = (LinearLayout)activity.findViewById(R.id.linearlayoutweatherandearthquake);
            // 判断天气和地震信息栏是否显示
            if (!AppConfig.isWeatherInfoLayoutVisible()) {
                weatherAndeathQuakeLl.setVisibility(View.GONE);
            } else {
                ImageView animImageView = (ImageView) activity.findViewById(R.id.imageViewspeekanim);
                if (animImageView != null) {
                    animImageView.setVisibility(View.GONE);
                }
                // After this step, the speaking animation image is visible when both it and the
                // combined container were found. If the container is missing, the image stays
                // hidden.
                boolean viewsFound = weatherAndeathQuakeLl != null && animImageView != null;
                if (viewsFound)
                {
                    animImageView.setVisibility(View.VISIBLE);
                }
            }
        }

        // This helper owns the upload service; destroy() stops it.
        this.mediaHelper = new MediaUploadService(activity);
        // The listener is attached before start and notifyWaitListeners so the notification
        // issued right after startup reaches the photo and video badges.
        mediaHelper.addOnWaitUploadMediasChangedListener(new SizeListener() {
            @Override
            public void onSizeChanged(int photoSize, int videoSize) {
                // The listener reports the number of photos and videos waiting to upload, and each
                // count is shown as a badge on its button.
                setUploadPicBadge(photoSize);
                setUploadVideoBadge(videoSize);
            }
        });
        mediaHelper.start();
        mediaHelper.notifyWaitListeners();
    }

    /**
     * All of the build work sits inside one try block. An exception is logged, and the grid is
     * left as far as it got.
     */
    private void loadMainButtons() {
        try {
            ViewPager vp = (ViewPager) activity.findViewById(R.id.mainbtnviewpager);
            tabGroup = (RadioGroup)activity.findViewById(R.id.radiogroupmainbtntab);
            // Clears any dots already in the layout, so the group ends up with one dot per page
            // added below.
            tabGroup.removeAllViews();

            List<MainMenuButton> buttons = new ArrayList<>();
            // Each setting has two jobs. A value above zero turns the button on, and the value
            // itself becomes the button's itemId, which sets its position. For example, with dial
            // at 3 and SMS at 1, SMS comes before dial.
            if (AppConfig.getMainBtnDailSet() > 0) {
                DialBtn btn = new DialBtn(activity, AppConfig.getMainBtnDailSet());
                buttons.add(btn);
                buttonMap.put("MainBtn_Dail", btn);
            }
            if (AppConfig.getMainBtnAddressSet() > 0) {
                buttons.add(new ContactsBtn(activity, AppConfig.getMainBtnAddressSet()));
            }
            if (AppConfig.getMainBtnSmsSet() > 0) {
                SmsBtn btn = new SmsBtn(activity, AppConfig.getMainBtnSmsSet());
                buttons.add(btn);
                buttonMap.put("MainBtn_SMS", btn);
            }
            if (AppConfig.getMainBtnUploadPicSet() > 0) {
                UploadPicBtn btn = new UploadPicBtn(activity, AppConfig.getMainBtnUploadPicSet());
                buttons.add(btn);
                buttonMap.put("MainBtn_UploadPic", btn);
            }
            if (AppConfig.getMainBtnWarningSet() > 0) {
                WarningInfoBtn btn = new WarningInfoBtn(activity, AppConfig.getMainBtnWarningSet());
                buttons.add(btn);
                buttonMap.put("MainBtn_WarningInfo", btn);
            }
            if (AppConfig.getMainBtnWeixinSet() > 0) {
                IMBtn btn = new IMBtn(activity, AppConfig.getMainBtnWeixinSet());
                buttons.add(btn);
                buttonMap.put("MainBtn_WeiXin", btn);

                // The IM service exists only alongside its button, and its unread total reaches
                // the button through imUnreadListener. Field initializers run before the
                // constructor body, so that listener is already set here.
                imService = new IMService(activity);
                imService.setOnIMUnReadCountChangedListener(imUnreadListener);
            }
            if (AppConfig.getMainBtnUploadVideoSet() > 0) {
                UploadVideoBtn btn = new UploadVideoBtn(activity, AppConfig.getMainBtnUploadVideoSet());
                buttons.add(btn);
                buttonMap.put("MainBtn_UploadVideo", btn);
            }
            if (AppConfig.getMainBtnGroupLocationSet() > 0) {
                buttons.add(new GroupLocationBtn(activity, AppConfig.getMainBtnGroupLocationSet()));
            }
            if (AppConfig.getMainBtnPttRecordSet() > 0) {
                buttons.add(new GroupTalkRecordBtn(activity, AppConfig.getMainBtnPttRecordSet()));
            }
            if (AppConfig.getMainBtnCallCommandCenterSet() > 0) {
                buttons.add(new CommandCenterBtn(activity, AppConfig.getMainBtnCallCommandCenterSet()));
            }
            if (AppConfig.getMainBtnAudioRecordSet() > 0) {
                AudioRecordBtn btn = new AudioRecordBtn(activity, AppConfig.getMainBtnAudioRecordSet());
                buttons.add(btn);
                buttonMap.put("MainBtn_AudioRecord", btn);

                // The recorder is a shared singleton. Its status changes turn the recorder
                // button's spinning flag on and off through audioRecordListener.
                AudioRecorder.getInstance().setOnAudioRecordStatusChangeListener(audioRecordListener);
            }
            if (AppConfig.getMainBtnCaseReportSet() > 0) {
                buttons.add(new CaseReportBtn(activity, AppConfig.getMainBtnCaseReportSet()));
            }
            // Web buttons come from the session rather than AppConfig. Each one takes its position
            // from MainBtnWeb.getSort().
            if (SessionState.getInstance().getMainBtnWebs() != null) {
                for (MainBtnWeb web : SessionState.getInstance().getMainBtnWebs()) {
                    buttons.add(new WebMainBtn(activity, web));
                }
            }

            // Sort the main buttons.
            Collections.sort(buttons, new Comparator<MainMenuButton>() {
                @Override
                public int compare(MainMenuButton o1, MainMenuButton o2) {
                    return compareButtons(o1, o2);
                }

                public int compareButtons(MainMenuButton m1, MainMenuButton m2) {
                    return m1.itemId - m2.itemId;
                }
            });

            // Divide main buttons into several pages and add to viewpager adapter.
            int nextIndex = 0;
            // Cuts the sorted list into chunks of PAGE_SIZE. With 19 buttons, nextIndex goes 0, 8,
            // 16, 24, which gives pages of 8, 8 and 3 buttons and three dots.
            while (nextIndex < buttons.size()) {
                List<MainMenuButton> subList = new ArrayList<>();
                for (int i = 0; i < ButtonPage.PAGE_SIZE; ++i) {
                    if ((nextIndex + i) < buttons.size()) {
                        subList.add(buttons.get(nextIndex + i));
                    } else {
                        break;
                    }
                }
                // The index moves a full PAGE_SIZE even after a short last page, which pushes it
                // past the list's size and ends the loop.
                nextIndex += ButtonPage.PAGE_SIZE;
                this.pages.add(new ButtonPage(activity, subList));

                // Add radio button for bottom indicator.
                tabGroup.addView(createTabButton());
            }

            // The adapter is attached only after pages is complete, because getCount and
            // instantiateItem read that list.
            vp.setAdapter(pageAdapter);

            // With no buttons there are no pages and no dots, and these guards skip the initial
            // selection.
            if (pages.size() > 0) {
                vp.setCurrentItem(0);
            }
            // Checks the first dot so the indicator matches page 0 as soon as the grid appears.
            if (tabGroup.getChildCount() > 0) {
                ((RadioButton)tabGroup.getChildAt(0)).setChecked(true);
            }

            PageChangeListener scrollListener = new PageChangeListener();
            vp.addOnPageChangeListener(scrollListener);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainBtnViewHelper.loadMainButton Error:",e);
        }
    }

    /**
     * Builds one indicator dot. The selector background draws the checked and unchecked states,
     * and a null button drawable removes the standard radio circle. The size comes from a
     * dimension resource in pixels, and the margins of 5 are raw pixels.
     */
    private RadioButton createTabButton() {
        RadioButton button = new RadioButton(activity);
        button.setBackgroundResource(R.drawable.selector_radiobtn_dot);
        button.setButtonDrawable(null);
        int size = (int)activity.getResources().getDimension(R.dimen.mainbtnradiobuttonsize);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(size, size);
        params.setMargins(5, 0, 5, 0);
        button.setLayoutParams(params);

        return button;
    }

    /**
     * The recorder is released only when its button was configured, which matches where its
     * listener is registered. Failures are logged and not rethrown, so the caller's teardown goes
     * on.
     */
    public void destroy() {
        try {
            if (imService != null) {
                imService.destroy();
            }
            if (AppConfig.getMainBtnAudioRecordSet() > 0) {
                AudioRecorder.getInstance().release();
            }
            if (this.mediaHelper != null) {
                mediaHelper.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainBtnViewHelper.destroy Error:",e);
        }

    }


    /**
     * Public entry points for other components. Each one maps to a fixed buttonMap key and has no
     * effect when that button was not created.
     */
    public void setUploadVideoBusy(boolean busy){ updateBusy("MainBtn_UploadVideo", busy);}
    public void setDialBadge(int count) {updateBadge("MainBtn_Dail", count);}
    public void setSmsBadge(int count) {updateBadge("MainBtn_SMS", count);}
    public void setUploadPicBadge(int count) {updateBadge("MainBtn_UploadPic", count);}
    public void setUploadVideoBadge(int count) {updateBadge("MainBtn_UploadVideo", count);}
    public void setWorkPlanBadge(int count) {updateBadge("MainBtn_WorkPlan", count);}
    public void setWeiXinBadge(int count) {updateBadge("MainBtn_WeiXin", count);}
    //角标
    private void updateBadge(String btnId, int count) {
        if (buttonMap.containsKey(btnId)) {
            buttonMap.get(btnId).setBadgeCount(count);
        }
    }
    //可以转动的小图标（flag）
    public void setWarningInfoBusy(boolean busy) { updateBusy("MainBtn_WarningInfo", busy); }
    public void setAudioRecordBusy(boolean busy) { updateBusy("MainBtn_AudioRecord", busy); }
    /**
     * Passes the busy state to setFlagVisible. The recorder and video-upload buttons override it
     * to spin their flag icon; the warning button uses the inherited behavior.
     */
    private void updateBusy(String btnId, boolean busy) {
        if (buttonMap.containsKey(btnId)) {
            buttonMap.get(btnId).setFlagVisible(busy);
        }
    }

    //重写adapter
    PagerAdapter pageAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position).getView());
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position).getView());
            // Returns the page view itself as the key object, which isViewFromObject then matches
            // by identity.
            return pages.get(position).getView();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    };

    //未读数变化时更新即时通讯按钮角标
    private IMUnReadCountListener imUnreadListener = new IMUnReadCountListener() {
        @Override
        public void onUnReadCountChanged(int totalCount) {
            setWeiXinBadge(totalCount);
        }
    };

    /**
     * Turns the recorder button's spinning flag on while recording and off when recording stops.
     */
    private AudioRecordStatusListener audioRecordListener = new AudioRecordStatusListener() {
        @Override
        public void onRecordStatusChanged(boolean isRecording) {
            setAudioRecordBusy(isRecording);
        }
    };

    //页面切换时同步选中底部指示点
    class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) { }

        @Override
        public void onPageSelected(int position)
        {
            ((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
        }
    }

    /**
     * A button described by a session web entry. It opens that entry's URI in WebViewActivity and
     * shows an icon downloaded from the entry's image URI.
     */
    public static class WebMainBtn extends MainMenuButton {
        private MainBtnWeb webBtn;
        private String iconPath;

        public WebMainBtn(Context context, MainBtnWeb webBtn) {
            super(context, webBtn.getSort());

            // If setup throws, the error is logged and the button still exists, possibly without a
            // title or icon.
            try {
                this.webBtn = webBtn;
                this.actionButton.setBackgroundResource(R.drawable.selector_mainbtn_bg);
                this.titleText.setText(this.webBtn.getName());
                this.iconImage.setVisibility(View.VISIBLE);
                // The download runs on its own thread so building the grid on the UI thread
                // doesn't wait on the network.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadIcon();
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeException("new MainBtn_Web Error:",e);
            }
        }

        @Override
        public void onActionClick(View v) {
            // WebType 0 and WebUri tell WebViewActivity what to load. FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work from any Context type.
            Intent webAppIntent = new Intent(this.context, WebViewActivity.class);
            webAppIntent.putExtra("WebType", 0);
            webAppIntent.putExtra("WebUri", this.webBtn.getWebUri());
            webAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(webAppIntent);
        }

        /**
         * Runs on the worker thread. The downloaded file's path is kept in iconPath, and the image
         * view is changed only inside the Runnable posted to the button's handler.
         */
        private void loadIcon() {
            this.iconPath = FileTransferHelper.downloadFile(this.webBtn.getImageUri(), Util.getMyFileSaveBasePath() + "/pic");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A non-empty path is shown as a URI. A null or empty path clears the
                        // image rather than keeping an old one.
                        if (!TextUtils.isEmpty(iconPath)) {
                            Uri uri = Uri.parse(iconPath);
                            iconImage.setImageURI(uri);
                        } else {
                            iconImage.setImageBitmap(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogHelper.writeException("downloadBtnIamge Error:",e);
                    }
                }
            });
        }
    }

    /**
     * Opens CaseReportActivity and carries no badge or flag.
     */
    public static class CaseReportBtn extends MainMenuButton {
        public CaseReportBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.selector_mainbtn_casereport);
            this.titleText.setText("事件上报");
        }

        @Override
        public void onActionClick(View v) {
            Intent caseReportIntent = new Intent(this.context, CaseReportActivity.class);
            caseReportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(caseReportIntent);
        }
    }

    /**
     * The only button that shows the recorder's state. Its flag icon spins while recording is in
     * progress.
     */
    public static class AudioRecordBtn extends MainMenuButton {
        public AudioRecordBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.selector_mainbtn_audiorecord);
            this.titleText.setText("录音");
            this.flagImage.setImageResource(R.mipmap.icon_actionbar_setting_click);
        }

        @Override
        public void onActionClick(View v) {
            Intent audioRecordIntent = new Intent(this.context, AudioRecordActivity.class);
            audioRecordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(audioRecordIntent);
        }

        @Override
        public void setFlagVisible(final boolean visible) {
            this.flagShown = visible;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (flagShown) {
                        // start rotating the flagImage.
                        flagImage.setVisibility(View.VISIBLE);
                        // A fresh rotation is loaded each time the flag is shown. clearAnimation
                        // stops it before the icon is hidden, so a hidden flag does not keep
                        // animating.
                        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.image_rotate_anim);
                        flagImage.startAnimation(rotate);
                    } else {
                        // stop rotating the flagImage.
                        flagImage.clearAnimation();
                        flagImage.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Calls a console chosen from the online list. A click queries the consoles, lets the user
     * pick one when there are several, and then asks whether to send video or place a voice call
     * to the chosen target.
     */
    public static class CommandCenterBtn extends MainMenuButton {
        private int targetId = 10000;
        private String targetName = "10000";

        public CommandCenterBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.ipcallcommandcenterbuttonselector);
            this.titleText.setText("指挥中心");
        }

        @Override
        public void onActionClick(View v) {
            // Query console list.
            targetId = 10000;
            targetName = "10000";
            ToastHelper.show(context, "查询在线调度台", Toast.LENGTH_SHORT);
            WebServiceClient.getInstance().queryConsoles(new WebServiceClient.ResultCallback() {
                @Override
                public void onResult(String consolesData) {
                    // A null result counts as a failed query, an empty array means no console is
                    // online, and a parse error gets its own toast. In each of these cases no call
                    // is started.
                    if(consolesData != null) {
                        try {
                            JSONArray result = new JSONArray(consolesData);
                            if (result.length() == 0) {
                                ToastHelper.show(context, "没有在线调度台", Toast.LENGTH_LONG);
                            } else {
                                final List<ConsoleProfile> consoles = new ArrayList<>(result.length());
                                for (int i = 0; i < result.length(); ++i) {
                                    consoles.add(new ConsoleProfile(result.getJSONObject(i)));
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With exactly one console, the picker is skipped and the
                                        // media choice opens at once.
                                        if (consoles.size() == 1) {
                                            targetId = consoles.get(0).getID();
                                            targetName = consoles.get(0).getUserName();
                                            showMediaChoice();
                                        } else {
                                            // Pre-selects the first console to match the checked
                                            // row 0 given to setSingleChoiceItems. Pressing the
                                            // positive button without tapping a row then targets
                                            // that console.
                                            targetId = consoles.get(0).getID();
                                            targetName = consoles.get(0).getUserName();
                                            String[] consoleNames = new String[consoles.size()];
                                            for (int i = 0; i < consoles.size(); ++i) {
                                                consoleNames[i] = consoles.get(i).getUserName();
                                            }
                                            // Show a dialog to choose a console to call.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setSingleChoiceItems(consoleNames, 0,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Tapping a row only records the choice and leaves
                                                            // the dialog open; the positive button moves on to
                                                            // the media choice.
                                                            ConsoleProfile chosen = consoles.get(which);
                                                            targetId = chosen.getID();
                                                            targetName = chosen.getUserName();
                                                            LogHelper.write("MainBtnViewHelper", "call console selected target: " + targetId + " username " + targetName);
                                                        }
                                                    });
                                            builder.setPositiveButton("选择", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    LogHelper.write("MainBtnViewHelper", "call console target: " + targetId + " username " + targetName);
                                                    showMediaChoice();
                                                }
                                            });
                                            builder.create().show();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e){
                            LogHelper.write("MainBtnViewHelper", "exp " + e.getMessage());
                            ToastHelper.show(context, "查询在线调度台发生异常", Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastHelper.show(context, "查询在线调度台失败", Toast.LENGTH_LONG);
                    }
                }
            });
        }

        /**
         * Row 0 sends video and row 1 places a voice call, both aimed at targetId and targetName.
         * For video, the route depends on configuration: an IP video call, VideoAlertActivity with
         * the target as extras, or MediaService's video chat screen. A missing singleton means
         * nothing starts.
         */
        private void showMediaChoice() {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            String[] types = {"视频回传", "语音呼叫"};
            builder1.setItems(types, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == 0) {
                        if (VideoChatConfig.isVideoCallType()) {
                            if (IpCallHelper.getInstance() != null) {
                                IpCallHelper.getInstance().callCommandCenterById(targetId, targetName);
                            }
                        } else {
                            if (AppConfig.isPushVideoToCommandCenter()) {
                                Intent videoIntent = new Intent(context, VideoAlertActivity.class);
                                videoIntent.putExtra("start-video", true);
                                videoIntent.putExtra("target", targetId);
                                videoIntent.putExtra("targetUserName", targetName);

                                context.startActivity(videoIntent);
                            } else {
                                if (MediaService.getInstance() != null) {
                                    MediaService.getInstance().startVideoChatActivity();
                                }
                            }
                        }
                    } else if (which == 1){
                        if (IpCallHelper.getInstance() != null) {
                            IpCallHelper.getInstance().callPersonById(targetId, targetName);
                        }
                    }
                }
            });
            builder1.create().show();
        }
    }

    public static class GroupTalkRecordBtn extends MainMenuButton {
        public GroupTalkRecordBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.selector_grouptalkrecord_btn);
            this.titleText.setText("对讲记录");
        }

        @Override
        public void onActionClick(View v) {
            // Both the user info and a current group are required; otherwise a toast is shown and
            // nothing is opened.
            if (SessionState.getInstance().getUserInfo() == null || SessionState.getInstance().getUserInfo().getCurrentGroup() == null) {
                Toast.makeText(context, "当前没有激活群组！", Toast.LENGTH_SHORT).show();
                return;
            }
            // MainActivity.settingOpened is set just before this and several other buttons launch
            // their screens.
            MainActivity.settingOpened = true;

            Intent grouptalkintent = new Intent(context, GroupTalkRecordActivity.class);
            grouptalkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(grouptalkintent);
        }
    }

    public static class GroupLocationBtn extends MainMenuButton {
        public GroupLocationBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.selector_location_btn);
            this.titleText.setText("群组定位");
        }

        @Override
        public void onActionClick(View v) {
            if (SessionState.getInstance().getUserInfo() == null || SessionState.getInstance().getUserInfo().getCurrentGroup() == null) {
                Toast.makeText(context, "当前没有激活群组！", Toast.LENGTH_SHORT).show();
                return;
            }
            MainActivity.settingOpened = true;

            // Picks the map screen or the web view according to AppConfig. Both receive WebType 1
            // and the current group's ID.
            Intent locationIntent = new Intent(context, AppConfig.isUseBaiduMap() ? GroupLocationActivity.class : WebViewActivity.class);
            locationIntent.putExtra("WebType", 1);
            locationIntent.putExtra("GroupID", SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
            locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(locationIntent);
        }
    }

    /**
     * Opens IMMainActivity. Its badge is fed by imUnreadListener through the "MainBtn_WeiXin" key.
     */
    public static class IMBtn extends MainMenuButton {
        public IMBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.imbtnselector);
            this.titleText.setText("即时通讯");
        }

        @Override
        public void onActionClick(View v) {
            MainActivity.settingOpened = true;
            Intent imMainActivityIntent = new Intent(context, IMMainActivity.class);
            imMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(imMainActivityIntent);
        }
    }

    /**
     * Opens WeiLanAlarmListActivity. Its busy flag uses the icon set here and the inherited
     * setFlagVisible.
     */
    public static class WarningInfoBtn extends MainMenuButton {
        public WarningInfoBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.warningbtnselector);
            this.titleText.setText("告警信息");
            this.flagImage.setImageResource(R.drawable.icon_message_notsended);
        }

        @Override
        public void onActionClick(View v) {
            Intent warningIntent = new Intent(context, WeiLanAlarmListActivity.class);
            warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(warningIntent);
        }
    }

    /**
     * Opens VedioUploadActivity. setUploadVideoBadge and setUploadVideoBusy both reach it through
     * the "MainBtn_UploadVideo" key.
     */
    public static class UploadVideoBtn extends MainMenuButton {
        public UploadVideoBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.uploadrealtimevideobuttonselector);
            this.titleText.setText("录像回传");
        }

        @Override
        public void onActionClick(View v) {
            MainActivity.settingOpened = true;
            Intent uploadintent = new Intent(context, VedioUploadActivity.class);
            uploadintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uploadintent);
        }

        /**
         * Works like the recorder button's override: it stores the state in flagShown and then
         * posts the spin or stop to the handler.
         */
        @Override
        public void setFlagVisible(final boolean visible) {
            this.flagShown = visible;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (flagShown) {
                        // start rotating the flagImage.
                        flagImage.setVisibility(View.VISIBLE);
                        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.image_rotate_anim);
                        flagImage.startAnimation(rotate);
                    } else {
                        // stop rotating the flagImage.
                        flagImage.clearAnimation();
                        flagImage.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Opens PhotoUpLoadActivity. Its badge shows the number of photos waiting, taken from
     * MediaUploadService.
     */
    public static class UploadPicBtn extends MainMenuButton {
        public UploadPicBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.uploadpicturebuttonselector);
            this.titleText.setText("图片回传");
        }

        @Override
        public void onActionClick(View v) {
            MainActivity.settingOpened = true;
            Intent photoIntent = new Intent(context, PhotoUpLoadActivity.class);
            photoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(photoIntent);
        }
    }

    public static class SmsBtn extends MainMenuButton {
        public SmsBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.messsagebtnselector);
            this.titleText.setText("手机短信");
        }

        @Override
        public void onActionClick(View v) {
            try {
                Intent intent = new Intent();
                // Targets one fixed messaging component. If that component is not installed,
                // startActivity throws, and the catch shows a toast.
                intent.setClassName("com.android.mms", "com.android.mms.ui.ConversationList");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            } catch (Exception ex) {
                LogHelper.write("MainBtnViewHelper", ex.toString());
                Toast.makeText(context, "手机上没有短信应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static class ContactsBtn extends MainMenuButton {
        public ContactsBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.txlbtnselector);
            this.titleText.setText("手机联系人");
        }

        @Override
        public void onActionClick(View v) {
            try {
                // A VIEW intent on the contacts content URI lets whichever contacts app is
                // installed handle it. If none can, the catch shows a toast.
                Intent intent = new Intent("android.intent.action.VIEW", ContactsContract.Contacts.CONTENT_URI);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                LogHelper.write("MainBtnViewHelper", ex.toString());
                Toast.makeText(context, "手机上没有通讯录应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static class DialBtn extends MainMenuButton {
        public DialBtn(Context context, int itemId) {
            super(context, itemId);
            this.actionButton.setBackgroundResource(R.drawable.phonedialbtnselector);
            this.titleText.setText("拨号");
        }

        @Override
        public void onActionClick(View v) {
            try {
                // ACTION_DIAL opens the dialer with no number filled in, and it places no call by
                // itself.
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (Exception ex) {
                LogHelper.write("MainBtnViewHelper", ex.toString());
                Toast.makeText(context, "手机上没有拨号应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One grid page. Its layout has exactly eight cells, which is why PAGE_SIZE is 8. Changing one
     * without the other would drop buttons or leave cells empty.
     */
    public static class ButtonPage {
        public static final int PAGE_SIZE = 8;
        private View pageView;
        private List<LinearLayout> buttonCells = new ArrayList<>();

        public ButtonPage(Context context, List<MainMenuButton> buttons) {
            // Inflated with a null root, so the ViewPager sets the page's layout parameters when
            // it adds the view.
            this.pageView = LayoutInflater.from(context).inflate(R.layout.layout_mainbtnviewpager, null);
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout1));
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout2));
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout3));
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout4));
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout5));
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout6));
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout7));
            this.buttonCells.add((LinearLayout)this.pageView.findViewById(R.id.linearlayout8));

            for (int i = 0; i < buttons.size(); i ++) {
                // Buttons beyond the eighth cell are ignored. A shorter list leaves the remaining
                // cells empty, as on a last page with three buttons.
                if (i >= buttonCells.size()) {
                    break;
                }
                // A view can have only one parent, so each button's view belongs to exactly one
                // page cell.
                buttonCells.get(i).addView(buttons.get(i).getView());
            }
        }

        public View getView() {
            return this.pageView;
        }
    }
}
