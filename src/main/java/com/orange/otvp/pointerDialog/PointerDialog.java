/*
 * Shows a caller-supplied view in a dialog frame, with an optional Pointer on the left or right
 * edge, sized and placed relative to an anchor point. Each constructor leads into setUp. setUp
 * inflates the frame, applies background colors and padding, and adds the view. It then measures
 * the frame by hand to learn its height, and from that height positions the window and the
 * pointer's tip. A value of -1 for the anchor coordinates or pointerY means no explicit placement.
 */
package com.orange.otvp.pointerDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.orange.otvp.epg.Density;
import com.orange.owtves.R;

public final class PointerDialog extends Dialog {
	
    /**
     * These defaults are replaced in setUp from the pointer_width and pointer_stroke_width
     * dimensions; layout and padding use the Px pair.
     */
    private float pointerWidth = 30;
    private int pointerWidthPx = 30;
    private float strokeWidth = 3;
    private int strokeWidthPx = 3;

    /**
     * Dialog with configurable size
     * 
     * @param context
     * @param pointerSide
     * @param newView
     * @param windowWidth
     * @param windowHeight
     */
    public PointerDialog(Context context, PointerSide pointerSide, View newView, int windowWidth, int windowHeight) {
        super(context, R.style.DialogProgramInfo);
        // Passing -1 for desiredHeight, both anchor coordinates and pointerY leaves the window at
        // offsets 0, 0 and the pointer tip vertically centered.
        setUp(context, windowWidth, windowHeight, -1, newView, pointerSide, -1, -1, -1);
    }

    /**
     * Dialog with configurable width and pointer offset
     * 
     * Height adapts to content
     * 
     * @param context
     * @param pointerSide
     * @param newView
     * @param windowWidth
     * @param windowHeight
     * @param anchorX
     * @param anchorY From the top of the window
     * @param pointerY
     */
    public PointerDialog(Context context, PointerSide pointerSide, View newView, int windowWidth, int windowHeight, int anchorX, int anchorY, int pointerY) {
        super(context, R.style.DialogProgramInfo);
        // Height adapts to content
        setUp(context, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT, windowHeight, newView, pointerSide, anchorX, anchorY, pointerY);
    }

    /**
     * Dialog with configurable size and background color
     * 
     * @param context
     * @param pointerSide
     * @param newView
     * @param windowWidth
     * @param windowHeight
     * @param desiredHeight
     * @param anchorX
     * @param anchorY From the top of the window
     * @param pointerY
     * @param backgroundColor
     */
    public PointerDialog(Context context, PointerSide pointerSide, View newView, int windowWidth, int windowHeight, int desiredHeight, int anchorX, int anchorY, int pointerY, int backgroundColor) {
        super(context, R.style.DialogProgramInfo);
        // Field initializers run right after super(), so this assignment overrides the -1 default
        // before setUp reads it.
        this.backgroundColor = backgroundColor;
        setUp(context, windowWidth, windowHeight, desiredHeight, newView, pointerSide, anchorX, anchorY, pointerY);
    }

    private void setUp(Context context, int windowWidth, int windowHeight, int desiredHeight, View newView, PointerSide pointerSide, int desiredPositionX, int desiredPositionY, int pointerY) {
    
        pointerWidth = context.getResources().getDimension(R.dimen.pointer_width);
        pointerWidthPx = Density.getInstance().dpToPx(pointerWidth);
        strokeWidth = context.getResources().getDimension(R.dimen.pointer_stroke_width);
        strokeWidthPx = Density.getInstance().dpToPx(strokeWidth);
        
        // The no-title feature must be requested before setContentView, which Android rejects once
        // content is set. Every findViewById below depends on that content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // PointerDialog Layout
        setContentView(R.layout.otvp_pointer_dialog);
    
        // Content color
        GradientDrawable contentDrawable = (GradientDrawable)findViewById(R.id.dialog_content).getBackground();
        // The frame's background must be a GradientDrawable or the cast fails. The content and the
        // pointer's fill share backgroundColor so they read as one surface.
        contentDrawable.setColor(backgroundColor);
        // Padding color
        Pointer pointer = (Pointer)findViewById(R.id.pointer);
        pointer.setBackgroundColor(backgroundColor);
    
        // Set pointer margin
        ViewGroup framePointer = (ViewGroup)findViewById(R.id.outer_frame);
        // Padding on the pointer side is the pointer width less the stroke width, e.g. 30 - 3 = 27
        // px, so the content overlaps the pointer's base by one stroke width.
        if(pointerSide == PointerSide.LEFT_POINTER) {
            framePointer.setPadding(pointerWidthPx - strokeWidthPx, 0, 0, 0);
        } else if(pointerSide == PointerSide.RIGHT_POINTER) {
            framePointer.setPadding(0, 0, pointerWidthPx - strokeWidthPx, 0);
        } else {
            framePointer.setPadding(0, 0, 0, 0);
        }
    
        // Pointer
        if(!(pointerSide == PointerSide.NO_POINTER)) {
            // Dialog with a pointer
            int gravity = Gravity.LEFT;
            if(pointerSide == PointerSide.LEFT_POINTER) {
                pointer.setDirection(PointerDirection.LEFT);
                gravity = Gravity.LEFT;
            } else if(pointerSide == PointerSide.RIGHT_POINTER) {
                pointer.setDirection(PointerDirection.RIGHT);
                gravity = Gravity.RIGHT;
            }
            // The pointer gets the pixel width across the full frame height, on the side set by
            // gravity. NO_POINTER skips this block and leaves its visibility as the layout defines
            // it.
            FrameLayout.LayoutParams pointerParams = new FrameLayout.LayoutParams(pointerWidthPx, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
            pointer.setLayoutParams(pointerParams);
            pointer.setVisibility(View.VISIBLE);
        }
    
        // Add new view
        ViewGroup.LayoutParams newViewParams = new ViewGroup.LayoutParams(windowWidth, windowHeight);
        ((ViewGroup)findViewById(R.id.dialog_content)).addView(newView, newViewParams);
    
        int horizontalSpec;
        int verticalSpec;
    
        // WRAP_CONTENT is measured UNSPECIFIED, where the size part is ignored; any other value is
        // taken as an exact pixel size.
        if(windowWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            horizontalSpec = MeasureSpec.makeMeasureSpec(windowWidth, MeasureSpec.UNSPECIFIED);
        } else {
            horizontalSpec = MeasureSpec.makeMeasureSpec(windowWidth, MeasureSpec.EXACTLY);
        }
    
        //          Make children measure themselves
        if(windowHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            verticalSpec = MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.UNSPECIFIED);
        } else {
            verticalSpec = MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY);
        }
        // Measuring before the dialog is shown gives the frame height needed below for the anchor
        // shift, the window offset and the pointer height.
        findViewById(R.id.dialog_frame).measure(horizontalSpec, verticalSpec);
    
        // Ellipsize title if necessary
        if(findViewById(R.id.epg_program_title) != null) {
            // This must follow measure, since ellipsizeTitle reads the title's measured width.
            ellipsizeTitle();
        }
    
        int dialogHeight = findViewById(R.id.dialog_frame).getMeasuredHeight();

        // Ajustement de la hauteur du pointer s'il depasse en bas
        if(desiredPositionY != -1) {

            // Example: anchor 900, dialog height 400 and desiredHeight 1000 give 900 + 200 = 1100.
            // The anchor then moves up 100 to 800, so the dialog's lower half ends at 1000.
            int real_dialog_height = desiredPositionY +(dialogHeight / 2);

            if(real_dialog_height > desiredHeight) {

                desiredPositionY = desiredPositionY - (real_dialog_height - desiredHeight);
            }
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
    
        WindowManager.LayoutParams params = getWindow().getAttributes();
    
        // Vertical positionning
        if(desiredPositionY == -1) {
            params.y = 0;
        } else {
            // y is the anchor minus half of desiredHeight, e.g. 800 - 1000 / 2 = 300, and gravity
            // is cleared to NO_GRAVITY for this explicit offset.
            params.y = desiredPositionY - (desiredHeight/2);
            params.gravity = Gravity.NO_GRAVITY;
        }
    
        // Horizontal positionning
        if(desiredPositionX == -1) {
            params.x = 0;
        } else {
            if(pointerSide == PointerSide.LEFT_POINTER) {
                // x is an offset from the screen's center. Screen 1080, anchor 200 and width 400
                // give 200 - 540 + 200 = -140, which puts a centered 400-px window's left edge at
                // the anchor. RIGHT_POINTER subtracts half the width instead, so the right edge
                // meets it.
                params.x = desiredPositionX - (screenWidth/2) + windowWidth/2 ;
            } else if(pointerSide == PointerSide.RIGHT_POINTER) {
                params.x = desiredPositionX - (screenWidth/2) - windowWidth/2 ;
            } else {
                params.x = desiredPositionX - (screenWidth/2);
            }
        }
        getWindow().setAttributes(params);
    
        // Set display size manually to fix size due to multiline TextViews
        // creating a stretchable dialog
        pointer.getLayoutParams().height = dialogHeight;
    
        // Fix Pointer offset
        if(pointerY != -1) {
            // pointerY is converted from window coordinates to the pointer's own. Anchor 900
            // shifted to 800 with height 400 gives 900 + (200 - 800) = 300, which is 100 px below
            // center and still aimed at the original spot. -1 passes through unchanged and centers
            // the tip.
            pointerY = pointerY + ((dialogHeight/2) - desiredPositionY);
        }
        pointer.setAnchorY(pointerY);
    
        // A back press and touches outside the dialog both dismiss it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * The default -1 is opaque white as ARGB; only the last constructor sets another color.
     */
    private int backgroundColor = -1;

    /**
     * Ellipsize the title
     */
    private void ellipsizeTitle() {
        // The title max is 2 lines and ellipsized at the end
        TextView view = (TextView) findViewById(R.id.epg_program_title);
        // The available width is the measured width minus horizontal padding; StaticLayout lays
        // the text out at that width with no extra spacing, to count its lines.
        int viewWidth = view.getMeasuredWidth();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        String myText = view.getText().toString();
        StaticLayout myStaticLayout = new StaticLayout(
                myText,
                view.getPaint(),
                viewWidth - paddingLeft - paddingRight,
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                false
                );      
        if(myStaticLayout.getLineCount() > 2){

            // The text is cut at the end of the second line. Then "..." is appended and one
            // character is dropped per pass until the result fits in two lines, e.g. "the fina..."
            // then "the fin...".
            String substr = myText.toString().substring(0, myStaticLayout.getLineEnd(1)).trim();
            do{
                myStaticLayout = new StaticLayout(substr + "...",
                        view.getPaint(),
                        viewWidth - paddingLeft - paddingRight,
                        Layout.Alignment.ALIGN_NORMAL,
                        1,
                        0,
                        false
                        );
                if (myStaticLayout.getLineCount() > 2) {
                    // trim() after each cut keeps the ellipsis from following a space.
                    substr = substr.substring(0, substr.length()-1).trim();
                }
            } while (myStaticLayout.getLineCount() > 2);
            view.setText(substr + "...");
        }
    }
}
