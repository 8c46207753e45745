/*
 * Observer that shows each delivered Bitmap in its ImageView. After clear() it drops the view
 * reference and later updates change nothing.
 */
package com.orange.otvp;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

public class ImageViewObserver
  implements Observer
{
  private ImageView imageView;
  
  public ImageViewObserver(ImageView imageView)
  {
    this.imageView = imageView;
  }
  
  public final void clear()
  {
    this.imageView = null;
  }
  
  @Override
  public void update(Observable observable, Object data)
  {
    // The data must be a Bitmap or null, or the cast throws.
    Bitmap bitmap = (Bitmap)data;
    if (this.imageView != null) {
      this.imageView.setImageBitmap(bitmap);
    }
  }
}
