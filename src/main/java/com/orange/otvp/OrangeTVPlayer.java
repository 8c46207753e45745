/*
 * Runs the app's main tabbed screen: it builds the tabs from AppPreferences, shows one screen at a
 * time inside a single shared tab content view, and starts the channel, video and external
 * activities. onCreate opens the EPG database and shows the splash, onStart checks network and SIM
 * state once to decide whether to bind the EPG service, and onStartupComplete later picks the
 * first real screen. showScreen is the hub: it syncs the selected tab, inflates the screen layout,
 * pushes the outgoing screen's Bundle onto screenBackStack and stores the incoming Bundle, stamped
 * with screen_id, as currentScreenArgs. goBack pops that stack, and onActivityResult turns result
 * codes from started activities into navigation. Several methods call Screen.valueOf on
 * currentScreenArgs' screen_id, so every path that replaces currentScreenArgs must set it.
 */
package com.orange.otvp;

import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.orange.otvp.epg.AbortPolicy;
import com.orange.otvp.epg.Density;
import com.orange.otvp.epg.EpgManager;
import com.orange.otvp.log.LogUtil;
import com.orange.otvp.log.ReflectionHelper;
import com.orange.otvp.pointerDialog.PointerDialog;
import com.orange.otvp.pointerDialog.PointerSide;
import com.orange.owtves.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every tab's content comes from createTabContent, which returns the same view, so changing
 * screens means showScreen clearing and re-inflating that view.
 */
public class OrangeTVPlayer extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
   /**
    * Set when an activity result arrives or an external app or store page is launched; onResume
    * skips the pending-refresh and bearer-change restart checks once when it is true, then clears
    * it.
    */
   private boolean resultReceived;
   private static String logTag = OrangeTVPlayer.class.getSimpleName();
   /**
    * Built in onCreate only after the database opens, because it takes the database;
    * releaseResources releases it and sets it to null, so callers null-check it.
    */
   ActivityHelper screenController;
   /**
    * Holds the Bundles of earlier screens, each with its screen_id; showScreen pushes when
    * addToStack is true and goBack pops from the end; tab changes and startup completion clear it.
    */
   final ArrayList screenBackStack = new ArrayList();
   /**
    * Tab tag that showScreen selected itself; onTabChanged compares the new tab against it so that
    * a programmatic tab switch does not show the screen a second time.
    */
   private Screen lastTabScreen = null;
   private boolean splashInitialized = false;
   boolean tabChangeInProgress = false;
   private boolean settingTabProgrammatically = false;
   /**
    * Channel to play once startup completes, read from an "id=" in the launch URI or set by result
    * code 15; -1 means none, and onStartupComplete resets it after use.
    */
   int launchChannelId = -1;
   /**
    * When set, the next onResume sends message 43 with pendingResumeCode as arg1 to
    * screenController and clears the flag.
    */
   boolean needsRefresh = false;
   /**
    * Prevents releaseResources from running twice, once from onPause while finishing and again
    * from onDestroy; it is also set when the database fails to open, so onDestroy skips the
    * release.
    */
   private boolean activityClosed = false;
   int pendingResumeCode = 0;
   /**
    * Makes the network and SIM checks in onStart run once per activity instance.
    */
   private boolean startupChecked = false;
   /**
    * Before this is true, a requested channel is only recorded and onStartupComplete plays it;
    * after it, onResume and onNewIntent play it at once.
    */
   boolean startupDone = false;
   /**
    * Parsed from the "channelid" extra by parseChannelId; hasChannelExtra is true only when that
    * parse succeeded.
    */
   int requestedChannelId = -1;
   boolean hasChannelExtra = false;
   boolean promotionShown = false;
   /**
    * Set by the startActivity overrides so that the next onStop keeps bearer tracking running;
    * that onStop clears it.
    */
   private boolean launchingExternal = false;
   /**
    * Tablet-only promotion dialog; non-null while it is shown, which also holds back the pending
    * channel launch in onStartupComplete.
    */
   PointerDialog promotionDialog = null;
   DialogInterface.OnKeyListener dialogKeyListener = new OnBackKeyListener(this);
   DialogInterface.OnCancelListener dialogCancelListener = new OnDialogCancelListener(this);
   final Handler mainHandler = new OrangeTVPlayerHandler(this);
   /**
    * Static copy of mainHandler assigned in onCreate.
    */
   public static Handler messageHandler = null;
   /**
    * Maps each Screen to its tab index; screens reached through the "more" tab all map to index 3.
    */
   private Map tabIndexByScreen;
   TabHost tabHost;
   TabWidget tabWidget;
   /**
    * Intent for VideoActivity built by launchChannel or launchTvodVideo; playLiveVideo and result
    * code 8 start whatever it holds.
    */
   Intent videoIntent;
   TvDatabase database;
   /**
    * Arguments of the screen on display; always carries screen_id once onCreate or showScreen has
    * set it.
    */
   Bundle currentScreenArgs;

   /**
    * Rebuilds all tabs and then selects tabIndex; the tab host is hidden while tabs are cleared
    * and recreated, and the tab change flag is false when this returns.
    */
   static void resetTabs(OrangeTVPlayer player, int tabIndex) {
      player.tabChangeInProgress = false;
      player.tabWidget.setCurrentTab(0);
      player.tabHost.setVisibility(View.GONE);
      player.tabHost.clearAllTabs();
      player.createTabs();
      player.tabHost.setVisibility(View.VISIBLE);
      player.tabHost.setCurrentTab(tabIndex);
      player.tabChangeInProgress = false;
   }

   /**
    * Static entry point that forwards to the private showScreen.
    */
   static void openScreen(OrangeTVPlayer player, Screen screen, Bundle screenState, boolean addToStack) {
      player.showScreen(screen, screenState, addToStack);
   }

   /**
    * Static entry point that forwards to the private goBack.
    */
   static void navigateBack(OrangeTVPlayer player, boolean showQuitDialog) {
      player.goBack(showQuitDialog);
   }

   /**
    * Drops the reference without dismissing the dialog, and always returns null.
    */
   static PointerDialog clearPromotionDialog(OrangeTVPlayer player) {
      player.promotionDialog = null;
      return null;
   }

   /**
    * Starts ParentControlActivity with request code 0 only when parental control or the broadcast
    * rights message is enabled, and returns whether it started it; the outcome comes back through
    * onActivityResult.
    */
   static boolean requestParentControl(OrangeTVPlayer player, int channelId) {
      boolean started = false;
      if (AppPreferences.getInstance().isParentControlEnabled()
            || AppPreferences.getInstance().isBroadcastRightsMessageEnabled()) {
         Intent intent = new Intent();
         intent.setClassName(player.getApplication(), "com.orange.otvp.ParentControlActivity");
         intent.putExtra("chaineId", channelId);
         player.startActivityForResult(intent, 0);
         started = true;
      }
      return started;
   }

   /**
    * Splash and promotion screens have their own layouts, so the shared loading spinner is shown
    * only over other screens.
    */
   static void showLoading(OrangeTVPlayer player) {
      Screen screen = Screen.valueOf(player.currentScreenArgs.getString("screen_id"));
      if (screen != Screen.SPLASH && screen != Screen.PROMOTION) {
         player.findViewById(R.id.loading_wait_item_layout).setVisibility(View.VISIBLE);
         ImageView progress = (ImageView) player.findViewById(R.id.loading_progress_bar);
         // The spinner animation is set as the background and then started, because a freshly set
         // AnimationDrawable does not run until start is called.
         progress.setBackgroundResource(R.anim.spinner_animation);
         ((AnimationDrawable) progress.getBackground()).start();
      }
   }

   static void dismissPromotionDialog(OrangeTVPlayer player) {
      if (player.promotionDialog != null) {
         player.promotionDialog.dismiss();
         player.promotionDialog = null;
      }
   }

   /**
    * Always returns true.
    */
   static boolean markPromotionShown(OrangeTVPlayer player) {
      player.promotionShown = true;
      return true;
   }

   /**
    * Runs once the startup data is ready and chooses the first screen: a rate or promotion prompt,
    * a channel from the launch URI, or the default tab, in that priority order.
    */
   static void onStartupComplete(OrangeTVPlayer player) {
      // Sets up the bitmap loader before any screen that may load images is shown.
      BitmapLoader.getInstance().init(player.getApplication());
      BitmapLoader.getInstance().enableAsync();
      // With a pending action such as TO_PLAY or TO_TVOD_ENTRY, message 49 is posted to
      // mainHandler; the promotion prompt below is skipped in that case because it requires
      // PendingAction.NO.
      if (OTVPApplication.getInstance().getAppState() != PendingAction.NO) {
         Message message = Message.obtain();
         message.what = 49;
         if (player.mainHandler != null) {
            player.mainHandler.sendMessage(message);
         }
      }

      if (AppPreferences.getInstance().shouldShowRateDialog() && OTVPApplication.getInstance().getAppState() == PendingAction.NO) {
         if (!player.promotionShown) {
            // Tablets get a floating PointerDialog; phones get the full PROMOTION screen.
            if (DeviceUtils.isTablet(player.getApplicationContext())) {
               View promoView = LayoutInflater.from(player.getApplicationContext())
                     .inflate(R.layout.otvp_promotional_dialog, null);
               boolean cancelOnTouchOutside = false;
               // Only one dialog is created; while one exists a repeated startup does not stack
               // another.
               if (player.promotionDialog == null) {
                  PointerSide pointerType = PointerSide.NO_POINTER;
                  promoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                  promoView.setMinimumWidth(600);
                  promoView.setMinimumHeight(420);
                  // Measuring with UNSPECIFIED specs yields the view's natural size, which
                  // respects the 600 by 420 minimums set above, and that size is what the dialog
                  // is given.
                  promoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                  int measuredWidth = promoView.getMeasuredWidth();
                  int measuredHeight = promoView.getMeasuredHeight();
                  player.promotionDialog = new PointerDialog(player, pointerType, promoView, measuredWidth, measuredHeight);
                  player.promotionDialog.setOnKeyListener(player.dialogKeyListener);
                  player.promotionDialog.setOnCancelListener(player.dialogCancelListener);
                  player.promotionDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
                  player.promotionDialog.show();
               }
            } else {
               Bundle promoArgs = new Bundle();
               // Marked skip-on-back so that going back never returns to the promotion screen.
               promoArgs.putBoolean("screen_skip_on_back", true);
               promoArgs.putBoolean("launch_vod_from_preview", false);
               player.showScreen(Screen.PROMOTION, promoArgs, false);
            }
         }
      } else if (player.launchChannelId >= 0) {
         Cursor channelCursor = player.database.getChannelById(Integer.toString(player.launchChannelId));
         player.launchDefaultScreen();
         if (channelCursor != null && channelCursor.getCount() > 0) {
            EventHandler.getInstance().launchChannel(player.launchChannelId, "", "");
         }

         if (channelCursor != null) {
            channelCursor.close();
         }

         player.launchChannelId = -1;
      } else {
         player.launchDefaultScreen();
      }

      // Clearing the pending action and the back stack here means back from the first real screen
      // finds an empty stack and asks to quit.
      OTVPApplication.getInstance().setAppState(PendingAction.NO);
      player.screenBackStack.clear();
      LogUtil.stopTiming("STARTUP");
      player.startupDone = true;
      Screen screen = Screen.valueOf(player.currentScreenArgs.getString("screen_id"));
      // A channel requested through the "channelid" extra waits while the promotion screen or
      // dialog is up, and plays only if the database reports it visible.
      if (player.hasChannelExtra && screen != Screen.PROMOTION && player.promotionDialog == null) {
         if (player.database.isChannelVisible("" + player.requestedChannelId)) {
            player.launchChannel(player.requestedChannelId, "", "");
         }
      }
   }

   /**
    * Always returns true.
    */
   static boolean markNeedsRefresh(OrangeTVPlayer player) {
      player.needsRefresh = true;
      return true;
   }

   /**
    * videoIntent is built first because playLiveVideo reads it and onActivityResult code 8
    * replays it.
    */
   public final void launchChannel(int channelId, String category, String mode) {
      // Looks up the tab information of the current screen so the video activity can report where
      // playback started.
      TabInfo launchSw = AppPreferences.getInstance().getTabInfo(this.currentScreenArgs.get("screen_id").toString());
      this.videoIntent = new Intent();
      this.videoIntent.setClassName(this.getApplication(), "com.orange.otvp.VideoActivity").putExtra("chaineId", channelId)
            .putExtra("thematiqueName", category).putExtra("code", mode).putExtra("origin_screen", launchSw.trackingName);
      // Under the new model every check below is skipped and the video starts at once.
      if (AppPreferences.getInstance().usesNewOplModel()) {
         this.playLiveVideo();
      } else {
         boolean subscribed = this.screenController.isChannelSubscribed(channelId);
         boolean showSubscriptions = false;
         if (!subscribed) {
            // An unsubscribed channel still plays when pay-as-you-go is allowed, the database
            // lists a paid option for it and the channel id is in the excluded programs; in any
            // other unsubscribed case the subscriptions screen opens.
            if (AppPreferences.getInstance().isPaygAllowed() && this.database.hasPaidOption(String.valueOf(channelId))
                  && AppPreferences.getInstance().isExcludedProgram((long)channelId)) {
               subscribed = true;
            } else {
               showSubscriptions = true;
            }
         }

         if (showSubscriptions) {
            OTVPApplication.getInstance().setPreviousChannel("" + channelId);
            OTVPApplication.getInstance().setLastChannelName("" + channelId);
            this.openSubscriptions(channelId);
         } else if (!AppPreferences.getInstance().isParentControlEnabled()
               && !AppPreferences.getInstance().isBroadcastRightsMessageEnabled()) {
            if (AppPreferences.getInstance().isAdultContentWarningEnabled()) {
               String channelLevel = this.database.getChannelLevel(channelId);
               // The warning appears for level "4" channels, or for any channel when the user is
               // not subscribed; a subscribed user on a level "2" channel goes straight to
               // playLiveVideo.
               if ((channelLevel.contentEquals("4") || !OTVPApplication.getInstance().isSubscribed())
                     ? true
                     : false) {
                  Bundle warningArgs = new Bundle();
                  warningArgs.putBoolean("screen_skip_on_back", true);
                  warningArgs.putString("channel_warning_text", this.database.getScreenWarning(channelLevel));
                  warningArgs.putString("warningType", channelLevel);
                  this.showScreen(Screen.CHANNEL_WARNING, warningArgs, true);
                  // Returning here leaves videoIntent already built, so a later playLiveVideo can
                  // start it without rebuilding.
                  return;
               }

               this.playLiveVideo();
            } else {
               this.playLiveVideo();
            }
         } else {
            Intent intent = new Intent();
            intent.setClassName(this.getApplication(), "com.orange.otvp.ParentControlActivity");
            intent.putExtra("chaineId", channelId);
            this.startActivityForResult(intent, 0);
         }
      }
   }

   /**
    * Requires a videoIntent carrying chaineId, as built by launchChannel; the intent from
    * onCreate has no extras.
    */
   public final void playLiveVideo() {
      // Pushes a VIDEO entry onto the navigation state before starting VideoActivity, so that
      // coming back from the video can pop to the screen that launched it.
      ReminderManager.reset();
      TabInfo launchSw = AppPreferences.getInstance().getTabInfo(this.currentScreenArgs.getString("screen_id"));
      String originScreen = "";
      if (launchSw != null && launchSw.trackingName != null) {
         originScreen = launchSw.trackingName;
      }

      // do_not_refresh_on_back on the VIDEO entry can stop the screen from being redrawn on
      // return; see the condition at the top of showScreen.
      Bundle screenState = new Bundle();
      screenState.putBoolean("screen_do_not_refresh_on_back", true);
      this.showScreen(Screen.VIDEO, screenState, true);
      StatEnabler.getInstance().logEvent("access_to_live_video", Integer.toString(this.videoIntent.getExtras().getInt("chaineId")), originScreen);
      // Request code 0; the result arrives in onActivityResult, which switches on the result code.
      this.startActivityForResult(this.videoIntent, 0);
   }

   /**
    * Hands the URL to any app that can view it and then finishes this activity.
    */
   public final void openUrl(String url) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      this.startActivity(browserIntent);
      this.finish();
   }

   /**
    * Back is offered first to each child of the tab content view and then to that child's direct
    * children; the first one that consumes it ends the search, and only when none does does goBack
    * run with the quit dialog enabled.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         for (int i = 0; i < this.tabHost.getTabContentView().getChildCount(); ++i) {
            if (this.tabHost.getTabContentView().getChildAt(i).onKeyDown(keyCode, event)) {
               LogUtil.logVerbose(logTag, "onKeyDown - sending onKeyDown to id = " + this.tabHost.getTabContentView().getChildAt(i).getId());
               return true;
            }

            if (this.tabHost.getTabContentView().getChildAt(i) instanceof ViewGroup) {
               ViewGroup group = (ViewGroup) this.tabHost.getTabContentView().getChildAt(i);

               for (int j = 0; j < group.getChildCount(); ++j) {
                  LogUtil.logVerbose(logTag, "onKeyDown - sending onKeyDown to id = " + group.getChildAt(j).getId());
                  if (group.getChildAt(j).onKeyDown(keyCode, event)) {
                     return true;
                  }
               }
            }
         }

         this.goBack(true);
         return true;
      } else {
         // The D-pad centre, Enter and four D-pad direction keys are reported as handled here
         // without calling super; every other key returns false.
         return keyCode == 23 || keyCode == 66 || keyCode == 20 || keyCode == 21 || keyCode == 22 || keyCode == 19;
      }
   }

   /**
    * Starts the package's launcher activity, or opens its store page when the package has no
    * launch intent or starting it throws ActivityNotFoundException.
    */
   private void launchExternalApp(String pkgName) {
      PackageManager manager = this.getPackageManager();
      Intent appLaunchIntent = manager.getLaunchIntentForPackage(pkgName);
      if (appLaunchIntent != null) {
         try {
            this.startActivity(appLaunchIntent);
            // Marks a result as received so that returning from the other app does not trigger the
            // restart checks in onResume.
            this.resultReceived = true;
            return;
         } catch (ActivityNotFoundException e) {
            ;
         }
      }

      // App not installed: open its store page instead
      Uri uri = Uri.parse("market://details?id=" + pkgName);
      Intent storeIntent = new Intent(Intent.ACTION_VIEW);
      storeIntent.setData(uri);
      this.startActivity(storeIntent);
      this.resultReceived = true;
   }

   /**
    * Pops back stack entries until it finds one not marked screen_skip_on_back and shows it; if
    * the stack runs out, a quit dialog is shown when requested.
    */
   private void goBack(boolean showQuitDialog) {
      boolean stackEmpty;
      while (true) {
         if (this.screenBackStack.isEmpty()) {
            stackEmpty = true;
            break;
         }

         Bundle previousArgs = (Bundle)this.screenBackStack.remove(this.screenBackStack.size() - 1);
         // A skipped entry is dropped, and the current screen loses its do_not_refresh flag so the
         // screen finally shown is redrawn; with a stack of GRID then SUBSCRIPTIONS marked skip,
         // GRID is shown.
         if (previousArgs.getBoolean("screen_skip_on_back", false)) {
            this.currentScreenArgs.remove("screen_do_not_refresh_on_back");
            continue;
         }

         Screen previousScreen = Screen.valueOf(previousArgs.getString("screen_id"));
         if (previousScreen == Screen.GUIDE) {
            // Tells the guide to restore the day it had selected rather than resetting it.
            OTVPApplication.getInstance().setRestoreGuideDay(true);
         }

         // addToStack is false so the screen being returned to is not pushed back on the stack.
         this.showScreen(previousScreen, previousArgs, false);
         Integer tabIndex = (Integer)this.tabIndexByScreen.get(previousScreen);
         // When showScreen has already switched the tab the index matches and nothing happens;
         // this covers screens whose tab differs from the current one, such as more-tab screens at
         // index 3.
         if (tabIndex != null && tabIndex.intValue() != this.tabHost.getCurrentTab()) {
            this.settingTabProgrammatically = true;
            this.tabHost.setCurrentTab(tabIndex);
            this.settingTabProgrammatically = false;
         }

         if (previousScreen == Screen.PROMOTION) {
            // The promotion screen is shown without the tab bar.
            this.tabWidget.setVisibility(View.GONE);
         }

         stackEmpty = false;
         break;
      }

      if (stackEmpty && showQuitDialog) {
         // The dialog id is a string resource id; onCreateDialog builds the dialog through
         // screenController.
         this.showDialog(R.string.str_warning_do_you_want_to_quit);
      }
   }

   /**
    * Sets up the splash state, app-wide singletons, database, handlers and tabs; the order matters
    * because later steps read fields set by earlier ones.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ReminderManager.reset();
      messageHandler = this.mainHandler;
      if (DeviceUtils.isTablet(this.getApplication())) {
         // Landscape for tablets, portrait for phones.
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }

      LogUtil.setEnabled(AppPreferences.getInstance().isLoggingEnabled());
      LogUtil.startTiming("STARTUP");
      // Views are looked up right after this, so the content layout must be set first.
      this.setContentView(R.layout.otvp_main);
      if (!this.splashInitialized) {
         ((RelativeLayout)this.findViewById(R.id.splash_screen_layout)).setVisibility(View.VISIBLE);
         this.findViewById(R.id.title_text).setVisibility(View.GONE);
         ((ImageView)this.findViewById(R.id.splash_progress_bar)).setBackgroundResource(R.anim.spinner_animation);
         (this.currentScreenArgs = new Bundle()).putBoolean("screen_skip_on_back", true);
         this.currentScreenArgs.putString("screen_id", Screen.SPLASH.toString());
         this.splashInitialized = true;
      }

      Density.getInstance().init(this.getApplicationContext());
      String ua = getUserAgent(this.getApplicationContext());
      OTVPApplication.getInstance().setUserAgent(ua);
      DeviceUtils.configureLocale(this.getApplicationContext());
      // Must exist before createTabs, which clears and fills it.
      this.tabIndexByScreen = new HashMap();
      // Starts empty; launchChannel or launchTvodVideo replace it before any playback.
      this.videoIntent = new Intent();
      AppPreferences.getInstance().clearExcludedOptions();
      OTVPApplication.getInstance().setSubscribed(false);
      OTVPApplication.getInstance().setTvodFromLivePlayer(false);
      OTVPApplication.getInstance().resetSession();
      OTVPApplication.getInstance().setPreviousChannel("");
      OTVPApplication.getInstance().setLastChannelName("");
      if (AppPreferences.getInstance().isLoggingEnabled()) {
         Log.d(logTag, "Application onCreate");
      }

      this.database = new TvDatabase(this.getApplication());

      try {
         this.database.openDatabase("epgdatabase.db");
      } catch (Exception e) {
         // When the database cannot open the activity finishes, and activityClosed stops onDestroy
         // from calling releaseResources on half-built state.
         this.database = null;
         this.activityClosed = true;
         this.finish();
         return;
      }

      OTVPApplication.getInstance().setTvodRequestedChannelId(-1);
      OTVPApplication.getInstance().setPinRequired(false);
      AppPreferences.getInstance().loadDefaultPrefs();
      EventHandler.getInstance().setHandler(this.mainHandler);
      this.launchChannelId = -1;
      // Needs the open database, so it is created only after the open succeeds.
      this.screenController = new ActivityHelper(this, this.mainHandler, this.database);
      ReminderManager.getInstance();
      ReminderManager.setAlertActivity(this);
      this.tabHost = this.getTabHost();
      // Tabs are created before the change listener is attached, so adding the first tab does not
      // reach onTabChanged.
      this.createTabs();
      this.tabHost.setOnTabChangedListener(this);
      this.tabWidget = this.getTabWidget();
      // Runs after tabWidget is assigned, because updateTabStyle reads it.
      this.updateTabStyle();
      WifiNetworkHandler.getInstance();
      if (WifiNetworkHandler.isAirplaneModeOn(this.getApplicationContext())) {
         // Status 6 is the same code onStart sends when airplane mode is on or the SIM is not
         // ready.
         this.screenController.sendStatusMessage(6);
      }

      OTVPApplication.getInstance().setDebugMode(false);
   }

   /**
    * Both start overrides flag an outgoing launch so onStop keeps bearer tracking; restartActivity
    * also goes through startActivity.
    */
   public void startActivityForResult(Intent intent, int reqCode) {
      super.startActivityForResult(intent, reqCode);
      this.launchingExternal = true;
   }

   public void startActivity(Intent intent) {
      super.startActivity(intent);
      this.launchingExternal = true;
   }

   /**
    * Applies the screen brightness, runs the one-time network check that decides whether the EPG
    * service is bound, and restarts bearer tracking.
    */
   protected void onStart() {
      super.onStart();
      OTVPApplication.getInstance().setMainActivityVisible(true);
      ReminderManager.registerAlertActivity(this);
      // With automatic brightness off, the system brightness percentage is applied to this window;
      // -1 means it could not be read, and the window is then left as it is.
      if (!this.isAutoBrightnessEnabled()) {
         int startTs = DeviceUtils.getScreenBrightnessPercent(this.getApplication());
         if (startTs != -1) {
            DeviceUtils.setWindowBrightness(this.getWindow(), startTs);
         }
      } else {
         DeviceUtils.resetWindowBrightness(this.getWindow());
      }

      if (!this.startupChecked) {
         this.startupChecked = true;
         EventHandler.getInstance().setHandler(this.mainHandler);
         byte startEpgService = 0;
         // True when getAvailableNetworkType returns 0; when false, the SIM-ready and operator-SIM
         // checks below are bypassed.
         boolean savePreferences = WifiNetworkHandler.getAvailableNetworkType(this.getApplication()) == 0;
         if (!WifiNetworkHandler.isAirplaneModeOn(this.getApplication())
               && (WifiNetworkHandler.isSimReady(this.getApplication()) || !savePreferences)) {
            if (WifiNetworkHandler.isSupportedOperatorSim(this.getApplicationContext()) || !savePreferences) {
               // Connected network type 0 binds the EPG service; type 1 binds it only if the
               // wifi_use_enabled string parses as true and otherwise sends status 3; any other
               // type reports by status code why no service starts.
               switch (WifiNetworkHandler.getConnectedNetworkType(this.getApplication())) {
               case 0:
                  startEpgService = 1;
                  break;
               case 1:
                  if (Boolean.parseBoolean(this.getString(R.string.wifi_use_enabled))) {
                     startEpgService = 1;
                  } else {
                     this.screenController.sendStatusMessage(3);
                  }
                  break;
               default:
                  boolean dataEnabled;
                  // A missing mobile_data setting counts as enabled because of the default 1;
                  // disabled data sends status 16, a valid APN status 3 and an invalid APN status
                  // 8.
                  if (Settings.Secure.getInt(this.getContentResolver(), "mobile_data", 1) == 1) {
                     dataEnabled = true;
                  } else {
                     dataEnabled = false;
                  }

                  if (!dataEnabled) {
                     this.screenController.sendStatusMessage(16);
                  } else if (WifiNetworkHandler.isValidApn(this.getApplication())) {
                     this.screenController.sendStatusMessage(3);
                  } else {
                     this.screenController.sendStatusMessage(8);
                  }
               }
            } else if (Build.PRODUCT.contains("sdk") && AppPreferences.getInstance().isLoggingEnabled()) {
               startEpgService = 1;
            } else {
               this.screenController.sendStatusMessage(11);
            }
         } else {
            this.screenController.sendStatusMessage(6);
         }

         if (startEpgService != 0) {
            this.screenController.bindEpgService(true);
         } else {
            // Without the EPG service only the app start event is logged.
            StatEnabler.getInstance().logEventQuiet("start_app");
         }
      }

      // Runs on every start; onStop stops tracking again unless another activity of this app was
      // just launched.
      WifiNetworkHandler.getInstance().startBearerTracking();
   }

   /**
    * Releases resources only if onPause has not already done so, then resets the flag for a later
    * instance.
    */
   protected void onDestroy() {
      super.onDestroy();
      if (!this.activityClosed) {
         this.releaseResources();
      }

      this.activityClosed = false;
   }

   protected void onPause() {
      super.onPause();
      if (AppPreferences.getInstance().isLoggingEnabled()) {
         Log.d(logTag, "Application onPause");
      }

      // When finishing, resources are released here rather than waiting for onDestroy;
      // activityClosed then makes onDestroy skip the release.
      if (this.isFinishing() && !this.activityClosed) {
         this.releaseResources();
      }

      OTVPApplication.getInstance().setMainActivityVisible(false);
      StatEnabler.getInstance().stop();
   }

   /**
    * Reattaches the event handler, forwards any pending refresh, reads a channel request from the
    * launch intent, and restarts the activity when its session is stale.
    */
   protected void onResume() {
      super.onResume();
      EventHandler.getInstance().setHandler(this.mainHandler);
      boolean restartRequired = false;
      OTVPApplication.getInstance().setMainActivityVisible(true);
      if (this.needsRefresh) {
         this.needsRefresh = false;
         Message intent = Message.obtain();
         intent.what = 43;
         intent.arg1 = this.pendingResumeCode;
         if (this.screenController != null) {
            this.screenController.handleMessage(intent);
         }
      }

      Intent launchIntent = this.getIntent();
      Uri data = launchIntent.getData();
      Bundle extras = launchIntent.getExtras();
      if (extras != null) {
         // A missing "channelid" passes null, which parseInt rejects, so requestedChannelId
         // becomes -1 and hasChannelExtra false.
         this.parseChannelId(extras.getString("channelid"));
         if (this.startupDone && this.database.isChannelVisible("" + this.requestedChannelId)) {
            this.launchChannel(this.requestedChannelId, "", "");
         }

         // Removing the extra stops later resumes from replaying the same channel request.
         launchIntent.removeExtra("channelid");
      }

      if (data != null) {
         String dataString = data.toString();
         int dataIndex = dataString.indexOf("id=");
         if (dataIndex >= 0) {
            try {
               this.launchChannelId = Integer.decode(dataString.substring(dataIndex + 3)).intValue();
               ReminderManager.reset();
            } catch (NumberFormatException e) {
               this.launchChannelId = -1;
            }
         }
      }

      if (this.database != null && this.database.hasChannels()) {
         StatEnabler.getInstance().start();
      }

      // Example: with a start time 25 hours ago the activity restarts; with a fresh start time, no
      // result received and a last bearer type different from the active network type, it restarts
      // and stores the new type.
      if (!this.isFinishing()) {
         // Restart after a day, on a pending refresh, or when the active network changed
         if (System.currentTimeMillis() > OTVPApplication.getInstance().getStartTime() + DateUtils.DAY_IN_MILLIS
               || OTVPApplication.getInstance().isRefreshPending() && !this.resultReceived) {
            restartRequired = true;
         } else if (!this.resultReceived && OTVPApplication.getInstance().getLastBearerType() != -1) {
            int startTs = WifiNetworkHandler.getActiveNetworkType(this.getApplicationContext());
            if (OTVPApplication.getInstance().getLastBearerType() != startTs) {
               restartRequired = true;
               OTVPApplication.getInstance().setLastBearerType(startTs);
            }
         }

         // Cleared on every resume, so it suppresses the checks for one resume only.
         this.resultReceived = false;
         if (restartRequired) {
            this.restartActivity();
            // The pending refresh is cleared only after the restart has been requested.
            OTVPApplication.getInstance().clearRefreshPending();
         }
      }
   }

   /**
    * Handles a new launch while the activity exists; setIntent is not called, so onResume's
    * getIntent still returns the original intent.
    */
   protected void onNewIntent(Intent intent) {
      ReminderManager.reset();
      Uri data = intent.getData();
      if (data != null) {
         String url = data.toString();
         if (url != null) {
            int idStart = url.indexOf("id=");
            if (idStart >= 0) {
               // As in onResume, an id Integer.decode rejects resets to -1, which launches nothing.
               try {
                  this.launchChannelId = Integer.decode(url.substring(idStart + 3)).intValue();
               } catch (NumberFormatException e) {
                  this.launchChannelId = -1;
               }
               // Only URIs containing "otvp" with a valid id play directly through EventHandler,
               // without waiting for startup.
               if (url.contains("otvp") && this.launchChannelId >= 0) {
                  ReminderManager.reset();
                  ReminderManager.reset();
                  EventHandler.getInstance().setHandler(this.mainHandler);
                  EventHandler.getInstance().launchChannel(this.launchChannelId, "", "");
               }
            }
         }
      }

      Bundle newExtras = intent.getExtras();
      if (newExtras != null) {
         this.parseChannelId(newExtras.getString("channelid"));
         // Like onResume, the channel plays at once only after startup has finished and the
         // database reports it visible.
         if (this.startupDone && this.database.isChannelVisible("" + this.requestedChannelId)) {
            this.launchChannel(this.requestedChannelId, "", "");
         }
      }
   }

   /**
    * A missing brightness mode setting counts as manual, so onStart then applies the stored
    * brightness.
    */
   private boolean isAutoBrightnessEnabled() {
      boolean isEnabled = true;

      try {
         if (Settings.System.getInt(this.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            isEnabled = false;
         }
      } catch (Settings.SettingNotFoundException e) {
         if (AppPreferences.getInstance().isLoggingEnabled()) {
            e.printStackTrace();
         }

         isEnabled = false;
      }

      return isEnabled;
   }

   /**
    * Finishes this instance and starts a fresh one in a new task; going through the startActivity
    * override also sets launchingExternal.
    */
   final void restartActivity() {
      this.finish();
      Intent restartIntent = new Intent();
      restartIntent.setClass(this.getApplication(), OrangeTVPlayer.class);
      restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(restartIntent);
   }

   public void onLowMemory() {
      super.onLowMemory();
   }

   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   /**
    * Unless another activity was just launched, the current bearer type is saved for onResume's
    * network-change check and tracking stops.
    */
   protected void onStop() {
      super.onStop();
      OTVPApplication.getInstance().setMainActivityVisible(false);
      ReminderManager.unregisterAlertActivity(this);
      if (!this.launchingExternal) {
         OTVPApplication.getInstance().setLastBearerType(WifiNetworkHandler.getInstance().getBearerType());
         WifiNetworkHandler.getInstance().stopBearerTracking();
      } else {
         this.launchingExternal = false;
      }
   }

   /**
    * Tears down views, loaders, the local activities, EPG requests, statistics, network tracking
    * and the database, then marks the activity closed so this body runs at most once per instance.
    */
   private void releaseResources() {
      OTVPApplication.getInstance().setDebugMode(true);
      if (this.tabHost != null) {
         this.tabHost.getTabContentView().removeAllViews();
         // The tab change listener is detached so removing views cannot trigger showScreen during
         // teardown.
         this.tabHost.setOnTabChangedListener(null);
      }

      this.tabIndexByScreen.clear();
      BitmapLoader.getInstance().release();
      LocalActivityManager localManager = this.getLocalActivityManager();
      localManager.removeAllActivities();
      EpgManager.getInstance().stop(AbortPolicy.ABORT_CURRENT_REQUEST);
      AppPreferences.getInstance();
      AppPreferences.storeApplicationLastUseDate();
      StatEnabler.getInstance().logEvent("close_app");
      StatEnabler.getInstance().resetSessionFlag();
      AppPreferences.getInstance().saveSessionEndTime();
      StatEnabler.getInstance().close();
      WifiNetworkHandler.getInstance().stop();
      // Clearing the handler stops EventHandler messages reaching this activity after release.
      EventHandler.getInstance().setHandler(null);
      if (this.database != null) {
         this.database.closeDatabase();
         this.database = null;
      }

      this.screenBackStack.clear();
      if (this.screenController != null) {
         this.screenController.release();
         this.screenController = null;
      }

      this.activityClosed = true;
   }

   /**
    * Reads the default WebView user agent, first through the WebSettings constructor taking a
    * Context and WebView, and if any step of that throws, by creating a WebView and asking its
    * settings.
    */
   private static String getUserAgent(Context context) {
      String agent;
      try {
         // Read the default user agent without creating a WebView when possible
         Class settingsClass = WebSettings.class;
         Constructor constructor = settingsClass.getDeclaredConstructor(new Class[] { Context.class, WebView.class });
         constructor.setAccessible(true);

         try {
            agent = ((WebSettings)constructor.newInstance(new Object[] { context, null })).getUserAgentString();
         } finally {
            // Accessibility is restored even when construction throws.
            constructor.setAccessible(false);
         }
      } catch (Exception e) {
         agent = (new WebView(context)).getSettings().getUserAgentString();
      }

      return agent;
   }

   /**
    * Turns the result code of a started activity into navigation; the "chaineId" extra, when
    * present, becomes the current channel first.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Set first so the onResume that follows skips the refresh-pending and bearer-change restart
      // checks.
      this.resultReceived = true;
      String chaineIdString = null;
      if (data != null) {
         Bundle extras = data.getExtras();
         if (extras != null) {
            chaineIdString = extras.getString("chaineId");
            if (chaineIdString != null) {
               OTVPApplication.getInstance().setCurrentChannel(chaineIdString);
            }
         }
      }

      EventHandler.getInstance().setHandler(this.mainHandler);
      // The event handler is reattached before any branch below navigates or launches channels.
      EventHandler.getInstance().sendResumeRequests();
      switch (resultCode) {
      // Code 1 closes the app, and code 4 returns to the previous screen and then opens
      // subscriptions for the returned channel.
      case 1:
         this.finish();
         return;
      case 4:
         this.goBack(true);
         if (chaineIdString != null) {
            int bundle = Integer.valueOf(chaineIdString).intValue();
            this.openSubscriptions(bundle);
         }

         return;
      // Code 5 returns and then shows subscriptions built from the result's extras, marked
      // skip-on-back so back passes over them.
      case 5:
         this.goBack(true);
         if (data != null) {
            Bundle resultExtras = data.getExtras();
            this.currentScreenArgs.remove("screen_do_not_refresh_on_back");
            resultExtras.putBoolean("screen_skip_on_back", true);
            this.showScreen(Screen.SUBSCRIPTIONS, resultExtras, true);
         }

         return;
      case 6:
         this.goBack(true);
         if (data != null) {
            String errorMessage = data.getStringExtra("pass_subscription_error");
            if (errorMessage != null) {
               DialogFactory.showMessage(this, errorMessage);
            }
         }

         return;
      case 7:
         // The flag goes on currentScreenArgs before showScreen because the TVOD case reads it
         // from the current arguments to decide setTvodFromLivePlayer.
         OTVPApplication.getInstance().setTvodRequestedChannelId(Integer.valueOf(chaineIdString).intValue());
         this.currentScreenArgs.putBoolean("launch_vod_from_preview", true);
         this.showScreen(Screen.TVOD, (Bundle)null, false);
         return;
      case 8:
         // Code 8 replays the last videoIntent unchanged.
         this.playLiveVideo();
         return;
      case 9:
         // Code 9 goes back only when there is somewhere to go, so an empty stack never brings up
         // the quit dialog.
         if (this.screenBackStack.size() > 0) {
            this.goBack(true);
         }
         return;
      case 10:
         // Code 10 opens the pcUrl from the config table in a viewer and finishes; an empty or
         // null config does nothing.
         Cursor cfgCursor = this.database.getConfig();
         if (cfgCursor != null) {
            if (cfgCursor.getCount() == 0) {
               cfgCursor.close();
               return;
            } else {
               String pcUrl = cfgCursor.getString(cfgCursor.getColumnIndexOrThrow("pcUrl"));
               cfgCursor.close();
               this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pcUrl)));
               this.finish();
               return;
            }
         }
         return;
      case 11:
         // Code 11 returns and plays the returned channel; a non-numeric id is ignored.
         this.goBack(true);

         try {
            this.launchChannel(Integer.parseInt(chaineIdString), "", "");
         } catch (NumberFormatException e) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
               e.printStackTrace();
            }
         }
         return;
      case 12:
         this.showDialog(R.string.str_warning_redirection_to_WAP);
         return;
      case 13:
         this.goBack(true);
         super.onSearchRequested();
         return;
      case 14:
         this.goBack(true);
         DialogFactory.showMessageResource(this, R.string.str_warning_service_unavailable);
         return;
      // Code 15 restarts startup with TO_PLAY and the channel in launchChannelId; because the
      // state is not NO, onStartupComplete skips the rate prompt and plays that channel over the
      // default screen.
      case 15:
         OTVPApplication.getInstance().setAppState(PendingAction.TO_PLAY);
         this.launchChannelId = Integer.parseInt(chaineIdString);
         EventHandler.getInstance().sendRestartStartup();
         return;
      case 16:
         // Code 16 restarts startup with TO_TVOD_ENTRY, so launchDefaultScreen picks the TVOD tab
         // and showScreen restores the TVOD container state.
         OTVPApplication.getInstance().setAppState(PendingAction.TO_TVOD_ENTRY);
         EventHandler.getInstance().sendRestartStartup();
         return;
      default:
         // Any other code, including cancellation, goes back with the quit dialog enabled.
         this.goBack(true);
      }
   }

   /**
    * Removes do_not_refresh from the screen being left so returning to it redraws it, and marks
    * subscriptions skip-on-back so back passes over them.
    */
   private void openSubscriptions(int channelId) {
      Bundle showSw = new Bundle();
      this.currentScreenArgs.remove("screen_do_not_refresh_on_back");
      showSw.putBoolean("screen_skip_on_back", true);
      showSw.putInt("channel_id", channelId);
      this.showScreen(Screen.SUBSCRIPTIONS, showSw, true);
   }

   /**
    * Dialog ids are the string resource ids passed to showDialog; without a screenController no
    * dialog is built.
    */
   protected Dialog onCreateDialog(int id) {
      return this.screenController != null ? this.screenController.createDialog(id) : null;
   }

   /**
    * Builds one tab per entry from loadTabs and records each screen's index; screens listed by
    * loadMoreTabs get no tab of their own.
    */
   final void createTabs() {
      ArrayList filterFlags = new ArrayList();
      AppPreferences.getInstance().loadTabs(filterFlags);
      ArrayList chaineCategoryContainer = new ArrayList();
      AppPreferences.getInstance().loadMoreTabs(chaineCategoryContainer);
      // If either list came back empty, both lists are loaded once more.
      if (filterFlags.isEmpty() || chaineCategoryContainer.isEmpty()) {
         AppPreferences.getInstance().loadTabs(filterFlags);
         AppPreferences.getInstance().loadMoreTabs(chaineCategoryContainer);
      }

      this.tabIndexByScreen.clear();
      int iterator = filterFlags.size();

      int mainSpec;
      for (mainSpec = 0; mainSpec < iterator; ++mainSpec) {
         TabInfo flag = (TabInfo)filterFlags.get(mainSpec);
         Object drawable = null;
         if (flag.iconResId != 0) {
            drawable = this.getResources().getDrawable(flag.iconResId);
         }

         TabHost.TabSpec tabSpec;
         // Tablets use the inflated tabitem view as indicator; phones use the plain label and icon
         // form.
         if (DeviceUtils.isTablet(this.getApplicationContext())) {
            LinearLayout items = (LinearLayout)LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.tabitem, (ViewGroup)null);
            ((ImageView)items.findViewById(R.id.tab_item_icon)).setBackgroundDrawable((Drawable)drawable);
            ((TextView)items.findViewById(R.id.tab_item_text)).setText(this.getText(flag.labelResId));
            tabSpec = this.tabHost.newTabSpec(flag.screen.toString()).setIndicator(items).setContent(this);
         } else {
            tabSpec = this.tabHost.newTabSpec(flag.screen.toString())
                  .setIndicator(this.getText(flag.labelResId), (Drawable)drawable).setContent(this);
         }

         this.tabIndexByScreen.put(flag.screen, Integer.valueOf(mainSpec));
         this.tabHost.addTab(tabSpec);
         View tabView = this.getTabWidget().getChildAt(mainSpec);
         if (tabView != null) {
            // Each tab view gets its own click listener carrying its TabInfo and index.
            tabView.setOnClickListener(new TabClickListener(this, flag, mainSpec));
         }
      }

      mainSpec = chaineCategoryContainer.size();

      // Screens reached through the "more" tab share its index
      for (int index = 0; index < mainSpec; ++index) {
         TabInfo moreItem = (TabInfo)chaineCategoryContainer.get(index);
         // Every "more" screen is mapped to index 3, so goBack selects that tab when returning to
         // one of them.
         this.tabIndexByScreen.put(moreItem.screen, Integer.valueOf(3));
      }

   }

   /**
    * Returns the one shared content view for every tag; showScreen fills it.
    */
   public View createTabContent(String tag) {
      return this.tabHost.getTabContentView();
   }

   /**
    * On tablets only, hides the tab strip through reflection, gives every tab the inactive text
    * colours and then makes the current tab's text white.
    */
   private void updateTabStyle() {
      if (DeviceUtils.isTablet(this.getApplicationContext())) {
         ReflectionHelper ref = new ReflectionHelper(this.tabWidget.getClass(), "setStripEnabled", new Class[] { Boolean.TYPE});
         Object[] boolArray = new Object[] { Boolean.valueOf(false)};
         ReflectionHelper.invokeMethod(ref.getMethod(), this.tabWidget, boolArray);

         for (int counter = 0; counter < this.tabHost.getTabWidget().getChildCount(); ++counter) {
            this.tabWidget.getChildAt(counter)
                  .setBackgroundDrawable(this.getApplicationContext().getResources().getDrawable(R.drawable.tab_background_selector));
            ((TextView)this.tabWidget.getChildAt(counter).findViewById(R.id.tab_item_text))
                  .setTextColor(this.getResources().getColorStateList(R.drawable.tab_text_inactive_selector));
         }

         ((TextView)this.tabWidget.getChildAt(this.tabHost.getCurrentTab()).findViewById(R.id.tab_item_text))
               .setTextColor(this.getResources().getColorStateList(R.color.color_white));
      }

   }

   /**
    * Clears the back stack on every tab change; a tap by the user shows the tab's root screen with
    * no state, while a switch made by showScreen only resets lastTabScreen.
    */
   public void onTabChanged(String id) {
      this.updateTabStyle();
      this.screenBackStack.clear();
      if (this.lastTabScreen != Screen.valueOf(id)) {
         this.showScreen(Screen.valueOf(id), (Bundle)null, false);
      } else {
         this.lastTabScreen = null;
      }

   }

   /**
    * Syncs the tab bar, redraws the content view when needed, pushes the outgoing screen's
    * arguments when addToStack is set, and stores screenState as currentScreenArgs with
    * nextScreen's id.
    */
   private void showScreen(Screen nextScreen, Bundle screenState, boolean addToStack) {
      boolean tvodPreview = false;
      Screen currentScreen = null;
      // Redraws when the current arguments exist and do not set launch_vod_from_preview to false,
      // or when neither the current nor the next arguments set do_not_refresh_on_back; with
      // current arguments {launch_vod_from_preview=false, do_not_refresh_on_back=true} nothing is
      // redrawn.
      if (this.currentScreenArgs != null && this.currentScreenArgs.getBoolean("launch_vod_from_preview", true)
            || (this.currentScreenArgs == null || !this.currentScreenArgs.getBoolean("screen_do_not_refresh_on_back", false))
            && (screenState == null || !screenState.getBoolean("screen_do_not_refresh_on_back", false))) {
         tvodPreview = true;
      }

      if (this.currentScreenArgs != null) {
         currentScreen = Screen.valueOf(this.currentScreenArgs.getString("screen_id"));
      }

      // From the filtered grid the tab selection is left unchanged.
      if (currentScreen != Screen.FILTEREDGRID) {
         Screen tab = Screen.valueOf(this.tabHost.getCurrentTabTag());
         boolean moreTab = false;
         ArrayList shortName = new ArrayList();
         AppPreferences.getInstance().loadMoreTabs(shortName);
         int titleTv = shortName.size();

         // Stops at the first "more" entry for nextScreen, which then selects the MORE tab instead
         // of a tab of its own.
         for (int i = 0; i < titleTv && !moreTab; ++i) {
            moreTab = ((TabInfo)shortName.get(i)).screen == nextScreen;
         }

         if (moreTab) {
            if (tab != Screen.MORE) {
               // lastTabScreen is set before the switch so onTabChanged recognises the change and
               // does not show a screen again.
               this.lastTabScreen = Screen.MORE;
               this.tabHost.setCurrentTabByTag(Screen.MORE.toString());
            }
         } else if (!tab.equals(nextScreen)) {
            this.lastTabScreen = nextScreen;
            this.tabHost.setCurrentTabByTag(nextScreen.toString());
         }
      }

      String title;
      if (tvodPreview) {
         final RelativeLayout promoLayout;
         if (nextScreen == Screen.SPLASH) {
            ((RelativeLayout)this.findViewById(R.id.splash_screen_layout)).setVisibility(View.VISIBLE);
            this.findViewById(R.id.title_text).setVisibility(View.GONE);
            if (AppPreferences.getInstance().isLoggingEnabled()) {
               Log.d(logTag, "SPLASH screen shown");
            }
         } else if (currentScreen == Screen.SPLASH) {
            this.findViewById(R.id.title_text).setVisibility(View.VISIBLE);
            promoLayout = (RelativeLayout)this.findViewById(R.id.splash_screen_layout);
            promoLayout.setVisibility(View.GONE);
            promoLayout.removeAllViews();
            this.tabHost.setVisibility(View.VISIBLE);
            if (nextScreen != Screen.PROMOTION) {
               this.tabWidget.setVisibility(View.VISIBLE);
            }
         } else if (currentScreen == Screen.PROMOTION) {
            // Leaving the promotion screen replaces the caller's addToStack with the
            // no-subscription preference, which also decides whether the tab bar stays hidden.
            addToStack = AppPreferences.getInstance().isNoSubscriptionPresent();
            promoLayout = (RelativeLayout)this.findViewById(R.id.promotional_screen_layout);
            promoLayout.setVisibility(View.GONE);
            promoLayout.removeAllViews();
            if (AppPreferences.getInstance().isNoSubscriptionPresent()) {
               this.tabWidget.setVisibility(View.GONE);
            } else {
               this.tabWidget.setVisibility(View.VISIBLE);
            }
         } else {
            this.tabWidget.setVisibility(View.VISIBLE);
         }

         this.hideLoading();
         // The shared content view is emptied before the next layout is inflated into it.
         this.tabHost.getTabContentView().removeAllViews();
         this.tabHost.clearFocus();
         LayoutInflater promoLayout1 = LayoutInflater.from(this);
         Object focusable = null;
         String itemId;
         switch (nextScreen) {
         case GRID:
            // With attachToRoot true, inflate returns the content view itself, so the lookups
            // below search the whole newly inflated screen.
            focusable = promoLayout1.inflate(R.layout.otvp_grid, this.tabHost.getTabContentView(), true);
            ChannelGrid promoLayout2 = (ChannelGrid)((View)focusable).findViewById(R.id.channel_grid);
            if (screenState != null) {
               promoLayout2.loadState(screenState);
            }

            if (AppPreferences.getInstance().isLoggingEnabled()) {
               Log.d(logTag, "GRID screen shown");
            }
            break;
         case GUIDE:
            // The guide is told whether it is being shown right after the video.
            if (currentScreen == Screen.VIDEO) {
               OTVPApplication.getInstance().setReturnedFromVideo(true);
            } else {
               OTVPApplication.getInstance().setReturnedFromVideo(false);
            }

            focusable = promoLayout1.inflate(R.layout.otvp_epg, this.tabHost.getTabContentView(), true);
            break;
         case LIVE:
            focusable = promoLayout1.inflate(R.layout.otvp_live, this.tabHost.getTabContentView(), true);
            break;
         case PROMOTION:
            focusable = promoLayout1.inflate(R.layout.otvp_promotional_screen, this.tabHost.getTabContentView(), true);
            if (AppPreferences.getInstance().isLoggingEnabled()) {
               Log.d(logTag, "PROMOTION screen shown");
            }
            break;
         case MORE:
            focusable = promoLayout1.inflate(R.layout.otvp_more, this.tabHost.getTabContentView(), true);
            break;
         case ABOUT:
            focusable = promoLayout1.inflate(R.layout.otvp_about, this.tabHost.getTabContentView(), true);
            this.tabHost.getTabContentView().findViewById(R.id.about_container);
            break;
         case TVOD:
            if (currentScreen != Screen.VIDEO) {
               OTVPApplication.getInstance().setTvodFromLivePlayer(false);
            }

            OTVPApplication.getInstance().setReturnedFromVideo(false);
            // Launched from a preview counts as coming from the live player; otherwise arriving
            // from VIDEO only marks a return from video.
            if (this.currentScreenArgs != null && this.currentScreenArgs.getBoolean("launch_vod_from_preview", false)) {
               OTVPApplication.getInstance().setTvodFromLivePlayer(true);
            } else if (currentScreen == Screen.VIDEO) {
               OTVPApplication.getInstance().setReturnedFromVideo(true);
            } else {
               OTVPApplication.getInstance().setTvodFromLivePlayer(false);
            }

            focusable = promoLayout1.inflate(R.layout.otvp_tvod, this.tabHost.getTabContentView(), true);
            TVODContainer promoLayout3 = (TVODContainer)this.findViewById(R.id.tvod_container);
            // Only a TO_TVOD_ENTRY restart restores the container's saved state, after which the
            // pending state is cleared so later visits start fresh.
            if (OTVPApplication.getInstance().getAppState() == PendingAction.TO_TVOD_ENTRY) {
               promoLayout3.restoreState(screenState);
               OTVPApplication.getInstance().setAppState(PendingAction.NO);
            }
            break;
         case TV_PACKS:
            focusable = promoLayout1.inflate(R.layout.otvp_tvpacks, this.tabHost.getTabContentView(), true);
            break;
         case SUBSCRIPTIONS:
            focusable = promoLayout1.inflate(R.layout.otvp_subscription, this.tabHost.getTabContentView(), true);
            SubscriptionContainer promoLayout4 = (SubscriptionContainer)this.tabHost.getTabContentView().findViewById(R.id.subscription_container);
            promoLayout4.bindArguments(screenState);
            break;
         case FILTEREDGRID:
            focusable = promoLayout1.inflate(R.layout.otvp_grid, this.tabHost.getTabContentView(), true);
            ChannelGrid promoLayout5 = (ChannelGrid)((View)focusable).findViewById(R.id.channel_grid);
            if (screenState != null) {
               promoLayout5.loadState(screenState);
            }

            if (AppPreferences.getInstance().isLoggingEnabled()) {
               Log.v(logTag, "Filtered GRID screen shown");
            }
            break;
         case MY_RIGHTS:
            focusable = promoLayout1.inflate(R.layout.otvp_my_access_rights, this.tabHost.getTabContentView(), true);
            break;
         case CHANNEL_WARNING:
            focusable = promoLayout1.inflate(R.layout.otvp_channel_warning, this.tabHost.getTabContentView(), true);
            // screenState must be non-null here; it gets screen_id before being handed to the
            // container.
            screenState.putString("screen_id", nextScreen.toString());
            ChannelWarningContainer warningContainer = (ChannelWarningContainer)((View)focusable).findViewById(R.id.channel_warning_container);
            warningContainer.populate(screenState);
            break;
         case LAUNCH_VOD_APP:
            // The screen is recorded as MORE with a cleared stack, so back from the external app
            // lands on the more list; the app starts only when its package name resource is
            // non-empty.
            nextScreen = Screen.MORE;
            this.screenBackStack.clear();
            addToStack = false;
            focusable = promoLayout1.inflate(R.layout.otvp_more, this.tabHost.getTabContentView(), true);
            itemId = this.getApplicationContext().getString(R.string.orange_vod_pkg_name);
            if (!TextUtils.isEmpty(itemId)) {
               this.launchExternalApp(itemId);
            }
            break;
         case LAUNCH_OCS_APP:
            nextScreen = Screen.MORE;
            this.screenBackStack.clear();
            addToStack = false;
            focusable = promoLayout1.inflate(R.layout.otvp_more, this.tabHost.getTabContentView(), true);
            itemId = this.getApplicationContext().getString(R.string.orange_ocs_pkg_name);
            if (!TextUtils.isEmpty(itemId)) {
               this.launchExternalApp(itemId);
            }
         }

         if (focusable != null) {
            TabInfo tabInfo = AppPreferences.getInstance().getTabInfo(nextScreen.toString());
            if (tabInfo != null) {
               // A screen title is shown only on tab 3 for screens other than MORE that define
               // one; everywhere else the application name is shown.
               if (this.tabHost.getCurrentTab() == 3 && tabInfo.titleResId > 0 && !nextScreen.equals(Screen.MORE)) {
                  title = this.getString(tabInfo.titleResId);
                  this.setTitleText(title);
               } else {
                  this.setTitleText((String)null);
               }

               if (tabInfo.trackingName != null && tabInfo.trackingName.length() > 0) {
                  StatEnabler.getInstance().logEvent("access_to_screen", tabInfo.trackingName, 100);
               }
            }

            ArrayList focusables = new ArrayList();
            focusables.add(focusable);
            this.tabHost.addFocusables(focusables, View.FOCUS_DOWN);
         }
      }

      if (addToStack) {
         // Skips the push when the top entry already has the current screen's id, so GRID shown
         // twice leaves one GRID entry.
         if (this.screenBackStack.isEmpty()
               || currentScreen != Screen.valueOf(((Bundle)this.screenBackStack.get(this.screenBackStack.size() - 1)).getString("screen_id"))) {
            this.screenBackStack.add(this.currentScreenArgs);
         }
      }

      if (screenState != null) {
         // The caller's Bundle object itself becomes the current arguments, so screen_id is
         // written into it.
         this.currentScreenArgs = screenState;
      } else {
         this.currentScreenArgs = new Bundle();
      }

      this.currentScreenArgs.putString("screen_id", nextScreen.toString());
   }

   final void setTitleText(String title) {
      TextView titleTv = (TextView)this.findViewById(R.id.title_text);
      // A null or empty title falls back to the application name.
      if (title != null && title.length() != 0) {
         titleTv.setText(title);
      } else {
         titleTv.setText(this.getApplicationContext().getString(R.string.str_application_name));
      }

   }

   /**
    * Same flow as playLiveVideo, but this method builds the TVOD videoIntent itself.
    */
   protected final void launchTvodVideo(int itemId, int channelId, String itemTitle) {
      TabInfo launchSw = AppPreferences.getInstance().getTabInfo(this.currentScreenArgs.get("screen_id").toString());
      this.videoIntent = new Intent();
      this.videoIntent.setClassName(this.getApplication(), "com.orange.otvp.VideoActivity").putExtra("origin_screen", launchSw.trackingName)
            .putExtra("tvod_item_id", String.valueOf(itemId)).putExtra("tvod_channel_id", channelId)
            .putExtra("tvod_item_title", itemTitle).putExtra("RESOURCE_TYPE", 1);
      launchSw = AppPreferences.getInstance().getTabInfo(this.currentScreenArgs.getString("screen_id"));
      String originScreen = "";
      if (launchSw != null && launchSw.trackingName != null) {
         originScreen = launchSw.trackingName;
      }

      Bundle screenState = new Bundle();
      screenState.putBoolean("screen_do_not_refresh_on_back", true);
      this.showScreen(Screen.VIDEO, screenState, true);
      StatEnabler.getInstance().logEvent("access_to_tvod_video", Integer.toString(channelId), originScreen);
      this.startActivityForResult(this.videoIntent, 0);
   }

   final void hideLoading() {
      // Hides the loading spinner that showLoading displays.
      this.findViewById(R.id.loading_wait_item_layout).setVisibility(View.GONE);
   }

   /**
    * Any value parseInt rejects, null included, clears the request instead of keeping an earlier
    * one.
    */
   private void parseChannelId(String channelValue) {
      try {
         this.requestedChannelId = Integer.parseInt(channelValue);
         this.hasChannelExtra = true;
      } catch (NumberFormatException e) {
         if (AppPreferences.getInstance().isLoggingEnabled()) {
            e.printStackTrace();
         }

         this.requestedChannelId = -1;
         this.hasChannelExtra = false;
      }

   }

   /**
    * The menu is rebuilt each time it opens: empty in no-subscription mode or on the splash
    * screen, and also empty on subscriptions when the controller reports no channels and use
    * without subscription is disabled.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      Context context = this.getApplicationContext();
      menu.clear();
      if (!AppPreferences.getInstance().isNoSubscriptionPresent()) {
         Screen screen = Screen.valueOf(this.currentScreenArgs.getString("screen_id"));
         if (screen != Screen.SUBSCRIPTIONS || this.screenController == null || this.screenController.hasChannels()
               || !AppPreferences.getInstance().isUseWithoutSubscriptionDisabled()) {
            switch (screen) {
            case SPLASH:
               return true;
            case MORE:
               // Item ids 0 to 3 match the cases in onOptionsItemSelected; only MORE adds the
               // modify item.
               menu.add(0, 3, 0, context.getString(R.string.str_menu_modify))
                     .setIcon(R.drawable.otvp_menu_modify);
               break;
            default:
               break;
            }

            menu.add(0, 0, 0, context.getString(R.string.str_menu_settings))
                  .setIcon(R.drawable.otvp_menu_settings);
            menu.add(0, 1, 0, context.getString(R.string.str_menu_orange_world_video))
                  .setIcon(R.drawable.otvp_menu_owv);
            menu.add(0, 2, 0, context.getString(R.string.str_quit))
                  .setIcon(R.drawable.otvp_menu_quit);
         }
      }

      return true;
   }

   /**
    * Returns true for the four ids added in onPrepareOptionsMenu and false for any other.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean menuResult = true;
      MoreContainer moreContainer;
      switch (item.getItemId()) {
      case 0:
         if (this.screenController != null) {
            this.screenController.requestShowDialog();
         }

         return menuResult;
      case 1:
         this.showDialog(R.string.str_orange_world_video_redirection);
         return menuResult;
      case 2:
         this.showDialog(R.string.str_warning_do_you_want_to_quit);
         return menuResult;
      case 3:
         // The modify item switches the more list into edit mode when that container is on screen.
         moreContainer = (MoreContainer)this.findViewById(R.id.more_container);
         if (moreContainer != null) {
            moreContainer.enterEditMode();
         }

         return menuResult;
      default:
         menuResult = false;
         return menuResult;
      }
   }

   /**
    * Finds the tab whose labelResId equals the preferred value, the TVOD position under
    * TO_TVOD_ENTRY or the first tab otherwise, and shows its screen with the prepared arguments.
    */
   final void launchDefaultScreen() {
      ArrayList tabs = new ArrayList();
      AppPreferences.getInstance().loadTabs(tabs);
      if (!tabs.isEmpty()) {
         int tvodPosition = tabs.size();
         int tvodChannelId = 0;
         Bundle tvodSw = null;
         int defaultTab;
         if (OTVPApplication.getInstance().getAppState() == PendingAction.TO_TVOD_ENTRY) {
            // In TO_TVOD_ENTRY the default tab is the TVOD position, and tvod_channel_id comes
            // from getTvodChannelId.
            defaultTab = AppPreferences.getInstance().getTvodPosition();
            tvodChannelId = OTVPApplication.getInstance().getTvodChannelId();
            tvodSw = new Bundle();
            tvodSw.putInt("tvod_channel_id", tvodChannelId);
         } else {
            tvodSw = new Bundle();
            // A pending channel extra marks the first screen so it is not redrawn when coming back
            // from the channel that plays next.
            if (this.hasChannelExtra) {
               tvodSw.putBoolean("launch_vod_from_preview", false);
               tvodSw.putBoolean("screen_do_not_refresh_on_back", true);
            }

            defaultTab = AppPreferences.getInstance().getFirstTab();
         }

         for (int launchSw = 0; launchSw < tvodPosition; ++launchSw) {
            if (defaultTab == ((TabInfo)tabs.get(launchSw)).labelResId) {
               this.showScreen(((TabInfo)tabs.get(launchSw)).screen, tvodSw, true);
               return;
            }
         }

         // When no tab matches, the first tab opens with no arguments; an empty tab list shows
         // nothing.
         this.showScreen(((TabInfo)tabs.get(0)).screen, (Bundle)null, true);
      }
   }
}
