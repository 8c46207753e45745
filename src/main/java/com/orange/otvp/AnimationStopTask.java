/*
 * Stops the logo view's spinner animation. LogoImageObserver posts it to the view's handler only
 * after checking that the spinner is an AnimationDrawable, so the cast holds.
 */
package com.orange.otvp;

import android.graphics.drawable.AnimationDrawable;

final class AnimationStopTask
  implements Runnable
{
  final LogoImageObserver observer;
  
  AnimationStopTask(LogoImageObserver observer)
  {
    this.observer = observer;
  }
  
  @Override
  public final void run()
  {
    ((AnimationDrawable)this.observer.logoView.spinnerDrawable).stop();
  }
}
