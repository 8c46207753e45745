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
	 * Null until setHandler is called; every send method drops its message silently while it is
	 * null.
	 */
	private Handler handler;
	private static final EventHandler instance = new EventHandler();
	private EventHandler() {}

	public static EventHandler getInstance() {
	    return instance;
	}
	
	/**
	 * Resets ReminderManager before the new handler starts receiving messages.
	 */
	public final void setHandler(Handler handler) {
		String logMessage = "EventHandler.setHandler " + handler;
		ReminderManager.reset();
		this.handler = handler;
	}
	
	/**
	 * Message codes are bare integers shared with the receiving handler, so changing any value
	 * here requires the same change there.
	 */
	protected final void sendStatus(int status) {
		Message msg = Message.obtain();
		msg.what = 10;
		msg.arg1 = status;
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	protected final void sendProgress(int loadProgress) {
		Message msg = Message.obtain();
		msg.what = 11;
		msg.arg1 = loadProgress;
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	protected final void sendFlag(boolean state) {
		Message msg = Message.obtain();
		// The flag travels in the message code, true as 2 and false as 3, with no argument.
		if(state) {msg.what = 2;} else {msg.what = 3;}
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	protected final void sendCode(int code) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = code;
		if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The receiver gets the id in arg1, and the name and the url in the bundle under
	 * "thematiqueName" and "code".
	 */
	public final void launchChannel(int thematiqueId, String thematiqueName, String url) {
		String logMessage = "EventHandler.launchChannel " + thematiqueId + " mHandler " + this.handler;
	    // Resets reminders on every channel launch, even when no handler is set.
	    ReminderManager.reset();
		Message msg = Message.obtain();
	    msg.what = 4;
	    msg.arg1 = thematiqueId;
	    Bundle data = new Bundle();
	    data.putString("thematiqueName", thematiqueName);
	    data.putString("code", url);
	    msg.setData(data);
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendSelection(String id) {
		Message msg = Message.obtain();
	    msg.what = 7;
	    msg.obj = id;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendDetails(String id) {
		Message msg = Message.obtain();
	    msg.what = 41;
	    msg.obj = id;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendRefresh() {
		Message msg = Message.obtain();
	    msg.what = 17;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendSearch(String id) {
		Message msg = Message.obtain();
	    msg.what = 56;
	    msg.obj = id;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendCatalog(String id) {
		Message msg = Message.obtain();
	    msg.what = 16;
	    msg.obj = id;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendItem(ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 38;
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendItemAt(int atIndex, ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 39;
	    msg.arg1 = atIndex;
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendStop() {
		Message msg = Message.obtain();
	    msg.what = 5;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendNext() {
		Message msg = Message.obtain();
	    msg.what = 19;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendBack() {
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
	
	public final void sendPayload(Screen screen) {
		Message msg = Message.obtain();
	    // Uses the same code as sendPayloadWithData, so the receiver can only tell them apart by
	    // the presence of a data bundle.
	    msg.what = 13;
	    msg.obj = screen;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendRetry() {
		Message msg = Message.obtain();
	    msg.what = 33;
	    if(handler != null){this.handler.sendMessage(msg);}
    }
	
	public final void sendReset() {
		Message msg = Message.obtain();
	    msg.what = 54;
	    if(handler != null){this.handler.sendMessage(msg);}
    }
	
	public final void sendPayloadWithData(Screen screen, Bundle data) {
		Message msg = Message.obtain();
	    msg.what = 13;
	    msg.obj = screen;
	    msg.setData(data);
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendIndex(int index) {
		Message msg = Message.obtain();
	    msg.what = 14;
	    msg.arg1 = index;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendOffset(int offset) {
		Message msg = Message.obtain();
	    msg.what = 18;
	    msg.arg1 = offset;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendPrevious() {
		Message msg = Message.obtain();
	    msg.what = 45;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendDetail(ResultListener listener) {
		Message msg = Message.obtain();
	    msg.what = 22;
	    msg.obj = listener;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Shares the bundle key "embAppOptCode" with sendOptionCode; only the message code (20 or 21)
	 * separates them.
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
	 * The URL and the channel id go in the bundle, and the listener goes in obj.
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
	
	public final void sendRefreshAll() {
		Message msg = Message.obtain();
	    msg.what = 27;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendLogout() {
		Message msg = Message.obtain();
	    msg.what = 29;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendUpdate() {
		Message msg = Message.obtain();
	    msg.what = 31;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendQuery(String jsonObject) {
		Message msg = Message.obtain();
	    msg.what = 32;
	    msg.obj = jsonObject;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendReload() {
		Message msg = Message.obtain();
	    msg.what = 42;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * The position index goes in arg1, the index in arg2, and the filter text in obj.
	 */
	public final void sendFilter(String filterString, int positionIndex, int index) {
		Message msg = Message.obtain();
	    msg.what = 37;
	    msg.arg1 = positionIndex;
	    msg.arg2 = index;
	    msg.obj = filterString;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendPosition(int value) {
		Message msg = Message.obtain();
	    msg.what = 43;
	    msg.arg1 = value;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendDismiss() {
		Message msg = Message.obtain();
	    msg.what = 44;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendExit() {
		Message msg = Message.obtain();
	    msg.what = 51;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	/**
	 * Cancels all reminders before the dialog is posted, whether or not a handler is set.
	 */
	public final void showDialog(Dialog dialog) {
		ReminderManager manager = ReminderManager.getInstance();
		manager.cancelAllReminders();
		Message msg = Message.obtain();
	    msg.what = 52;
	    msg.obj = dialog;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void dismissDialog(Dialog dialog) {
		Message msg = Message.obtain();
	    msg.what = 53;
	    msg.obj = dialog;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
	
	public final void sendFinish() {
		Message msg = Message.obtain();
	    msg.what = 57;
	    if(handler != null){this.handler.sendMessage(msg);}
	}
}
