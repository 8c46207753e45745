/*
 * Applies a downloaded bitmap to a LogoImageView. It sets the image and frame background, shows or
 * hides the badge, sets the logo's opacity from the dimmed flag, switches the view to child 1, and
 * forces a new measure and layout at the current size.
 */
package com.orange.otvp;

import android.graphics.Bitmap;
import android.view.View;

import com.orange.owtves.R;

final class LogoImageUpdateTask
  implements Runnable
{
  final Bitmap bitmap;
  final LogoImageView view;
  
  LogoImageUpdateTask(LogoImageView view, Bitmap bitmap)
  {
    this.view = view;
    this.bitmap = bitmap;
  }
  
  @Override
  public final void run()
  {
    this.view.logoView.setImageBitmap(this.bitmap);
    this.view.logoView.setBackgroundResource(R.drawable.otvp_icon_frames);
    if (this.view.showBadge) {
      this.view.badgeView.setVisibility(View.VISIBLE);
    } else {
      this.view.badgeView.setVisibility(View.GONE);
    }
    if (this.view.dimmed)
    {
      // ImageView alpha runs from 0 to 255, so 50 is roughly 20 percent opacity, shown over the
      // logo background color.
      this.view.logoView.setAlpha(50);
      this.view.logoView.setBackgroundColor(this.view.context.getResources().getColor(R.color.background_logo_imageview));
    }
    else
    {
      // Opacity is reset to full so an earlier dimmed state on this view does not remain.
      this.view.logoView.setAlpha(255);
    }
    // Child 1 is shown only after image, badge and opacity are set.
    this.view.setDisplayedChild(1);
    this.view.logoView.forceLayout();
    // Remeasuring and relaying out at the current bounds redraws the logo without waiting for a
    // parent layout pass.
    this.view.measure(View.MeasureSpec.makeMeasureSpec(this.view.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(this.view.getHeight(), View.MeasureSpec.AT_MOST));
    this.view.layout(this.view.getLeft(), this.view.getTop(), this.view.getRight(), this.view.getBottom());
  }
}
