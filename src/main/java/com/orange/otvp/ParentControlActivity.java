/*
 * Decides whether a channel may be played and returns the answer to the calling activity: result 8
 * with the channel id under "channel_id_pass" lets it through, and 9 goes back. onCreate reads the
 * channel id and opens the database. onStart then picks a screen: first a broadcast-rights block
 * taken from the current programme guide, then, by the channel's parental level, a temporary
 * block, a disclaimer or PIN entry. PIN entry sends the typed code to the parental server in
 * checkPin, parses the XML answer, and either passes the channel or rebuilds the entry screen with
 * a message.
 */
package com.orange.otvp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.owtves.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parent Control Activity.
 */
public class ParentControlActivity extends Activity {

    /**
     * Opened in onCreate and closed, then nulled, by releaseResources; the static TvDatabase
     * queries in this class are made between those two points.
     */
    TvDatabase database;
    /**
     * Read from the "chaineId" extra, 0 when absent, and sent back under "channel_id_pass" with
     * every result this class sets.
     */
    int channelId;
    /**
     * Builds the numbered dialogs, such as 7 after a failed PIN request, and backs onCreateDialog.
     */
    ActivityHelper dialogs;
    /**
     * PIN digits typed so far; reset to "" whenever the PIN layout is shown.
     */
    String enteredPin;
    /**
     * Starts true; lockInput clears it while a PIN is submitted, and it is set true again when
     * the confirm and cancel buttons are re-enabled for another attempt.
     */
    boolean pinEntryEnabled = true;
    /**
     * Created once for this activity and handed to the dialog helper; the two listeners below are
     * likewise reused each time the PIN buttons are bound again.
     */
    private final Handler handler = new ParentControlHandler(this);
    private View.OnClickListener digitListener = new PinDigitListener(this);
    private View.OnClickListener backspaceListener = new PinBackspaceListener(this);

    /**
     * Sends the entered PIN to the parental control server and handles the response
     * @param pin PIN entered by the user
     */
    void checkPin(final String pin) {
        final WebFetcher connector = new WebFetcher();
        final Cursor config = TvDatabase.getConfig();
        // url stays null when there is no config row or the enabler address is empty. The method
        // then does nothing more, leaving the buttons and pinEntryEnabled as they are.
        String url;
        if (config == null) {
            url = null;
        } else if (config.getCount() == 0) {
            config.close();
            url = null;
        } else {
            final String enablerUrl = config.getString(config.getColumnIndexOrThrow("parentalControlEnablerUrl"));
            config.close();
            if (enablerUrl != null && enablerUrl.length() != 0) {
                final String lang = getApplicationContext().getString(R.string.app_lang);
                // The address is joined directly to the query, so it must carry its own trailing
                // separator; e.g. "<base>/" and PIN 1234 give
                // "<base>/checkPin?&appName=<name>&appVer=<ver>&pinCode=1234&lang=<lang>".
                url = enablerUrl + "checkPin?&appName=" + getApplicationContext().getString(R.string.app_name)
                        + "&appVer=" + getApplicationContext().getString(R.string.app_ver) + "&pinCode=" + pin
                        + "&lang=" + lang;
            } else {
                url = null;
            }
        }
        if (url != null) {
            // The timeout comes from a string resource and must parse as an int, or
            // Integer.parseInt throws NumberFormatException.
            final int timeout = Integer.parseInt(getApplicationContext().getString(R.string.connection_timeout));
            InputStream stream;
            try {
                stream = connector.getStream(url, timeout, getApplicationContext(), true);
            } catch (final ClientProtocolException e) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    e.printStackTrace();
                }
                connector.releaseResponse();
                dialogs.createDialog(7).show();
                stream = null;
            } catch (final IOException e) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    e.printStackTrace();
                }
                connector.releaseResponse();
                dialogs.createDialog(7).show();
                stream = null;
            }
            if (stream != null) {
                // A null response, from an unreadable document or a missing or non-numeric status,
                // changes no screen, but the stream is still closed and the buttons are enabled.
                final PinCheckResponse response = parseResponse(stream);
                if (response != null) {
                    switch (response.status) {
                        // Status 0 accepts the PIN: result 8 with the channel id, then finish.
                        case 0: {
                            final Intent intent = new Intent();
                            intent.putExtra("channel_id_pass", this.channelId);
                            setResult(8, intent);
                            finish();
                            break;
                        }
                        // Status 4 ignores the server text and shows the local server-unavailable
                        // warning. Any other status passes the server message on, which
                        // showPinEntryWithMessage may swap for the incorrect-PIN text.
                        case 4:
                            pinEntryEnabled = true;
                            showPinEntryWithMessage(getApplicationContext()
                                    .getString(R.string.str_warning_parental_server_unavailable));
                            break;
                        default:
                            pinEntryEnabled = true;
                            showPinEntryWithMessage(response.message);
                            break;
                    }
                }
                try {
                    stream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on every path that had a URL, even after an exception path already released
            // once. The buttons found here belong to whichever layout is current, including one
            // just rebuilt by showPinEntryWithMessage.
            connector.releaseResponse();
            pinEntryEnabled = true;
            ((Button) findViewById(R.id.parent_control_pincode_confirm_button)).setEnabled(true);
            ((Button) findViewById(R.id.parent_control_pincode_cancel_button)).setEnabled(true);
        }
    }

    /**
     * Blocks further PIN submissions until checkPin has an answer.
     */
    static void lockInput(final ParentControlActivity activity) {
        activity.pinEntryEnabled = false;
    }

    /**
     * Static entry point that runs checkPin directly for the given activity.
     */
    static void submitPin(final ParentControlActivity activity, final String pin) {
        activity.checkPin(pin);
    }

    /**
     * Called when the activity is first created.
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new TvDatabase(this.getApplicationContext());
        // Closed again in releaseResources.
        database.openDatabase("name");
        // Needs the database and handler above, so it is built after them.
        dialogs = new ActivityHelper (this,handler,database);

        Bundle bundle = this.getIntent().getExtras();
        // Without extras, the caller gets result 9 with channel id 0, the field default; an extras
        // bundle lacking the key also leaves the id at 0.
        if (bundle != null) {
            channelId = bundle.getInt ("chaineId");
        } else {
            Intent intent = new Intent();
            intent.putExtra("channel_id_pass",channelId);
            setResult(9, intent);
            finish();
        }
    }

    private String getChannelCode () {
        // Returns the channel's parental level code, which onStart and showPinEntryWithMessage
        // compare with "X0", "X1" and "X2".
        return TvDatabase.getChannelLevel (channelId);
    }
    
    @Override
    protected void onStart() {
		super.onStart();
		// Set only once the broadcast-rights block screen has been filled from a found channel
		// row. Otherwise the parental checks below run and may set their own layout over the
		// blocked one.
		boolean blockedByEpg = false;
		/* If current epg specifies that access rights are required, display that view instead of the PIN entry */
		if (AppPreferences.getInstance().isBroadcastRightsMessageEnabled ()) {
			Cursor epg = TvDatabase.getCurrentEpgForChannel(Integer.toString(this.channelId));
			if (epg != null) {
				if (epg.getCount() == 0) {
					epg.close();
				}else{
					String broadcastRights = epg.getString(epg.getColumnIndexOrThrow("broadcastRights"));
					epg.close();
					// Only the exact text "false" blocks; any other value falls through to the
					// parental checks.
					if (broadcastRights.equals ("false")) {
						setContentView(R.layout.otvp_parent_control_blocked);

						final Cursor config = TvDatabase.getConfig();
						if(config == null){
						}else{
							if(config.getCount() == 0){
								config.close();
							} else {
								// The block message shown is the config row's epgSubst column.
								final String epgSubst = config.getString(config.getColumnIndexOrThrow("epgSubst"));
								((TextView) findViewById (R.id.parent_control_blocked_text)).setText(epgSubst);                       
								config.close();

								/* Get channel name/icon */
								TextView textCurrent = (TextView) findViewById(R.id.parent_control_blocked_channel_name);
								/* Get channel */
								Cursor chaines = TvDatabase.getChannelById(Integer.toString(this.channelId));
								if (chaines != null) {
									if (chaines.getCount() == 0) {
										chaines.close();
									} else {
										textCurrent.setText(chaines.getString(chaines.getColumnIndexOrThrow("chaineName")));
										
										final LogoImageView imageLogo = (LogoImageView)findViewById(R.id.parent_control_blocked_channel_icon);
		        						final String path = chaines.getString(chaines.getColumnIndexOrThrow("iconpath"));
		        						if (path != null) {
		        							if (path.length () > 0) {		        		
		        								// In this branch the logo is greyed when the
		        								// channel's wifi column is not 1.
		        								final boolean grey = !(chaines.getInt(chaines.getColumnIndexOrThrow("wifi")) == 1);
		        								imageLogo.loadImage((chaines.getInt(chaines.getColumnIndexOrThrow("chaineSubscribed")) == 1),
		        									path, grey);
		        							}
		        						}

										chaines.close();
										blockedByEpg = true;
									}
								}
								
							}
						}
					}
				}
			}
		}
		if (!blockedByEpg) {
			if (AppPreferences.getInstance().isParentControlEnabled()) {
				final String channelCode = getChannelCode();
				// X1 shows the blocked layout and sets no result, so the user leaves with the back
				// key, which returns 9.
				if (channelCode.equals ("X1")) { // Temporally Blocked
					setContentView(R.layout.otvp_parent_control_blocked);

					/* Get channel name/icon */
					final TextView channelName = (TextView)
							findViewById(R.id.parent_control_blocked_channel_name);
					final Cursor cursor = TvDatabase.getChannelById (Integer.toString(channelId));
					if (cursor == null) {
					} else {
						if(cursor.getCount() == 0){
						}else{
							channelName.setText(cursor.getString(cursor.getColumnIndexOrThrow("chaineName")));
							final LogoImageView imageLogo = (LogoImageView)findViewById(R.id.parent_control_blocked_channel_icon);
							final String path = cursor.getString(cursor.getColumnIndexOrThrow("iconpath"));
							if (path != null) {
								if (path.length () > 0) {
									// Here grey comes from the channel's grey column, where
									// nonzero means grey, unlike the wifi test in the
									// broadcast-rights branch.
									final boolean grey = cursor.getInt(cursor.getColumnIndexOrThrow("grey")) != 0;
									imageLogo.loadImage((cursor.getInt(cursor.getColumnIndexOrThrow("chaineSubscribed")) == 1),
										path, grey);
								}
							}
						}
						// Closed whenever the lookup returned a cursor, rows or not.
						cursor.close();
					}

				} else if (channelCode.equals ("X0")) { // Disclaimer
					// X0 shows a disclaimer with accept, cancel and generate buttons, each given
					// its own listener class bound to this activity.
					setContentView(R.layout.otvp_parent_control_disclaimer);
					final Button button8 = (Button)findViewById(R.id.parent_control_disclaimer_accept_button);
					button8.setOnClickListener(new DisclaimerAcceptListener(this));
					final Button button9 = (Button)findViewById(R.id.parent_control_disclaimer_cancel_button);
					button9.setOnClickListener(new ChannelPassResult9Listener(this));
					final Button button12 = (Button)findViewById(R.id.parent_control_disclaimer_generate_button);
					button12.setOnClickListener(new NoPassResult12Listener(this));
				} else if (channelCode.equals ("X2")) { // Parental Control
					// X2 starts with an empty PIN, sets the entry layout, binds the digit and
					// backspace buttons, then the cancel and confirm buttons.
					enteredPin = "";
					setContentView(R.layout.otvp_pincode_entry);
					bindPinButtons();

					/* Listener for cancel */
					final Button button9 = (Button)findViewById(R.id.parent_control_pincode_cancel_button);
					button9.setOnClickListener(new PinExitListener(this));
					/* Listener for ok */
					final Button button8 = (Button)findViewById(R.id.parent_control_pincode_confirm_button);
					button8.setOnClickListener(new PinConfirmListener(this));

				} else { // No parental control

					/* Set the result code for returning to parent */
					final Intent intent = new Intent();
					// Any level other than X0, X1 or X2 passes the channel at once; the disabled
					// branch below does the same.
					intent.putExtra("channel_id_pass", this.channelId);
					setResult(8, intent);
					finish();
				}

			} else { // Parent control disabled
				/* Set the result code for returning to parent */
				final Intent intent = new Intent();
				intent.putExtra("channel_id_pass", this.channelId);
				setResult(8, intent);
				finish();
			}
		}
    }
    
    @Override
    protected  Dialog onCreateDialog(int id) {
        // Dialogs requested by id are all built by the dialog helper.
        return dialogs.createDialog (id);
    }
    
    private void bindPinButtons () {
        // All ten digit buttons share one listener instance, and backspace has its own.
        final Button button0 = (Button)findViewById(R.id.Button0);
        button0.setOnClickListener(digitListener);
        final Button button1 = (Button)findViewById(R.id.Button1);
        button1.setOnClickListener(digitListener);
        final Button button2 = (Button)findViewById(R.id.Button2);
        button2.setOnClickListener(digitListener);
        final Button button3 = (Button)findViewById(R.id.Button3);
        button3.setOnClickListener(digitListener);
        final Button button4 = (Button)findViewById(R.id.Button4);
        button4.setOnClickListener(digitListener);
        final Button button5 = (Button)findViewById(R.id.Button5);
        button5.setOnClickListener(digitListener);
        final Button button6 = (Button)findViewById(R.id.Button6);
        button6.setOnClickListener(digitListener);
        final Button button7 = (Button)findViewById(R.id.Button7);
        button7.setOnClickListener(digitListener);
        final Button button8 = (Button)findViewById(R.id.Button8);
        button8.setOnClickListener(digitListener);
        final Button button9 = (Button)findViewById(R.id.Button9);
        button9.setOnClickListener(digitListener);
        final ImageButton backspace = (ImageButton)findViewById(R.id.parent_control_pincode_entry_backspace);
        backspace.setOnClickListener(backspaceListener);
    }

    @Override
    protected void onDestroy() {
        // releaseResources nulls what it closes, so this call does nothing when onPause already
        // ran it while finishing.
        releaseResources ();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Releases early only when the activity is going away for good, not on an ordinary pause.
        if (isFinishing ()) {
            releaseResources ();
        }
        super.onPause();
    }

    private void releaseResources () {
        if (database != null) {
            database.closeDatabase();
            database = null;
        }
        if (dialogs != null) {
            dialogs.release();
            dialogs = null;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // Back gives result 9 with the channel id.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent intent = new Intent();
            intent.putExtra("channel_id_pass", this.channelId);
            setResult(9, intent);
            finish();
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // D-pad and Enter keys are consumed here, so they never reach the default handling.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Parses the server response
     * @param in Server response as an input stream.
     * @return An object containing the server response.
     */
    private PinCheckResponse parseResponse(final InputStream in) {
        // Both stay empty if the stream is null or a tag is missing, and an empty status makes the
        // method return null.
        String result = "";
        String message = "";
        if (in != null) {
            final XmlResponseParser parser = new XmlResponseParser(this.getApplicationContext());
            final Document document = parser.parseDocument(in);
            if (document == null) {
                return null;
            }
            document.getDocumentElement().normalize();
            // Takes the text of the first child of the first respStatus element; e.g.
            // <respStatus>4</respStatus> gives "4".
            final NodeList status = document.getElementsByTagName("respStatus");
            if(status.getLength() >0 ) {
                final NodeList status_list = status.item(0).getChildNodes();
                if(status_list.getLength() > 0 ) {
                    result = status_list.item(0).getNodeValue();
                }
            }
    		// Same lookup for respMessage; the message stays "" when absent.
    		final NodeList messages = document.getElementsByTagName("respMessage");
            if(messages.getLength() >0 ) {
                final NodeList messages_list = messages.item(0).getChildNodes();
                if(messages_list.getLength() > 0 ) {
                    message = messages_list.item(0).getNodeValue();
                }
            }
        }
	    if (result.length () > 0) {
			try
	    	{ 
	    		// "4" parses to status 4, while text such as " 4" or "ok" throws, and null is
	    		// returned.
	    		final PinCheckResponse response = 
	    			new PinCheckResponse (this, Integer.parseInt(result), message);
	    	    	
	    		return response; 
	    	} 
	    	catch(final NumberFormatException nfe) 
	    	{
	    		if (AppPreferences.getInstance().isLoggingEnabled()) {
	    			nfe.printStackTrace();
	    		}
				return null;
	    	}
	    } else {
			return null;
	    }
    }
    
    /**
     * Update the view to give the user the option of re-entering the parental code
     * with some message 
     * @param info String containing message
     */
	private void showPinEntryWithMessage (String info) {		
        // Rebuilds the whole PIN layout, so digits typed earlier and the previous button states
        // are gone, and the buttons must be bound again.
        enteredPin = "";
        setContentView(R.layout.otvp_pincode_entry);
        bindPinButtons();
        final TextView string = (TextView) findViewById(R.id.parent_control_pincode_info_string);
        if (string != null) {
        	final String channelCode = getChannelCode();
			// For an X2 channel, every message except the server-unavailable warning is replaced
			// by the local incorrect-PIN text; other levels show the message as given.
			if (channelCode.equals("X2") && !info.equals(getApplicationContext().getString(
					R.string.str_warning_parental_server_unavailable))) {
        		string.setText(getString (R.string.str_warning_incorrect_pin));
        	} else {
        		string.setText(info);
        	}
        }

        // After an error, the confirm button gets a different listener, and cancel is relabelled
        // as the generate-PIN action with its own result listener.
        final Button buttonOK = (Button)findViewById(R.id.parent_control_pincode_confirm_button);
        buttonOK.setOnClickListener(new PinErrorConfirmListener(this));
        final Button cancel = (Button)findViewById(R.id.parent_control_pincode_cancel_button);
        cancel.setText(R.string.str_warning_button_generate_pin);
        cancel.setOnClickListener(new ChannelPassResult12Listener(this));
	}
}
