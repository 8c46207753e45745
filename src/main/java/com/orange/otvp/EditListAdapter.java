/*
 * Backs an editable tab list in which position 0 is a header row and positions 1 to n show
 * items[0] to items[n-1]. getCount adds one for the header and isEnabled disables it. onDrop
 * reorders the array in place. Rows whose item index is below number_of_tabs minus one show a
 * check mark.
 */
package com.orange.otvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.orange.owtves.R;

public final class EditListAdapter
  extends BaseAdapter
  implements DropListener
{
  private TabInfo[] items;
  private final Context context;
  
  public EditListAdapter(Context context)
  {
    this.context = context;
  }
  
  @Override
  public final int getCount()
  {
    // A null array gives zero rows, not even the header.
    return this.items != null ? this.items.length + 1 : 0;
  }
  
  @Override
  public final Object getItem(int position)
  {
    // List position p maps to items[p - 1].
    return this.items != null ? this.items[(position - 1)] : null;
  }
  
  @Override
  public final long getItemId(int position)
  {
    // The header and a null array both give id 0; other rows use the item's title resource id.
    return (this.items == null) || (position <= 0) ? 0L : this.items[(position - 1)].titleResId;
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View view;
    if (position == 0)
    {
      // A new view is inflated on every call; convertView is not reused.
      view = LayoutInflater.from(this.context).inflate(R.layout.otvp_more_edit_list_header, parent, false);
    }
    else
    {
      view = LayoutInflater.from(this.context).inflate(R.layout.otvp_more_edit_list_item, parent, false);
      TextView textView = (TextView)view.findViewById(R.id.otvp_more_edit_item_text);
      int index = position - 1;
      if ((this.items != null) && (this.items.length > index)) {
        textView.setText(this.context.getResources().getString(this.items[index].titleResId));
      }
      // Example: with number_of_tabs set to "5", indices 0 to 3 (positions 1 to 4) get the check
      // mark.
      if (index < Integer.parseInt(this.context.getString(R.string.number_of_tabs)) - 1) {
        view.findViewById(R.id.otvp_more_edit_item_check).setVisibility(View.VISIBLE);
      }
    }
    return view;
  }
  
  public final void setItems(TabInfo[] items)
  {
    this.items = items;
  }
  
  public final TabInfo[] getItems()
  {
    return this.items;
  }
  
  // Moves the item at list position "from" to list position "to", shifting the items in between.
  @Override
  public final void onDrop(int from, int to)
  {
    // Dragging the header does nothing, and a drop on the header lands at position 1, so the
    // header stays first.
    if (from != 0)
    {
      int i = from - 1;
      if (to == 0) {
        to = 1;
      }
      int j = to - 1;
      TabInfo moved = this.items[i];
      // Example: from=4, to=2 gives i=3, j=1; items[3] is saved, items[3]=items[2],
      // items[2]=items[1], and then items[1] takes the saved item, shifting the rows in between
      // down by one.
      for (int k = i; k != j; k = i > j ? k - 1 : i > j ? k : k + 1) {
        if (i > j) {
          this.items[k] = this.items[(k - 1)];
        } else if (j > i) {
          this.items[k] = this.items[(k + 1)];
        }
      }
      this.items[j] = moved;
    }
  }
  
  @Override
  public final boolean areAllItemsEnabled()
  {
    return false;
  }
  
  @Override
  public final boolean isEnabled(int position)
  {
    // Only the header row is disabled.
    return position > 0;
  }
}
