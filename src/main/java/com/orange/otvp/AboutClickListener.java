package com.orange.otvp;

import android.view.View;

import com.orange.owtves.R;

final class AboutClickListener
  implements View.OnClickListener
{
  final AboutContainer container;
  
  AboutClickListener(AboutContainer container)
  {
    this.container = container;
  }
  
  /**
   * With the first scroller showing, a click goes back. With the second showing, the view swaps
   * back to the first.
   */
  @Override
  public final void onClick(View view)
  {
    if (this.container.findViewById(R.id.about_view_scroller).getVisibility() == View.VISIBLE) {
      EventHandler.getInstance().sendGoBack();
    }
    if (this.container.findViewById(R.id.about_view_scroller2).getVisibility() == View.VISIBLE)
    {
      this.container.findViewById(R.id.about_view_scroller).setVisibility(View.VISIBLE);
      this.container.findViewById(R.id.about_view_scroller2).setVisibility(View.GONE);
    }
  }
}
