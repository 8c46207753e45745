package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.otvp.log.StateColorDrawable;
import com.orange.owtves.R;

import java.util.Arrays;

/**
 * <p>Adapter used to create and fill the programs list for
 * Video On Demand in the TV Now.</p>
 */
public class ProgramTableAdapter extends ChannelItemView {

    /**
     * List of available Video On Demand programs.
     */
    protected Cursor cursor;

    /**
     * Aspect ratio of the displayed icons in the list.
     */
    protected String aspectRatio = "16/9";

    /**
     * Image mode of the displayed icons in the list.
     */
    protected ImageMode ratioMode = ImageMode.FILL_PARENT;
    
    /**
     * Handler used to post the list's reload.
     */
    private Handler handler = new Handler();

    /**
     * Loads the Video On Demand programs list.
     * 
     * @param context Application context.
     */
    public ProgramTableAdapter(Context context) {
        super(context);
        view = null;
    }

    @Override
    public void closeDatabase() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.closeDatabase();
    }

    /**
     * Sets the aspect ratio of the displayed icons.
     *
     * @param ratio The aspect ratio of the displayed icons.
     */
    public final void setAspectRatio(final String ratio) {
        aspectRatio = ratio;
    }

    /**
     * Builds the content of a list's item.
     * 
     * @param packagedView Layout of the item.
     * @param position Position of the item in the list.
     * @return The filled layout for a program item, or <code>null</code> if it can't be filled.
     */
    public final View bindView(final View packagedView, final int position) {
        View view = packagedView;
        // Returns null when the view is missing, the cursor is closed or the position has no row.
        if(view != null && cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            final ImageView arrow = (ImageView) (view.findViewById(R.id.tvod_program_arrow_icon));
            final String programTitle;
            // Only layouts that contain the arrow icon get the tinted arrow and the selector
            // background on the program layout.
            if(arrow != null) {
                Drawable normalIcon = new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.otvp_arrow_icon));
                StateColorDrawable selector = new StateColorDrawable(new Drawable[] { normalIcon });
                selector.setNormalColor(titleColor);
                Drawable buttonDrawable = buildSelector();
                View layoutView = view.findViewById(R.id.tvod_list_program_layout);
                layoutView.setBackgroundDrawable(buttonDrawable);
                arrow.setImageDrawable(selector);
            }
            programTitle = cursor.getString(cursor.getColumnIndexOrThrow("tvod_program_title"));
            ProgramTag newTag = new ProgramTag();
            // A program id that is not an integer drops the whole row, returning null instead of a
            // partly filled view.
            try {
                newTag.programId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("tvod_program_id")));
            } catch (NumberFormatException e) {
                view = null;
                return view;
            }
            newTag.title = programTitle;
            view.setTag(newTag);
            TextView name = (TextView) view.findViewById(R.id.tvod_program_name);
            name.setText(programTitle);
            
            // On tablets, a listed channel takes the font color at the same index in
            // tvod_custom_font_colors, so both arrays must stay aligned.
            if(DeviceUtils.isTablet(context)) {
                String[] customChannels = context.getResources().getStringArray(R.array.tvod_custom_channels);
                if(Arrays.asList(customChannels).contains(String.valueOf(getChannelId()))) {
                    String[] fontColors = context.getResources().getStringArray(R.array.tvod_custom_font_colors);
                    name.setTextColor(Color.parseColor(fontColors[Arrays.asList(customChannels).indexOf(String.valueOf(getChannelId()))]));
                }
            }
            
            LogoImageView imageView = (LogoImageView) view.findViewById(R.id.tvod_program_thumbnail);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setFixedSize();
            imageView.setVisibility(View.VISIBLE);
            // The size resource must hold an integer, otherwise parseInt throws here.
            int sizeInUrl = Integer.parseInt(context.getString(R.string.tvod_program_image_size_in_url));
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // For example, with sizeInUrl 320, "16/9" gives 320*9/16 = 180 and "2/3" gives
            // 320*3/2 = 480 after integer division. Any other ratio gives a square, and
            // FILL_PARENT keeps WRAP_CONTENT.
            if(ratioMode == ImageMode.RATIO_DEPENDENT) {
                if (aspectRatio.equals("16/9")) {
                    height = sizeInUrl * 9 / 16;
                } else if (aspectRatio.equals("2/3")) {
                    height = sizeInUrl * 3 / 2;
                } else {
                    height = sizeInUrl;
                }
            }
            // The same width and height serve both as the fallback size and as the centered layout
            // params passed with the image URL.
            imageView.setFallbackSize(sizeInUrl, height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizeInUrl, height);
            params.gravity = Gravity.CENTER;
            imageView.loadImageWithParams(isSubscribed(), cursor.getString(cursor.getColumnIndex("tvod_program_image_url")), isGrey(), 
                    params);
        } else {
            view = null;
        }
        return view;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        View currentView = view;
        View item = null;
        // When showLegalRow is set, the position just past the last cursor row is the legal notice.
        // It is inflated on every call and never recycled.
        if (position == cursor.getCount() && showLegalRow) {
            currentView = inflater.inflate(R.layout.list_item_tvod_legales, parent, false);
            Drawable item_background = createLegalBackground();
            currentView.setBackgroundDrawable(item_background);
            item = currentView;
        } else {
            // A recycled view without a ProgramTag, such as the legal row, is not reused for a
            // program row.
            if (currentView != null && !(currentView.getTag() instanceof ProgramTag)) {
                currentView = null;
            }
            if (currentView == null) {
                currentView = inflater.inflate(R.layout.list_item_tvod_program, parent, false);
            }
            item = bindView(currentView, position);
        }
        return item;
    }

    @Override
    public int getCount() {
        if (cursor != null && !cursor.isClosed()) {
            return showLegalRow ? cursor.getCount() + 1 : cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public final void refresh() {
        // The table is cleared at once, while the new cursor is queried on a later pass of the
        // looper of the thread that built the adapter.
        notifyDataSetInvalidated();
        handler.post(new ProgramReloadTask(this));
    }

}
