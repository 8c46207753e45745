/*
 * When a dialog is cancelled, dismisses the player's promotion dialog and then launches the
 * default screen.
 */
package com.orange.otvp;

import android.content.DialogInterface;

final class OnDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  final OrangeTVPlayer player;
  
  OnDialogCancelListener(OrangeTVPlayer player)
  {
    this.player = player;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.player.promotionDialog.dismiss();
    this.player.launchDefaultScreen();
  }
}
