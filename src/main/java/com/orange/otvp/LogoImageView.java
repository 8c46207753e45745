/*
 * Shows a channel logo inside a ViewSwitcher whose child 0 is a loading spinner and whose child 1
 * is a frame holding the logo and an optional badge. loadImage resets to the spinner and then
 * looks for the bitmap: URLs starting with "logos/" come from app assets through the BitmapLoader
 * cache, and other URLs come from the cache alone. A cache miss either starts an async load whose
 * LogoImageObserver later calls showBitmap(async=true), or shows a placeholder at once. showBitmap
 * applies the bitmap, badge and dimming and switches to child 1, and reset drops any pending
 * request's observer.
 */
package com.orange.otvp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.orange.owtves.R;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Logo image view
 * 
 */
public class LogoImageView extends ViewSwitcher {
	ImageView logoView;
	ImageView badgeView;
	private ProgressBar spinner;
	/**
	 * The request in flight for the current URL, or null; reset removes its observer.
	 */
	private BitmapLoadTask imageRequest;
	private String imageUrl;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	/**
	 * Set by setFixedSize; when true, loadImage keeps the caller's sizes instead of the
	 * channel_icon dimensions.
	 */
	private boolean fixedSize;
	Drawable spinnerDrawable;
	private LogoImageObserver loadObserver;
	boolean showBadge = false;
	boolean dimmed = false;
	/**
	 * Async results are posted through this handler and dropped while it is null;
	 * onAttachedToWindow replaces it with the view's own handler.
	 */
	Handler handler;
	Context context;
	boolean imageLoaded;
	private FrameLayout container;
	FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	FrameLayout.LayoutParams badgeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	
	/**
	 * When set, placeholders and scaled async loads use fallbackWidth by fallbackHeight instead of
	 * the default placeholder and an unscaled load.
	 */
	private boolean hasFallbackSize = false;
	private int fallbackWidth;
	private int fallbackHeight;
	
	public LogoImageView(final Context context) {
		this(context, null);
	}
	
	public LogoImageView(final Context context, final Drawable drawable, final Handler handler) {
		super(context);
		init(context, drawable, handler);		
	}
	
	public LogoImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, null, null);		
	}

	public final void setFallbackSize(final int width, final int height) {
		fallbackWidth = width;
		fallbackHeight = height;
		hasFallbackSize = true;
	}
	
	
	public final void loadImageWithParams(final boolean showUnlimited, final String url, final boolean isDimmed, final FrameLayout.LayoutParams iconLayout) {
		loadImage(showUnlimited, url, isDimmed);
		// Set after loadImage, so iconLayout replaces the channel_icon sizes that loadImage may
		// have just applied.
		imageLayoutParams = iconLayout;

		logoView.setLayoutParams(iconLayout);
	}
	
	
	public final void loadImage(final boolean showUnlimited, final String url, final boolean isDimmed) {
		// Clears the previous request first, so a result for an earlier URL is not bound to this
		// load.
		reset();

		imageUrl = url;
		
		dimmed = isDimmed;
		
		if(!fixedSize) {
			// Requires the view to have layout params already; getLayoutParams is dereferenced
			// directly.
			getLayoutParams().width = getContext().getResources().getDimensionPixelSize(R.dimen.channel_icon_width);
			getLayoutParams().height = getContext().getResources().getDimensionPixelSize(R.dimen.channel_icon_height);
			
			imageLayoutParams.width = getContext().getResources().getDimensionPixelSize(R.dimen.channel_icon_width);
			imageLayoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.channel_icon_height);
			
			logoView.setLayoutParams(imageLayoutParams);
		}
		
		if(AppPreferences.getInstance().isUnlimitedChannelIndicator()) {
			// The badge shows only when both the preference and the caller ask for it.
			showBadge = showUnlimited;
		} else {
			showBadge = false;
		}
		
		if (imageUrl == null) {
			// Thrown after reset and sizing, so the view is left on the spinner.
			throw new IllegalStateException("image URL is null; did you forget to set it for this view?");
		}
		 
		Bitmap btm;
		
		// "logos/" URLs name bundled asset files; a decoded asset is put in the shared cache so
		// later loads skip the asset read.
		if (imageUrl.startsWith("logos/")) {
			// It's one of the built-in icons
			btm = BitmapLoader.getInstance().getCachedBitmap(imageUrl);
			
			// Not loaded yet?
			if (btm == null) {
				try {
					final InputStream is = getContext().getAssets().open(imageUrl);
					try {
						btm = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
					BitmapLoader.getInstance().getCache().put(imageUrl, btm);
				} catch (final IOException e) {
					// A failed asset read falls back to a placeholder, which is not cached, so the
					// next load tries the asset again.
					if (hasFallbackSize) {
						btm = BitmapLoader.getInstance().createPlaceholder(fallbackWidth, fallbackHeight);
					} else {
						btm = BitmapLoader.getInstance().getPlaceholder();
					}
					
					if(AppPreferences.getInstance().isLoggingEnabled()) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// This is a regular logo
			btm = BitmapLoader.getInstance().getCachedBitmap(imageUrl);
		}
		
		if (btm == null) {
			// Asynchronous loading enabled?
			if (BitmapLoader.getInstance().isAsyncEnabled()) {

				// It's not loaded yet; issue a request
				// and let the observer bring the bitmap back here.
				loadObserver = new LogoImageObserver(this);
				
				if (hasFallbackSize) {
					// If we have a fallback size, use loadScaled
					imageRequest = BitmapLoader.getInstance().loadScaled(imageUrl, fallbackWidth, fallbackHeight, loadObserver);
				} else {
					// If we don't have a fallback size, use loadWithObserver
					imageRequest = BitmapLoader.getInstance().loadWithObserver(imageUrl, loadObserver);
				}
				
				// Returns with the spinner still showing; the observer delivers the bitmap later.
				return;
			} else {
				// No asynchronous loading; show a placeholder
		
				if (hasFallbackSize) {
					btm = BitmapLoader.getInstance().createPlaceholder(fallbackWidth, fallbackHeight);
				} else {
					btm = BitmapLoader.getInstance().getPlaceholder();
				}
				
				
			}
		}
		
		// Cached, asset or placeholder bitmaps are shown at once, without the handler.
		showBitmap(btm, false);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler = getHandler();
	}
	
	/**
	 * Adds the spinner at index 0 and the image container after it at index 1, matching
	 * setDisplayedChild(0) in reset and setDisplayedChild(1) in showBitmap.
	 */
	private void init(final Context context, final Drawable drawable, final Handler handler) {
		this.handler = handler;
		imageUrl = null;
		this.context = context;
		logoView = new ImageView(context);
		logoView.setScaleType(scaleType);
		imageLayoutParams.gravity = Gravity.CENTER;
		
		// The badge image view is created with the application context.
		badgeView = new ImageView(OTVPApplication.getInstance().getApplicationContext());
		badgeView.setImageBitmap(BitmapLoader.getInstance().getUnlimitedIcon());
		badgeView.setScaleType(scaleType);
		
		container = new FrameLayout(context);
		container.setLayoutParams(imageLayoutParams);
		
		if(drawable!=null) {
			spinnerDrawable = drawable;
		} else {
			XmlResourceParser parser = null;
			try {
				// With no drawable passed in, the spinner comes from R.anim.spinner_animation;
				// parse errors are only printed when logging is enabled, and the parser is closed
				// in every case.
				parser = context.getResources().getAnimation(R.anim.spinner_animation);
				spinnerDrawable = Drawable.createFromXml(context.getResources(), parser);
			} catch (final Resources.NotFoundException e) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
			} catch (final XmlPullParserException e) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
			} catch (final IOException e) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
			} finally {
				if (parser != null) {
					parser.close();
				}
			}
		}
		
		
		spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		spinner.setIndeterminateDrawable(spinnerDrawable);
		if(spinnerDrawable instanceof AnimationDrawable) {
			((AnimationDrawable)spinnerDrawable).start();
		}
		// The spinner is sized to the drawable's intrinsic size and centered.
		final FrameLayout.LayoutParams spinnerlp = new FrameLayout.LayoutParams(spinnerDrawable.getIntrinsicWidth(), spinnerDrawable.getIntrinsicHeight());
		spinnerlp.gravity = Gravity.CENTER;
		addView(spinner, 0, spinnerlp);
		
		container.addView(logoView, imageLayoutParams);
		container.addView(badgeView, badgeLayoutParams);
		addView(container);
	}

	/**
	 * Sets the scale type for the image view.
	 */
	public final void setScaleType(final ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		if (logoView != null) {
			logoView.setScaleType(scaleType);
		}
	}
	
	@Override
	public void reset() {
		// Returns to the spinner, stops its animation and removes and clears any observer, so the
		// view is ready for a new loadImage.
		super.reset();
		setDisplayedChild(0);

		if(spinnerDrawable instanceof AnimationDrawable) {
			((AnimationDrawable)spinnerDrawable).stop();
		}
		
		// If an image request is already in progress, delete the observer from it.
		if (imageRequest != null && loadObserver != null) {
			imageRequest.deleteObserver(loadObserver);
		}
		
		// Detach the observer from this view.
		if (loadObserver != null) {
			loadObserver.clear();
		}
		
		// In any case, we no longer observe anything.
		loadObserver = null;
		imageRequest = null;
	}	
	
	final void showBitmap(final Bitmap btm, final boolean async) {
		// Async calls come from the load observer; the update is posted to the handler and lost if
		// there is none.
		if (async) {
			if(handler!=null) {
				final Runnable updateTask = new LogoImageUpdateTask(this, btm);
				handler.post(updateTask);
			}
		} else {
			logoView.setImageBitmap(btm);
			logoView.setBackgroundResource(R.drawable.otvp_icon_frames);
			if(showBadge) {
				badgeView.setVisibility(View.VISIBLE);
			} else {
				badgeView.setVisibility(View.GONE);
			}

			if(dimmed) {
				// setAlpha takes 0 to 255 here, so 50 draws the logo at about a fifth of full
				// opacity over the dim background color.
				logoView.setAlpha(50);
				logoView.setBackgroundColor(context.getResources().getColor(R.color.background_logo_imageview));
			} else {
				logoView.setAlpha(255);
			}
			// Switches from the spinner to the logo frame.
			setDisplayedChild(1);
		}
	}

	public final void setFixedSize() {
		// Takes effect on the next loadImage.
		fixedSize = true;
	}
	
}
