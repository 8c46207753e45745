/*
 * Dialog key listener that, on the Back key, asks the player to show the quit-confirmation dialog.
 */
package com.orange.otvp;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.orange.owtves.R;

final class OnBackKeyListener
  implements DialogInterface.OnKeyListener
{
  final OrangeTVPlayer player;
  
  OnBackKeyListener(OrangeTVPlayer player)
  {
    this.player = player;
  }
  
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    // Returning false lets the dialog's own key handling still run.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The warning's string resource id is passed to showDialog as the dialog id.
      this.player.showDialog(R.string.str_warning_do_you_want_to_quit);
    }
    return false;
  }
}
