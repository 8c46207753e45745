/*
 * Dispatches messages posted to the player's handler by their what code, turning each into one UI
 * action on the OrangeTVPlayer: dialogs, loading state, screen changes, channel and video
 * launches, or text updates. Payloads arrive in arg1, arg2, obj or the message's data bundle, and
 * each case reads only the fields it needs. Many cases dismiss the promotion dialog before
 * navigating. Codes without a case here go to the player's screen controller when it exists, so
 * both handlers share one code space.
 */
package com.orange.otvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextSwitcher;

import com.orange.owtves.R;

/**
 * Holds the single player it acts on; every case reads or writes that activity's fields and views.
 */
final class OrangeTVPlayerHandler extends Handler {
    final OrangeTVPlayer player;

    OrangeTVPlayerHandler(OrangeTVPlayer player) {
        this.player = player;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            case 1:
                // arg1 carries the dialog id passed to showDialog.
                this.player.showDialog(msg.arg1);
                break;
            case 2:
                OrangeTVPlayer.showLoading(this.player);
                break;
            case 3:
                this.player.hideLoading();
                break;
            case 4:
                // Reminder state is reset before the channel starts; arg1 is the channel id, and
                // the data bundle supplies the thematiqueName and code strings.
                ReminderManager.reset();
                this.player.launchChannel(msg.arg1, msg.getData().getString("thematiqueName"), msg.getData().getString("code"));
                break;
            case 5:
                // When isNoSubscriptionPresent is true, the subscriptions screen opens and none of
                // the channel launch branches below run.
                if(AppPreferences.getInstance().isNoSubscriptionPresent()) {
                    OrangeTVPlayer.openScreen(this.player, Screen.SUBSCRIPTIONS, null, true);
                } else {
                    // The requested channel opens only if the database reports it visible. The
                    // launchChannelId check below runs only when the requested channel is not opened.
                    if(this.player.hasChannelExtra && TvDatabase.isChannelVisible("" + this.player.requestedChannelId)) {
                        // Each branch dismisses the promotion and sets up the default screen
                        // before launchChannel, so launchChannel always runs after
                        // launchDefaultScreen.
                        OrangeTVPlayer.dismissPromotionDialog(this.player);
                        this.player.launchDefaultScreen();
                        this.player.launchChannel(this.player.requestedChannelId, "", "");
                    } else if(this.player.launchChannelId != -1) {
                        OrangeTVPlayer.dismissPromotionDialog(this.player);
                        this.player.launchDefaultScreen();
                        this.player.launchChannel(this.player.launchChannelId, "", "");
                    } else {
                        OrangeTVPlayer.dismissPromotionDialog(this.player);
                        this.player.launchDefaultScreen();
                    }
                }
                break;
            case 6:
                // Unlike case 5, no subscription check runs; subscriptions open directly.
                OrangeTVPlayer.dismissPromotionDialog(this.player);
                OrangeTVPlayer.openScreen(this.player, Screen.SUBSCRIPTIONS, null, true);
                break;
            case 7:
                // obj must be a String here; another type throws ClassCastException.
                this.player.setTitleText((String)msg.obj);
                break;
            case 13:
                // obj carries the target Screen, and the data bundle becomes that screen's
                // arguments.
                OrangeTVPlayer.openScreen(this.player, (Screen)msg.obj, msg.getData(), true);
                break;
            case 14:
                OrangeTVPlayer.resetTabs(this.player, msg.arg1);
                break;
            case 15:
                OrangeTVPlayer.dismissPromotionDialog(this.player);
                this.player.finish();
                break;
            case 16:
                OrangeTVPlayer.dismissPromotionDialog(this.player);
                // obj holds the URL to open.
                this.player.openUrl((String)msg.obj);
                break;
            case 17:
                this.player.showDialog(R.string.str_subscription_successful);
                break;
            case 18:
                // An arg1 of 1 marks the app subscribed before playback; any other value restarts
                // live playback without touching that flag.
                if(msg.arg1 == 1) {
                    OTVPApplication.getInstance().setSubscribed(true);
                }

                this.player.playLiveVideo();
                break;
            case 19: {
                // screen_id must be in currentScreenArgs and name a Screen constant; otherwise
                // valueOf throws IllegalArgumentException, or NullPointerException for a null
                // name.
                Screen screen = Screen.valueOf(this.player.currentScreenArgs.getString("screen_id"));
                if(screen == Screen.SUBSCRIPTIONS || screen == Screen.TV_PACKS) {
                    SubscriptionContainer container;
                    // The container is refreshed only when it is found in the current tab content;
                    // a null lookup does nothing.
                    if((container = (SubscriptionContainer)this.player.tabHost.getTabContentView().findViewById(R.id.subscription_container)) != null) {
                        container.updateSubscription();
                    }
                }
                break;
            }
            case 23:
                DialogFactory.showMessage(this.player, (String)msg.obj);
                break;
            case 24: {
                OrangeTVPlayer activity = this.player;
                String text = (String)msg.obj;
                (new AlertDialog.Builder(activity)).setTitle(R.string.str_quit_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(text).setPositiveButton(R.string.str_quit, new FinishActivityListener(activity)).show();
                break;
            }
            case 26:
                this.player.showDialog(R.string.str_warning_redirection_to_WAP);
                break;
            case 27: {
                // An empty update URL skips everything; otherwise the promotion is marked shown,
                // the URL is handed to the screen controller and status 5 is sent to it.
                if(TvDatabase.getApplicationUpdateUrl().length() > 0) {
                    OrangeTVPlayer.markPromotionShown(this.player);
                    ActivityHelper controller = this.player.screenController;
                    controller.setTargetUrl(TvDatabase.getApplicationUpdateUrl());
                    this.player.screenController.sendStatusMessage(5);
                }
                break;
            }
            case 28: {
                // The current screen's tab supplies the tracking name; a missing screen_id or tab
                // throws NullPointerException.
                TabInfo terminal = AppPreferences.getInstance().getTabInfo(this.player.currentScreenArgs.get("screen_id").toString());

                String tagTab = msg.getData().getString("pass_subscribe_url");
                int chaineGeo = msg.getData().getInt("channel_id_pass");
                // A new intent replaces videoIntent, so extras set for an earlier video are not
                // carried over.
                this.player.videoIntent = new Intent();
                this.player.videoIntent.setClassName(this.player.getApplication(), "com.orange.otvp.VideoActivity")
                        .putExtra("chaineId", chaineGeo).putExtra("pass_subscribe_url", tagTab)
                        .putExtra("origin_screen", terminal.trackingName);
                this.player.playLiveVideo();
                break;
            }
            case 29:
                // The promotion opens only when isNoSubscriptionPresent is false, with
                // screen_skip_on_back set to true in its arguments.
                if(!AppPreferences.getInstance().isNoSubscriptionPresent()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("screen_skip_on_back", true);
                    OrangeTVPlayer.openScreen(this.player, Screen.PROMOTION, bundle, false);
                }
                break;
            case 32: {
                TextSwitcher switcher;
                // The splash text switcher may be absent from the current layout; then the text is
                // left alone.
                if((switcher = (TextSwitcher)this.player.findViewById(R.id.otvp_splash_text_switcher)) != null) {
                    switcher.setText((String)msg.obj);
                }
                break;
            }
            case 33:
                // Codes 33 and 54 both navigate back, differing only in the boolean passed to
                // navigateBack.
                OrangeTVPlayer.navigateBack(this.player, true);
                break;
            case 36:
                // Startup completes only when isAirplaneModeOn reports false.
                if(!WifiNetworkHandler.isAirplaneModeOn(this.player.getApplicationContext())) {
                    OrangeTVPlayer.onStartupComplete(this.player);
                }
                break;
            case 37:
                // Passes arg1, arg2 and the String in obj to launchTvodVideo, in that order.
                this.player.launchTvodVideo(msg.arg1, msg.arg2, (String)msg.obj);
                break;
            case 40: {
                OrangeTVPlayer activity = this.player;
                String text = (String)msg.obj;
                (new AlertDialog.Builder(activity)).setTitle(R.string.str_warning_orange_information).setIcon(android.R.drawable.ic_dialog_alert).setMessage(text).setPositiveButton(R.string.str_quit, new ExitActivityListener(activity)).show();
                break;
            }
            case 41: {
                String screenName;
                // Names match case-sensitively, so "Guide" or a null obj opens nothing; "guide"
                // opens Screen.GUIDE, passing false where case 13 passes true.
                if((screenName = (String)msg.obj) != null) {
                    if(screenName.equals("tvod")) {
                        OrangeTVPlayer.openScreen(this.player, Screen.TVOD, null, false);
                    } else if(screenName.equals("more")) {
                        OrangeTVPlayer.openScreen(this.player, Screen.MORE, null, false);
                    } else if(screenName.equals("guide")) {
                        OrangeTVPlayer.openScreen(this.player, Screen.GUIDE, null, false);
                    } else if(screenName.equals("subscriptions")) {
                        OrangeTVPlayer.openScreen(this.player, Screen.SUBSCRIPTIONS, null, false);
                    } else if(screenName.equals("my_rights")) {
                        OrangeTVPlayer.openScreen(this.player, Screen.MY_RIGHTS, null, false);
                    } else if(screenName.equals("tv_packs")) {
                        OrangeTVPlayer.openScreen(this.player, Screen.TV_PACKS, null, false);
                    } else if(screenName.equals("grid")) {
                        OrangeTVPlayer.openScreen(this.player, Screen.GRID, null, false);
                    }
                }
                break;
            }
            case 42:
                // Focus is requested only when both views exist, the host first and then the
                // widget.
                if (this.player.tabHost != null && this.player.tabWidget != null) {
                    this.player.tabHost.requestFocus();
                    this.player.tabWidget.requestFocus();
                }
                break;
            case 43:
                // The resume code is stored first. A 0 forwards the message to the screen
                // controller; any other value is replayed by the next onResume.
                this.player.pendingResumeCode = msg.arg1;
                if(this.player.pendingResumeCode == 0) {
                    this.player.screenController.handleMessage(msg);
                } else {
                    OrangeTVPlayer.markNeedsRefresh(this.player);
                }
                break;
            case 44:
                this.player.restartActivity();
                break;
            case 45:
                try {
                    // The last channel name must parse as an integer id; a non-numeric name is
                    // caught, its stack trace printed, and nothing plays.
                    int channelId = Integer.parseInt(OTVPApplication.getInstance().getLastChannelName());
                    this.player.videoIntent.putExtra("chaineId", channelId);
                    // Playback starts here only when requestParentControl returns false; either
                    // way videoIntent already carries the chaineId extra.
                    if(!OrangeTVPlayer.requestParentControl(this.player, channelId)) {
                        this.player.playLiveVideo();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 54:
                OrangeTVPlayer.navigateBack(this.player, false);
                break;
            case 56: {
                OrangeTVPlayer activity = this.player;
                String text = (String)msg.obj;
                (new AlertDialog.Builder(activity)).setMessage(text).setPositiveButton(R.string.str_subscription_restart, new DismissAndResetListener()).setCancelable(false).show();
                break;
            }
            default:
                // Codes without a case, such as 8, go to the screen controller; when it is null
                // the message is dropped.
                if(this.player.screenController != null) {
                    this.player.screenController.handleMessage(msg);
                }
        }

    }
}
