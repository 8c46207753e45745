/*
 * Shows an adapter's items as a grid of table rows, with a legal-mentions footer, inside an
 * AdapterView. On attach it inflates the table layout and makes it the only child. onSelection
 * stores the channel and title, and these decide what the footer shows. Rows are rebuilt in
 * onLayout only when the bounds change, so the view must be attached (which sets programsTable and
 * tableContainer) before it is measured or laid out. Clicks on cells go to the item click
 * listener.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.orange.owtves.R;

public class TVODTableView extends AdapterView implements View.OnClickListener, SelectionListener{
	private Context context;
	/**
	 * Number of cells per table row; it is also used in the spacing formula in populateTable.
	 */
	private int columnCount = 5;
	private String tableTitle;
	private String tableSubtitle;
	private int selectedChannel;
	TableLayout programsTable;
	LinearLayout tableContainer;
	private ProgramTableAdapter programAdapter;
	/**
	 * Registered on each adapter passed to setAdapter.
	 */
	DataSetObserver dataObserver = new TableDataObserver(this);

	@Override
	public void onClick(View pressedItem){
		if(getOnItemClickListener() != null){
			pressedItem.setPressed(true);
			// The position passed is always 0 and the id is the clicked view's id, so the listener
			// tells cells apart only by view id.
			getOnItemClickListener().onItemClick(this, pressedItem, 0, pressedItem.getId());
		}
	}
	
	@Override
	public View getSelectedView() {
		// No selection is tracked: this returns null and setSelection does nothing.
		return null;
	}

	@Override
	public Adapter getAdapter() {
		return programAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// The cast throws ClassCastException for any adapter that is not a ProgramTableAdapter.
		programAdapter = (ProgramTableAdapter) adapter;
		programAdapter.registerDataSetObserver(dataObserver);
	}

	@Override
	public void setSelection(int position) {
	}

	public TVODTableView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
	}

	@Override
	public final void onSelection(int channelId, String channelName, String channelInfo, String logoUrl, int selectionType){
		// Only the id, the info (used as the title) and the logo URL (kept as subtitle) are
		// stored; channelName and selectionType are not kept. A non-null title later makes
		// populateTable show the legal footer.
		selectedChannel = channelId;
		tableTitle = channelInfo;
		tableSubtitle = logoUrl;
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		LayoutInflater inflater = LayoutInflater.from(context);
		// A fresh copy of the table layout is inflated on every attach and replaces the previous copy.
		ViewGroup tableView = (ViewGroup) inflater.inflate(R.layout.otvp_tvod_table_layout, null, true);
		// -1 means no requested channel id, so the selection from onSelection is kept.
		if(OTVPApplication.getInstance().getTvodRequestedChannelId() != -1){
			selectedChannel = OTVPApplication.getInstance().getTvodRequestedChannelId();
		}
		
		programsTable = (TableLayout) tableView.findViewById(R.id.tvod_programs);
		tableContainer = (LinearLayout) tableView.findViewById(R.id.tvod_table_layout);
		
		// The in-layout variants swap the child without asking for a new layout, leaving exactly
		// one child after each attach.
		removeAllViewsInLayout();
		addViewInLayout(tableView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		EventHandler.getInstance().sendLoading(false);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The container must already exist, which is why attach has to come before measure; the
		// reported height adds this view's top and bottom padding to the container's height.
		tableContainer.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(tableContainer.getMeasuredWidth(), tableContainer.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());		
	}
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        // The table is rebuilt only when the bounds change, so adapter data that arrives later
        // shows up only after a layout with changed bounds.
        if(changed){
        	populateTable();
            int parentWidth = r - l;
            // The container is measured again after populating, capped at the parent width with
            // free height, because rows were just added.
            int childWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            tableContainer.measure(childWidthSpec, childHeightSpec);
        }
        super.onLayout(changed, l, t, r, b);
        // The container starts below the top padding and spans the full width and height of this
        // view.
        tableContainer.layout(0, getPaddingTop(), r - l, b - t);
    }
	
	@SuppressWarnings("deprecation")
	final void populateTable(){
		if(programAdapter != null && programAdapter.getCount() > 0){
			programsTable.removeAllViewsInLayout();
			View childView = programAdapter.getView(0, null, this);
			// Only the first item is measured, with no size limits, and its width is taken as the
			// width of every cell.
			childView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int cellWidth = childView.getMeasuredWidth();
			// Splits the free width into columnCount + 1 equal gaps. Example: a width of 1000 and
			// 180 px cells leave (1000 - 900) / 6 = 16 px per gap.
			int sidePadding = (getWidth() - (columnCount * cellWidth)) / (columnCount + 1);
			tableContainer.findViewById(R.id.tvod_legales_text_container).setPadding(sidePadding, 0, sidePadding, 0);
			tableContainer.findViewById(R.id.tvod_legal_mentions).setPadding(sidePadding, 0, 0, 0);
			tableContainer.findViewById(R.id.tvod_copyright).setPadding(0, 0, sidePadding, 0);
			// The table and each cell get half a gap on each side, so the outer edges and the
			// space between neighbouring cells both add up to one full gap: 8 + 8 = 16 in the
			// example above.
			programsTable.setPadding(sidePadding / 2, programsTable.getPaddingTop(), 
					sidePadding / 2, programsTable.getPaddingBottom());
			int itemCount = programAdapter.getCount();
			TableRow childRow = null;
			for(int i=0; i<itemCount; i++){
				// getView is called without a convert view, so every item gets a new view on each
				// rebuild.
				childView = programAdapter.getView(i, null, this);
				childView.setOnClickListener(this);
				childView.setPadding(sidePadding / 2, childView.getPaddingTop(), 
						sidePadding / 2, childView.getPaddingBottom());
				// A new row starts every columnCount items; for example, 12 items make rows of 5,
				// 5 and 2.
				if(i % columnCount == 0){
					childRow = new TableRow(context);
					programsTable.addView(childRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
							LayoutParams.WRAP_CONTENT));
				}
				childRow.addView(childView, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT));
			}
			View legales = tableContainer.findViewById(R.id.tvod_legales);
			// The footer is shown only after onSelection has given a non-null title.
			if(tableTitle != null){
				TvDatabase db = new TvDatabase(context);
				db.openDatabase("epgdatabase.db");
				// The mention for the selected channel is read between opening and closing the
				// database.
				ProgramInfo mention = TvDatabase.getLegalMention(selectedChannel);
				db.closeDatabase();
				TextView legalText = (TextView) legales.findViewById(R.id.tvod_legales_textview);
				TextView footerText = (TextView) legales.findViewById(R.id.tvod_legales_textview_footer);
				TextView copyright = (TextView) legales.findViewById(R.id.tvod_copyright);
				if(mention != null){
					legalText.setText(mention.getLegalText());
					footerText.setText(mention.getFooterText());
					copyright.setText(mention.getCopyright());
					// The cast works only if the TextView keeps its text as a Spannable; otherwise
					// it throws. Bold is applied to the whole footer text.
					Spannable footerSpan = (Spannable) footerText.getText();
					footerSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, footerSpan.length(), 
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					footerText.setOnTouchListener(new LegalTextTouchListener(this, mention));
				}
				else{
					// Text from an earlier rebuild is cleared when no mention exists for this
					// channel.
					legalText.setText("");
					footerText.setText("");
					copyright.setText("");
				}
				legales.setVisibility(View.VISIBLE);
			}
			else{
				legales.setVisibility(View.GONE);
			}
			// The loading indicator is turned off only when there are items to show; detaching
			// turns it off too.
			EventHandler.getInstance().sendLoading(false);
		}
	}

}
