/*
 * Handles one logo download result. It unsubscribes from the task, shows the bitmap on the
 * LogoImageView and drops its ImageView reference. When the spinner is an AnimationDrawable and
 * the view has a handler, it also posts an AnimationStopTask.
 */
package com.orange.otvp;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;

import java.util.Observable;

final class LogoImageObserver
  extends ImageViewObserver
{
  final LogoImageView logoView;
  
  public LogoImageObserver(LogoImageView view)
  {
    super(view.logoView);
    this.logoView = view;
  }
  
  @Override
  public final void update(Observable observable, Object data)
  {
    // Unsubscribing first means a later notify from the same task no longer reaches this observer.
    observable.deleteObserver(this);
    Bitmap bitmap = (Bitmap)data;
    // The posted update switches from the spinner to the image.
    this.logoView.showBitmap(bitmap, true);
    // The inherited ImageView reference is dropped; the LogoImageView reference is kept for the
    // stop task.
    super.clear();
    if ((this.logoView.spinnerDrawable instanceof AnimationDrawable)) {
      if (this.logoView.handler != null) {
        this.logoView.handler.post(new AnimationStopTask(this));
      }
    }
  }
}
