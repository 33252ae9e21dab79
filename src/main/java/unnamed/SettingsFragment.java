/*
 * Builds a settings screen that switches between day and night colors, stores a download mode and
 * a player type, and opens rating, sharing, feedback, developer, fan page, chat, history and
 * download screens. Once the view exists, onViewCreated binds the widgets, loadSettings reads
 * three integers from the private "AnimeVietSub" preferences file and paints the screen, and
 * setListeners sends item clicks to onClick, which dispatches by comparing the clicked view with
 * the bound fields. The three mode fields are the shared state: each dialog shows its field as the
 * checked item, writes a new choice back through one shared editor, and updates the screen. A new
 * display mode is not drawn in place; the screen restarts through SplashActivity, and the next
 * load paints the new colors.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.SplashActivity;
import com.dravato.datota.animetv.activities.DownloadAnimeActivity;
import com.dravato.datota.animetv.activities.FbCommentsActivity;
import com.dravato.datota.animetv.activities.HistoryMovieActivity;
import com.otakuteam.animevietsub.R;
import com.startapp.android.publish.adsCommon.StartAppAd;

/**
 * Registers itself as the click listener of its own rows, so one onClick method serves every
 * settings item.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Each value is also the index of the checked item in its dialog: displayMode 1 means night
     * and any other value means day, while downloadMode and playerType use 0 for the first
     * (default) entry and 1 for the advanced entry. loadSettings overwrites these starting values
     * with the stored ones, which are 0 when a key is absent.
     */
    private int displayMode, downloadMode = 1, playerType = 1;
    private SharedPreferences prefs;
    /**
     * Stays null until loadSettings runs with an attached activity; the dialog callbacks write
     * through it without a null check.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * All of these rows except titleLayout and mainLayout get click listeners; those two only
     * receive background colors from applyTheme.
     */
    private LinearLayout rateAppLayout, shareAppLayout, feedbackLayout, moreAppLayout, fanPageLayout, fbChatLayout, modeLayout,
            historyLayout,downloadLayout, modeDownloadLayout, typePlayerLayout, disableAdsLayout, titleLayout, mainLayout;

    private TextView historyTitleText, downloadTitleText, modeDownloadTitleText, typePlayerTitleText, disableAdsTitleText,
            historySubtitleText, downloadSubtitleText, modeDownloadSubtitleText, typePlayerSubtitleText,
            rateText, shareText, feedbackText, moreText,
            settingTitleText, modeTitleText, modeText,
            communityTitleText, chattingTitleText, fanPageTitleText, applicationTitleText;

    /**
     * modeIcon shows the sun or moon picture that applyTheme picks for the current display mode.
     */
    private ImageView modeIcon, chattingIcon, modeDownloadIcon, modePlayerIcon;
    private StartAppAd startAppAd;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment framework adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: loadSettings and setListeners call methods on the fields that
        // bindViews fills, so running either one first would throw a NullPointerException.
        bindViews(view);
        loadSettings();
        setListeners();
    }


    /**
     * =============== Event OnClick ============
     */
    @Override
    public void onClick(View view) {
        // Compares references rather than view ids, so a click is matched only if it comes from
        // the exact views stored by bindViews.
        if (view == feedbackLayout) {
            sendFeedbackEmail();
        } else if (view == rateAppLayout) {
            rateApp();
        } else if (view == shareAppLayout) {
            shareApp();
        } else if (view == moreAppLayout) {
            openDeveloperPage();
        } else if (view == fanPageLayout) {
            openFanPage();
        } else if (view == fbChatLayout) {
            openFbChat();
        } else if (view == modeLayout) {
            showDisplayModeDialog();
        } else if (view == historyLayout){
            // History and downloads open as separate activities with explicit intents and no
            // extras.
            startActivity(new Intent(getActivity(), HistoryMovieActivity.class));
        } else if (view == downloadLayout){
            startActivity(new Intent(getActivity(), DownloadAnimeActivity.class));
        } else if (view == modeDownloadLayout){
            showDownloadModeDialog();
        } else if (view == typePlayerLayout){
            showPlayerTypeDialog();
        } else if (view == disableAdsLayout){
            // disable ads item has no action
        }
    }


    /**
     * ============ Bind Views ============
     */
    public void bindViews(View view) {
        // Each lookup must find its view in fragment_setting, because later methods use every
        // field here without a null check.
        rateAppLayout = view.findViewById(R.id.lnRateApp);
        shareAppLayout = view.findViewById(R.id.lnShareApp);
        feedbackLayout = view.findViewById(R.id.lnFeedback);
        moreAppLayout = view.findViewById(R.id.lnMoreApp);
        fanPageLayout = view.findViewById(R.id.lnFanPage);
        fbChatLayout = view.findViewById(R.id.lnFbChat);
        modeLayout = view.findViewById(R.id.lnMode);
        historyLayout = view.findViewById(R.id.lnHistory);
        downloadLayout = view.findViewById(R.id.lnDownload);
        modeDownloadLayout = view.findViewById(R.id.lnModeDownload);
        typePlayerLayout = view.findViewById(R.id.lnTypePlayer);
        disableAdsLayout = view.findViewById(R.id.lnDisableAds);
        titleLayout = view.findViewById(R.id.lnTitle);
        mainLayout = view.findViewById(R.id.lnMain);


        settingTitleText = view.findViewById(R.id.tvTitleSetting);
        modeTitleText = view.findViewById(R.id.tvTitleMode);
        modeText = view.findViewById(R.id.tvMode);
        modeIcon = view.findViewById(R.id.ivMode);
        chattingIcon = view.findViewById(R.id.ivChatting);
        modeDownloadIcon = view.findViewById(R.id.ivModeDownload);
        modePlayerIcon = view.findViewById(R.id.ivModePlayer);

        communityTitleText = view.findViewById(R.id.tvTitleCommunity);
        chattingTitleText = view.findViewById(R.id.tvTitleChatting);
        fanPageTitleText = view.findViewById(R.id.tvTitleFanpage);
        applicationTitleText = view.findViewById(R.id.tvTitleApplication);

        rateText = view.findViewById(R.id.tvRate);
        shareText = view.findViewById(R.id.tvShare);
        feedbackText = view.findViewById(R.id.tvFeedback);
        moreText = view.findViewById(R.id.tvMore);

        historyTitleText = view.findViewById(R.id.titleHistory);
        typePlayerTitleText = view.findViewById(R.id.titleTypePlayer);
        historySubtitleText = view.findViewById(R.id.subtitleHistory);
        typePlayerSubtitleText = view.findViewById(R.id.subtitleTypePlayer);

        downloadTitleText = view.findViewById(R.id.titleDownload);
        modeDownloadTitleText = view.findViewById(R.id.titleModeDownload);
        downloadSubtitleText = view.findViewById(R.id.subtitleDownload);
        modeDownloadSubtitleText = view.findViewById(R.id.subtitleModeDownload);

        disableAdsTitleText = view.findViewById(R.id.titleDisableAds);
    }

    /**
     * load setting
     *
     */
    public void loadSettings() {
        // With no attached activity nothing is loaded, so prefs, prefsEditor and startAppAd stay
        // null and the screen keeps the colors and texts from its layout.
        if (getActivity() != null) {
            startAppAd = new StartAppAd(getActivity());
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);

            // The editor is created once here and reused by every
            // dialog, so each choice is written with apply() on this one editor.
            prefs = getActivity().getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            // Missing keys read as 0, so a first run shows day mode, the default download mode and
            // the device's default player.
            displayMode = prefs.getInt("display_mode", 0);
            downloadMode = prefs.getInt("mode_download", 0);
            playerType = prefs.getInt("type_player", 0);

            // Paints colors first, then sets the subtitle texts; the two steps touch different
            // properties of the same views, so the order does not change the result.
            applyTheme(displayMode);

            // A stored value other than 0 or 1 matches no case, so the subtitle keeps its layout
            // text; for example a stored 2 leaves it untouched.
            switch (downloadMode){
                case 0:
                    modeDownloadSubtitleText.setText(R.string.mode_default);
                    break;
                case 1:
                    modeDownloadSubtitleText.setText(R.string.mode_advanced);
                    break;
            }

            // Index 0 here uses the device-default label, unlike the download mode's plain default
            // label, so the texts match the items built in showPlayerTypeDialog.
            switch (playerType){
                case 0:
                    typePlayerSubtitleText.setText(R.string.mode_default_device);
                    break;
                case 1:
                    typePlayerSubtitleText.setText(R.string.mode_advanced);
                    break;
            }
        }
    }

/**
 * setting listeners
 */
    public void setListeners() {
        // Twelve rows share this fragment as listener, and onClick has a branch for each; the
        // disable-ads branch does nothing.
        rateAppLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        fanPageLayout.setOnClickListener(this);
        fbChatLayout.setOnClickListener(this);
        modeLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        modeDownloadLayout.setOnClickListener(this);
        typePlayerLayout.setOnClickListener(this);
        disableAdsLayout.setOnClickListener(this);
    }


    /**
     * share app
     */
    private void shareApp() {
        if (getActivity() != null) {
            // Sends plain text holding this app's store web page, built from the runtime package
            // name, so the link follows the installed package.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String shareBody = "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share app");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // Wrapping the intent in a chooser titled with the app name shows the app picker on
            // every share instead of reusing a remembered default.
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.app_name)));
        }
    }

    /**
     * Rate app on gg play
     */
    private void rateApp() {
        if (getActivity() != null) {
            try {
                // The market scheme opens the store app directly on this package's page; if no app
                // handles it, the catch below retries with the web address.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // NO_HISTORY drops the store screen from the back stack once the user leaves it,
                // and NEW_DOCUMENT with MULTIPLE_TASK opens it as its own task beside this app.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // If no browser is installed either, nothing opens.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * @note Send feedback to admin email
     */
    private void sendFeedbackEmail() {
        // The try block covers both a missing email app, reported through resolveActivity below,
        // and a failed start.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the handlers to apps that accept email messages.
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Phản hồi: . . .");
            // Throwing here sends the no-email-app case to the same toast as a failed start, so
            // one catch block handles both.
            if (sendIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(sendIntent, "Gửi email..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    private  void openDeveloperPage(){
        try {
            // Opens the developer's store page as a web address; if starting it with the flags
            // throws ActivityNotFoundException, the catch retries the same address without flags
            // and gives up silently if that also fails.
            Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper")));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * FanPage of fb
     */
    private void openFanPage(){
        try {
            // Every exception is swallowed, so if no app can open the page the tap does nothing
            // and shows no message.
            if(getActivity() != null) {
                startActivity(buildFacebookIntent(
                        "https://www.facebook.com/Sample-Fan-Page-100000000000000/?view_public_for=100000000000000",
                        getActivity()));
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns a view intent for the given page: it uses the Facebook app's in-app web scheme when
     * that app is installed and enabled, and the plain web address otherwise.
     */
    private Intent buildFacebookIntent(String url, Context context){
        PackageManager packageManager = context.getPackageManager();
        Uri uri = Uri.parse(url);
        try {
            // getApplicationInfo throws NameNotFoundException when the package is missing; the
            // empty catch then leaves uri as the web address.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);
            // An installed but disabled app could not take the intent, so the web address is kept
            // in that case too.
            if(applicationInfo.enabled){
                // The full page address is appended after href= without encoding, so the app's
                // scheme receives the original address as its parameter.
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        // ACTION_VIEW lets the system choose the Facebook app for the app scheme or a browser for
        // the web address.
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Open Fb chat
     */
    private void openFbChat(){
        // The chat address comes from RemoteConfigKt; a null or empty value shows the
        // fb_chat_notify toast instead of opening the screen.
        String url = RemoteConfigKt.getConfigFbChat();
        if(url != null && !url.isEmpty()){
            // FbCommentsActivity receives the address under "url" and the localized chat label
            // under "title".
            Intent intent = new Intent(getActivity(), FbCommentsActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", getResources().getString(R.string.fb_chat));
            startActivity(intent);
        }else{
            Toast.makeText(getActivity(), R.string.fb_chat_notify, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mode Day/Night
     */
    private void showDisplayModeDialog(){
        // Offers Day at index 0 and Night at index 1, the same numbers stored under display_mode,
        // so the checked item is the current mode.
        if(getActivity() != null){
            final CharSequence[] items ={getResources().getString(R.string.mode_day),
                    getResources().getString(R.string.mode_night)};
            // The night dialog style is used only while night mode is active, so the dialog
            // matches the screen behind it; both branches otherwise behave the same.
            if(displayMode == 1){
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleNight)
                        .setTitle(R.string.mode_title)
                        .setSingleChoiceItems(items, displayMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping the item that is already checked only dismisses the
                                // dialog, with no write and no restart.
                                if(displayMode != which){
                                    displayMode = which;
                                    prefsEditor.putInt("display_mode", which);
                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk in the background, so SplashActivity started next
                                    // already reads the new value.
                                    prefsEditor.apply();
                                    // Restarting through SplashActivity and finishing the host
                                    // activity rebuilds the screens, so applyTheme runs again with
                                    // the new value; for example, switching from 1 to 0 paints the
                                    // day colors on the next load.
                                    Intent intent = new Intent(getActivity(), SplashActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,null)
                        .create()
                        .show();
            }else{
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.mode_title)
                        .setSingleChoiceItems(items, displayMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same logic as the night-styled branch above, with the default
                                // dialog style.
                                if(displayMode != which){
                                    displayMode = which;
                                    prefsEditor.putInt("display_mode", which);
                                    prefsEditor.apply();
                                    Intent intent = new Intent(getActivity(), SplashActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Lets the user pick the download mode, stored under mode_download as 0 (default) or 1
     * (advanced), and updates the subtitle in place without restarting.
     */
    private void showDownloadModeDialog(){
        if(getActivity() != null){
            final CharSequence[] items ={getResources().getString(R.string.mode_default),
                    getResources().getString(R.string.mode_advanced)};
            // As in showDisplayModeDialog, the night dialog style follows displayMode, not the
            // download mode.
            if(displayMode == 1){
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleNight)
                        .setTitle(R.string.mode_download_content)
                        .setSingleChoiceItems(items, downloadMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a changed choice is saved; for example, with downloadMode
                                // 0, choosing Advanced stores 1 and sets the subtitle to
                                // mode_advanced.
                                if(downloadMode != which){
                                    downloadMode = which;
                                    prefsEditor.putInt("mode_download", which);
                                    prefsEditor.apply();
                                    // Keeps the subtitle in step with the stored value so the
                                    // screen matches what loadSettings would show after a reload.
                                    switch (which){
                                        case 0:
                                            modeDownloadSubtitleText.setText(getResources().getString(R.string.mode_default));
                                            break;
                                        case 1:
                                            modeDownloadSubtitleText.setText(getResources().getString(R.string.mode_advanced));
                                            break;
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,null)
                        .create()
                        .show();
            }else{
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.mode_download_content)
                        .setSingleChoiceItems(items, downloadMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same save and subtitle update as the night-styled branch above.
                                if(downloadMode != which){
                                    downloadMode = which;
                                    prefsEditor.putInt("mode_download", which);
                                    prefsEditor.apply();
                                    switch (which){
                                        case 0:
                                            modeDownloadSubtitleText.setText(getResources().getString(R.string.mode_default));
                                            break;
                                        case 1:
                                            modeDownloadSubtitleText.setText(getResources().getString(R.string.mode_advanced));
                                            break;
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Lets the user pick the player type, stored under type_player as 0 (device default) or 1
     * (advanced), and refreshes the subtitle in place.
     */
    private void showPlayerTypeDialog(){
        if(getActivity() != null){
            final CharSequence[] items ={getResources().getString(R.string.mode_default_device),
                    getResources().getString(R.string.mode_advanced)};
            if(displayMode == 1){
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleNight)
                        .setTitle(R.string.type_player_content)
                        .setSingleChoiceItems(items, playerType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reselecting the current item saves nothing; a new choice is
                                // stored through the shared editor and shown in the subtitle at
                                // once.
                                if(playerType != which){
                                    playerType = which;
                                    prefsEditor.putInt("type_player", which);
                                    prefsEditor.apply();
                                    switch (which){
                                        case 0:
                                            typePlayerSubtitleText.setText(getResources().getString(R.string.mode_default_device));
                                            break;
                                        case 1:
                                            typePlayerSubtitleText.setText(getResources().getString(R.string.mode_advanced));
                                            break;
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,null)
                        .create()
                        .show();
            }else{
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.type_player_content)
                        .setSingleChoiceItems(items, playerType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same save and subtitle update as the night-styled branch above.
                                if(playerType != which){
                                    playerType = which;
                                    prefsEditor.putInt("type_player", which);
                                    prefsEditor.apply();
                                    switch (which){
                                        case 0:
                                            typePlayerSubtitleText.setText(getResources().getString(R.string.mode_default_device));
                                            break;
                                        case 1:
                                            typePlayerSubtitleText.setText(getResources().getString(R.string.mode_advanced));
                                            break;
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel,null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * apply theme
     */
    private void applyTheme(int mode) {
        // Only the value 1 selects the night colors; any other stored number, including unexpected
        // ones, falls through to the day branch.
        if (mode == 1) {
            modeIcon.setImageResource(R.drawable.ic_moon);
            modeText.setText(R.string.mode_night);
            modeText.setTextColor(getResources().getColor(R.color.colorGray));

            modeTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            applicationTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            chattingTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            communityTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            fanPageTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            settingTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            rateText.setTextColor(getResources().getColor(R.color.colorWhite));
            shareText.setTextColor(getResources().getColor(R.color.colorWhite));
            feedbackText.setTextColor(getResources().getColor(R.color.colorWhite));
            moreText.setTextColor(getResources().getColor(R.color.colorWhite));

            historyTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            historySubtitleText.setTextColor(getResources().getColor(R.color.colorGray));
            modeDownloadTitleText.setTextColor(getResources().getColor(R.color.colorGray));
            typePlayerTitleText.setTextColor(getResources().getColor(R.color.colorGray));

            downloadTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            disableAdsTitleText.setTextColor(getResources().getColor(R.color.colorWhite));

            downloadSubtitleText.setTextColor(getResources().getColor(R.color.colorGray));
            modeDownloadSubtitleText.setTextColor(getResources().getColor(R.color.colorGray));
            typePlayerSubtitleText.setTextColor(getResources().getColor(R.color.colorGray));

            // The header and main area get plain night background colors, while the rows below get
            // the night item drawable.
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            moreAppLayout.setBackgroundResource(R.drawable.bg_item_night);
            shareAppLayout.setBackgroundResource(R.drawable.bg_item_night);
            fanPageLayout.setBackgroundResource(R.drawable.bg_item_night);
            fbChatLayout.setBackgroundResource(R.drawable.bg_item_night);
            feedbackLayout.setBackgroundResource(R.drawable.bg_item_night);
            modeLayout.setBackgroundResource(R.drawable.bg_item_night);
            rateAppLayout.setBackgroundResource(R.drawable.bg_item_night);
            historyLayout.setBackgroundResource(R.drawable.bg_item_night);
            downloadLayout.setBackgroundResource(R.drawable.bg_item_night);
            modeDownloadLayout.setBackgroundResource(R.drawable.bg_item_night);
            typePlayerLayout.setBackgroundResource(R.drawable.bg_item_night);

        } else {
            // Day branch: sun icon, day label and the regular text, subtitle and background
            // colors.
            modeIcon.setImageResource(R.drawable.ic_sunny);
            modeText.setText(R.string.mode_day);
            modeText.setTextColor(getResources().getColor(R.color.colorSubText));

            modeTitleText.setTextColor(getResources().getColor(R.color.colorText));
            applicationTitleText.setTextColor(getResources().getColor(R.color.colorText));
            chattingTitleText.setTextColor(getResources().getColor(R.color.colorText));
            communityTitleText.setTextColor(getResources().getColor(R.color.colorText));
            fanPageTitleText.setTextColor(getResources().getColor(R.color.colorText));
            settingTitleText.setTextColor(getResources().getColor(R.color.colorText));
            rateText.setTextColor(getResources().getColor(R.color.colorText));
            shareText.setTextColor(getResources().getColor(R.color.colorText));
            feedbackText.setTextColor(getResources().getColor(R.color.colorText));
            moreText.setTextColor(getResources().getColor(R.color.colorText));

            historyTitleText.setTextColor(getResources().getColor(R.color.colorText));
            downloadTitleText.setTextColor(getResources().getColor(R.color.colorText));
            modeDownloadTitleText.setTextColor(getResources().getColor(R.color.colorText));
            disableAdsTitleText.setTextColor(getResources().getColor(R.color.colorText));
            typePlayerTitleText.setTextColor(getResources().getColor(R.color.colorText));

            historySubtitleText.setTextColor(getResources().getColor(R.color.colorSubText));
            downloadSubtitleText.setTextColor(getResources().getColor(R.color.colorSubText));
            modeDownloadSubtitleText.setTextColor(getResources().getColor(R.color.colorSubText));
            typePlayerSubtitleText.setTextColor(getResources().getColor(R.color.colorSubText));

            // Restores the primary color on the header and the list background color on the main
            // area.
            titleLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorRecycleView));

            // Rows return to the regular item drawable, matching the rows recolored in the night
            // branch.
            moreAppLayout.setBackgroundResource(R.drawable.bg_item);
            shareAppLayout.setBackgroundResource(R.drawable.bg_item);
            fanPageLayout.setBackgroundResource(R.drawable.bg_item);
            fbChatLayout.setBackgroundResource(R.drawable.bg_item);
            feedbackLayout.setBackgroundResource(R.drawable.bg_item);
            modeLayout.setBackgroundResource(R.drawable.bg_item);
            rateAppLayout.setBackgroundResource(R.drawable.bg_item);
            historyLayout.setBackgroundResource(R.drawable.bg_item);
            downloadLayout.setBackgroundResource(R.drawable.bg_item);
            modeDownloadLayout.setBackgroundResource(R.drawable.bg_item);
            typePlayerLayout.setBackgroundResource(R.drawable.bg_item);

        }
    }

}
