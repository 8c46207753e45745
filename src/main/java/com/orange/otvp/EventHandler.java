/*
 * Turns UI events into android.os.Message objects for one registered Handler, which switches on
 * the what code. Each method takes a pooled Message, puts its payload in arg1, arg2, obj or a data
 * Bundle, and sends it at once. When no handler is registered, the event is dropped. setHandler
 * and launchChannel reset ReminderManager first, and sendResetApplication cancels every reminder
 * before posting.
 */
package com.orange.otvp;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Singleton that forwards UI events as messages to the registered handler.
 */
public final class EventHandler {
	
	/**
	 * Null until setHandler runs; every send method checks it, so events sent earlier are lost
	 * rather than queued.
	 */
	private Handler handler;
	private static final EventHandler instance = new EventHandler();
	private EventHandler() {}

	public static EventHandler getInstance() {
	    return instance;
	}
	
	/**
	 * Reminder state is reset before the new handler starts receiving events.
	 */
	public final void setHandler(Handler handler) {
		ReminderManager.reset();
		this.handler = handler;
	}
	
	protected final void sendBrightness(int brightness) {
		// Message.obtain reuses a message from the global pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = 10;
		msg.arg1 = brightness;
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	protected final void sendVolume(int volume) {
		Message msg = Message.obtain();
		msg.what = 11;
		msg.arg1 = volume;
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	protected final void sendLoading(boolean show) {
		Message msg = Message.obtain();
		// The flag travels in the message code, show as 2 and hide as 3, with no argument.
		if(show) {msg.what = 2;} else {msg.what = 3;}
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Generic code message: code 1, with the caller's value in arg1.
	 */
	protected final void sendCode(int code) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = code;
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The receiver gets the channel id in arg1, and the theme name and the code in the bundle
	 * under "thematiqueName" and "code".
	 */
	public final void launchChannel(int channelId, String thematiqueName, String code) {
	    // Reminders are reset before the launch message is posted.
	    ReminderManager.reset();
		Message msg = Message.obtain();
	    msg.what = 4;
	    msg.arg1 = channelId;
	    Bundle data = new Bundle();
	    data.putString("thematiqueName", thematiqueName);
	    data.putString("code", code);
	    msg.setData(data);
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The title reaches the receiver in obj under code 7; sendOpenScreenByName,
	 * sendRestartMessage, sendOpenUrl and sendSplashText pass their string the same way under
	 * their own codes.
	 */
	public final void sendTitle(String title) {
		Message msg = Message.obtain();
	    msg.what = 7;
	    msg.obj = title;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendOpenScreenByName(String screenName) {
		Message msg = Message.obtain();
	    msg.what = 41;
	    msg.obj = screenName;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Signal-only events like this carry no payload, so the receiver acts on code 17 alone.
	 */
	public final void sendSubscriptionSuccessful() {
		Message msg = Message.obtain();
	    msg.what = 17;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendRestartMessage(String message) {
		Message msg = Message.obtain();
	    msg.what = 56;
	    msg.obj = message;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendOpenUrl(String url) {
		Message msg = Message.obtain();
	    msg.what = 16;
	    msg.obj = url;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The listener travels in obj so the receiver can hand the result back to it; requestVodDetail
	 * adds the program id in arg1 under code 39.
	 */
	public final void requestVodCatalog(ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 38;
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void requestVodDetail(int programId, ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 39;
	    msg.arg1 = programId;
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendLeavePromotion() {
		Message msg = Message.obtain();
	    msg.what = 5;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendRefreshSubscriptions() {
		Message msg = Message.obtain();
	    msg.what = 19;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendOpenSubscriptions() {
		Message msg = Message.obtain();
	    msg.what = 6;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Message 26: the receiver offers the redirection to the mobile portal, for actions that need
	 * Wi-Fi when there is none.
	 */
	public final void sendNoWifiEvent() {
		Message msg = Message.obtain();
	    msg.what = 26;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendClose() {
		Message msg = Message.obtain();
	    msg.what = 15;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendOpenScreen(Screen screen) {
		Message msg = Message.obtain();
	    // Uses the same code as sendOpenScreen, so the receiver can only tell them apart by
	    // the presence of a data bundle.
	    msg.what = 13;
	    msg.obj = screen;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendBackOrAskQuit() {
		Message msg = Message.obtain();
	    msg.what = 33;
	    if(handler != null){this.handler.sendMessage(msg);}
    }
	
	public final void sendGoBack() {
		Message msg = Message.obtain();
	    msg.what = 54;
	    if(handler != null){this.handler.sendMessage(msg);}
    }
	
	/**
	 * With a data Bundle, code 13 carries extra arguments for the screen.
	 */
	public final void sendOpenScreen(Screen screen, Bundle data) {
		Message msg = Message.obtain();
	    msg.what = 13;
	    msg.obj = screen;
	    msg.setData(data);
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The tab index travels in arg1 under code 14.
	 */
	public final void sendRebuildTabs(int tabIndex) {
		Message msg = Message.obtain();
	    msg.what = 14;
	    msg.arg1 = tabIndex;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendPlayLiveVideo(int warningType) {
		Message msg = Message.obtain();
	    msg.what = 18;
	    msg.arg1 = warningType;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendPlayPendingChannel() {
		Message msg = Message.obtain();
	    msg.what = 45;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Only the listener is passed, in obj, with no bundle.
	 */
	public final void sendDetail(ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 22;
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Code 20 and sendOptionCode's code 21 both put their string under the key "embAppOptCode", so
	 * the receiver tells them apart by code alone.
	 */
	public final void sendOptionItem(String optionKey, ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 20;
	    Bundle data = new Bundle();
	    data.putString("embAppOptCode", optionKey);
	    msg.setData(data);
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The receiver reads the URL from "pass_subscribe_url", the channel id from "channel_id_pass"
	 * and the listener from obj.
	 */
	public final void sendSubscribeUrl(String subscribeUrl, int channelId, ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 28;
	    Bundle data = new Bundle();
	    data.putString("pass_subscribe_url", subscribeUrl);
	    data.putInt("channel_id_pass", channelId);
	    msg.setData(data);
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendOptionCode(String optionCode, ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 21;
	    Bundle data = new Bundle();
	    data.putString("embAppOptCode", optionCode);
	    msg.setData(data);
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendApplicationUpdateAvailable() {
		Message msg = Message.obtain();
	    msg.what = 27;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendShowPromotion() {
		Message msg = Message.obtain();
	    msg.what = 29;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendResumeRequests() {
		Message msg = Message.obtain();
	    msg.what = 31;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendSplashText(String text) {
		Message msg = Message.obtain();
	    msg.what = 32;
	    msg.obj = text;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendFocusTabs() {
		Message msg = Message.obtain();
	    msg.what = 42;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The item id goes in arg1, the channel id in arg2, and the title in obj.
	 */
	public final void sendLaunchTvodVideo(String title, int itemId, int channelId) {
		Message msg = Message.obtain();
	    msg.what = 37;
	    msg.arg1 = itemId;
	    msg.arg2 = channelId;
	    msg.obj = title;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * sendMessage delivers at once; the delay only travels in arg1 for the receiver to apply.
	 */
	public final void sendReconnect(int delayMillis) {
		Message msg = Message.obtain();
	    msg.what = 43;
	    msg.arg1 = delayMillis;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendRestartActivity() {
		Message msg = Message.obtain();
	    msg.what = 44;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendRestartStartup() {
		Message msg = Message.obtain();
	    msg.what = 51;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendResetApplication(Dialog dialog) {
		// Reminders are cancelled synchronously, before the reset message is queued.
		ReminderManager manager = ReminderManager.getInstance();
		manager.cancelAllReminders();
		Message msg = Message.obtain();
	    msg.what = 52;
	    msg.obj = dialog;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Pairs with sendResetApplication: both put the dialog in obj, under codes 52 and 53.
	 */
	public final void sendFinishReset(Dialog dialog) {
		Message msg = Message.obtain();
	    msg.what = 53;
	    msg.obj = dialog;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendConnectivityError() {
		Message msg = Message.obtain();
	    msg.what = 57;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
}
