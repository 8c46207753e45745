/*
 * Runs the "more" screen, a list of extra tabs read from preferences, with an edit mode that
 * reorders them. Attaching wires the list, the adapter with parallel text and icon id arrays, and
 * the OK and Cancel buttons. enterEditMode swaps the plain list for the edit list; OK saves the
 * edited order and asks for the tabs to be rebuilt, while Cancel or Back restores the old items.
 * Outside edit mode, Back pops backStack, a list of bundles, and reopens the screen of the new top
 * entry.
 */
package com.orange.otvp;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.orange.owtves.R;

import java.util.ArrayList;

/**
 * More view container.
 *
 */
public class MoreContainer extends FrameLayout implements View.OnClickListener {
	private Button okButton, cancelButton;

	/**
	 * Decides whether Back cancels editing or pops backStack.
	 */
	private boolean editMode;
	final ArrayList moreItems = new ArrayList();
	
	private TextItemAdapter listAdapter;
	
	private MoreListView moreListView;
	private MoreEditListView editListView;
	
	/**
	 * Each entry is a Bundle whose "screen_id" must name a Screen enum constant, as onKeyDown
	 * reads it with Screen.valueOf.
	 */
	final ArrayList backStack = new ArrayList();
	
	AdapterView.OnItemClickListener itemClickListener = new MoreItemClickListener(this);
	
	public MoreContainer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MoreContainer(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		moreListView = (MoreListView) findViewById(R.id.more_list_view);
		
		if (moreListView != null) {
			moreListView.setOnItemClickListener(itemClickListener);
		} else {
			// Without the list view nothing else is wired, so the buttons and editListView stay
			// null.
			return;
		}
		
		AppPreferences.getInstance().loadMoreTabs(moreItems);
		
		int count = moreItems.size();
		
		int[] names = new int[count];
		int[] renderers = new int[count];
		
		for (int i = 0; i < count; i++) {
			// moreItems must hold TabInfo entries; names and renderers are parallel arrays
			// indexed like moreItems.
			names[i] = ((TabInfo) moreItems.get(i)).textId;
			renderers[i] = ((TabInfo) moreItems.get(i)).iconId;
		}
		
		editListView = (MoreEditListView) findViewById(R.id.otvp_more_edit_list_view_list);
		listAdapter = new TextItemAdapter(getContext().getApplicationContext());
		listAdapter.setTextIds(names);
		listAdapter.setIconIds(renderers);
		
		moreListView.setAdapter(listAdapter);
		
		okButton = (Button) findViewById(R.id.otvp_more_edit_ok_button);
		okButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.otvp_more_edit_cancel_button);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (listAdapter != null) {
			listAdapter.noOp();
		}
	}	

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// In edit mode Back acts like Cancel.
			if(editMode) {
				editListView.restoreItems();
				exitEditMode();
				result = true;
			} else if(!backStack.isEmpty()) {
				// Example: with [A, B] Back removes B and opens A; with [A] it removes A, opens
				// nothing and still consumes the key.
				backStack.remove(backStack.size()-1);
				
				
				if(!backStack.isEmpty()) {
					Bundle b = (Bundle)backStack.get(backStack.size()-1);
					final Screen screen = Screen.valueOf(b.getString("screen_id"));
					EventHandler.getInstance().sendOpenScreen(screen);
				}
				
				
				result = true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
				keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
				keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// Consume these events
			result = true;
		}

		
		// False only for Back outside edit mode with an empty backStack and for keys not listed,
		// leaving those to the caller.
		return result;		
	}
		
	@Override
	public void onClick(final View v) {
		if (v.equals(okButton)) {
			listAdapter.notifyDataSetChanged();
			exitEditMode();
			// The edit list's adapter must be an EditListAdapter; its current items are saved as
			// the new tab order.
			AppPreferences.saveTabOrder(getContext().getApplicationContext(), ((EditListAdapter)(editListView.getAdapter())).getItems());
			
			// R.string.number_of_tabs must parse as an integer; e.g. "5" sends 4 to
			// sendRebuildTabs.
			int index = Integer.parseInt(getContext().getApplicationContext().getString(R.string.number_of_tabs));
			EventHandler.getInstance().sendRebuildTabs(index - 1);
		} else if (v.equals(cancelButton)) {
			editListView.restoreItems();
			exitEditMode();
		}
	}
	
	/**
	 * Requires onAttachedToWindow to have found the views; editListView and moreListView are used
	 * without checks.
	 */
	public final void enterEditMode() {
		editMode = true;

		// Rebuilds the edit list before it is shown.
		editListView.loadEditItems();
		findViewById(R.id.more_edit_list_view).setVisibility(View.VISIBLE);
		moreListView.setVisibility(View.GONE);
	}	
	
	private void exitEditMode() {
		editMode = false;
		// Scrolls the edit list back to the top so the next edit starts there.
		editListView.scrollToTop();
		findViewById(R.id.more_edit_list_view).setVisibility(View.GONE);
		moreListView.setVisibility(View.VISIBLE);
	}
	
}
