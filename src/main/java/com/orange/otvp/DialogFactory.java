/*
 * Builds the application's alert dialogs from an integer id and attaches one listener class per
 * button, each constructed with the caller's PlaybackCallback. Ids are a mix of small literal
 * numbers and string resource ids, and all of them share one switch, so they must stay distinct
 * because duplicate case labels do not compile. createDialog returns its dialog unshown, while
 * createProgressDialog, showMessage and showMessageResource show theirs at once. Several ids share
 * a message but differ in listener or cancelability, so the id, not the text, decides what a
 * button does.
 */
package com.orange.otvp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.orange.owtves.R;

/**
 * Create some widely used dialogs in current application context
 */
public final class DialogFactory
{

	/**
	 * Create an application dialog in the specified context
	 * 
	 * @param context   context to create this dialog
	 * @param id   identifies the dialog to be created
	 * @param callback   object to call for dialog actions
	 * 
	 * @return dialog that has been created
	 */
    public static Dialog createDialog(final Context context, int id, final PlaybackCallback callback)
    {
    	// Stays null for any id not handled below, so callers must expect null for unknown ids.
    	Dialog dialog = null;
        switch (id)
        {
	        // The quit button's QuitDialogListener calls callback.onConfirm whichever button is
	        // pressed.
	        case 1: // general error
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_general_error)
	                    .setPositiveButton(R.string.str_quit,
	                    new QuitDialogListener(callback)).create();
	        	
	            break;
	            
	        }
	        // The string resource id is used both as the dialog id and as the message, so this
	        // dialog shows the same text it is keyed by.
	        case R.string.str_warning_redirection_to_WAP:
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_warning_generate_pin)
	                    .setMessage(id)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setPositiveButton(R.string.str_ok,
	                    new RefreshListener(callback))
	                    .setNegativeButton(R.string.str_cancel,
	                    new RetryLaterListener(callback)).create();
	        	
	            break;
	            
	        }
	        // Shares its message with id 11 but uses ChannelListener, so the two ids lead to
	        // different actions after OK.
	        case 3: // connect from the Orange network
	    	{
	    		
	    		dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_connect_to_orange_network)
	                    .setPositiveButton(R.string.str_ok,
	                    new ChannelListener(callback)).setCancelable(false).create();

				break;	    

	    	}
	        // Like the case above, the dialog id is also the message resource.
	        case R.string.str_warning_not_available:
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_not_available)
	                    .setPositiveButton(R.string.str_ok,
	                    new ParentalListener(callback)).create();
	        	
	            break;
	            
	        }
	        // Not cancelable, so the back key cannot dismiss it; the only way out is OK, which
	        // goes through ReminderListener.
	        case 7: // service unavailable
	        {
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_service_unavailable)
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.str_ok,
	                    new ReminderListener(callback)).create();
	                    
	            break;
	        }
	        // Non-cancelable dialog with two exits: OK goes to PinListener and Quit goes to
	        // ExitListener.
	        case 5: // discover offer
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_discover)
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.str_ok,
	                    new PinListener(callback))
	                    .setNegativeButton(R.string.str_quit,
	                    new ExitListener(callback)).create();
	        	
	            break;
	            
	        }
	        // Flight mode prompt; non-cancelable, and OK goes through ConfirmListener.
	        case 6: // flight mode
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_flight_mode)
	                    .setPositiveButton(R.string.str_ok,
	                    new ConfirmListener(callback)).setCancelable(false).create();
	        	
	            break;
	            
	        }
	        case 8: // APN error
	        {
	        	
	        	// The message is formatted at creation time with the APN name from
	        	// WifiNetworkHandler, so it reflects the APN when the dialog is built, not when it
	        	// is shown.
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(context.getString(R.string.str_warning_apn_error,
	                    		WifiNetworkHandler.getApnName(context)))
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.str_ok,
	                    new RetryListener(callback)).create();
	        	
	            break;
	        }
	        // No-subscription prompt; non-cancelable, and OK goes through SettingsListener.
	        case 12:{ // no subscription information
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_no_subscription_info)
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.str_ok,
	                    new SettingsListener(callback)).create();
	            break;
	        }
	        // Has no title or icon; the message is resolved from the id itself and the only button
	        // restarts through OkListener.
	        case R.string.str_subscription_successful:{
	        	dialog =
		                new AlertDialog.Builder(context)
		                    .setMessage(context.getString(id))
		                    .setIcon(null)
		                    .setCancelable(false)
		                    .setPositiveButton(R.string.str_subscription_restart,
		                    new OkListener(callback)).create();
		            break;
	        }
	        // Both labels share one body, so the string resource id and 1001 produce the same quit
	        // prompt.
	        case R.string.str_warning_do_you_want_to_quit:
	        case 1001: // quit
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_quit_title)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_do_you_want_to_quit)
	                    .setPositiveButton(R.string.str_ok,
	                    new ContinueListener(callback))
	                    .setNegativeButton(R.string.str_cancel,
	                    new DeclineListener(callback)).create();
	        	
	            break;
	            
	        }
	        // Same message as id 3, but built in a different order with AcceptListener as its
	        // handler.
	        case 11: // connect from the Orange network
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_warning_connect_to_orange_network)
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.str_ok,
	                    new AcceptListener(callback)).create();
	        	
	            break;
	            
	        }
	        // Rooted device notice; non-cancelable, and OK goes through DismissCallbackListener.
	        case 13: // rooted device
	        {
	        	
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(R.string.str_rooted_device)
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.str_ok,
	                    new DismissCallbackListener(callback)).create();
	        	
	            break;
	            
	        }
	        case 16: // flight mode not detected
	        {
	        	
	        	// Like id 8, the APN name is formatted into the message when the dialog is built.
	        	dialog =
	                new AlertDialog.Builder(context)
	                    .setTitle(R.string.str_application_name)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(context.getString(R.string.str_error_flight_mode_undetected,
	                    		WifiNetworkHandler.getApnName(context)))
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.str_ok,
	                    new ReturnListener(callback)).create();
	        	
	            break;
	            
	        }
	        case R.string.str_orange_world_video_redirection:
	        {
	        	
	        	// The message is the id's own string; OK goes to CloseListener and Cancel to
	        	// SkipListener.
	        	dialog =
	                new AlertDialog.Builder(context)
					.setTitle(R.string.str_owv)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(id)
	                    .setPositiveButton(R.string.str_ok,
	                    new CloseListener(callback))
	                    .setNegativeButton(R.string.str_cancel,
	                    new SkipListener(callback)).create();
	        	
	            break;
	            
	        }
            case 1000: // volume and brightness settings
            {
                // A custom dialog whose two button listeners receive the dialog instance as well
                // as the callback, unlike the builder-made dialogs above.
                VolumeBrightnessDialog lVolumeBrightness = new VolumeBrightnessDialog(context);
                lVolumeBrightness.setTitle(context.getString(R.string.str_menu_settings));
                lVolumeBrightness.setIcon(0);
                lVolumeBrightness.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.str_ok), new ProceedWithRemovalListener(lVolumeBrightness, callback));
                lVolumeBrightness.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.str_cancel), new FinishOrderListener(lVolumeBrightness, callback));
                dialog = lVolumeBrightness;
                break;
            }
	        default:
	            
	            break;
        
        }
        // The dialog is returned without being shown; showing it is left to the caller.
        return dialog;
        
    }
	    
    /**
     * Create an application progress dialog in the specified context
     * 
     * @param context   context to create this dialog
     * @param message   text to be displayed on the dialog
     * 
     * @return dialog that has been created
     */
	public static Dialog createProgressDialog(final Context context, final String message)
    {
		// Unlike createDialog, the progress dialog is shown before it is returned and cannot be
		// cancelled by the user.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(context.getResources().getString(R.string.str_warning_orange_information));

		// A null message falls back to the generic updating text.
		if (message == null) {
			dialog.setMessage(context.getResources().getString(R.string.str_info_updating));
		}
		else {
			dialog.setMessage(message);
		}
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setIndeterminate(true);
		// A custom spinner animation replaces the default indeterminate drawable.
		dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.anim.spinner_animation));
		dialog.show();
		return dialog;
        
    }
    
    /**
     * Show a generic application dialog displaying a text and an OK button
     * 
     * @param context   context to create this dialog
     * @param message   text to be displayed
     */
    public static void showMessage(
            Context context, String message)
    {
        // Shown at once and not returned, so the caller holds no reference for dismissing it.
        new AlertDialog.Builder(context).setTitle(R.string.str_application_name)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message).setPositiveButton(R.string.str_ok,
                        new DismissListener()).show();
    }


    /**
     * Same as showMessage but takes a string resource id and uses DismissOnlyListener.
     */
    public static void showMessageResource(
            Context context, int stringResourceId)
    {
        new AlertDialog.Builder(context).setTitle(R.string.str_application_name)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(stringResourceId).setPositiveButton(R.string.str_ok,
                        new DismissOnlyListener()).show();
    }
}
