/*
 * Builds an ad banner from an AdData and the settings of a CaseeAdView. It shows one of four
 * things: a web page for type 10, an icon with a marquee or vertically scrolling title for type 0,
 * an animated gif, or a full-size icon. The constructor copies colors, text size and orientation
 * and creates one AdPopupController, which is the click listener of the banner and its title, web
 * and scroll views. initLayout then adds the content, an overlay logo, an optional label and
 * hidden download-button layers. onMeasure fixes one side from screen density, onSizeChanged
 * paints the background bitmap, and a Handler drives the vertical text scroll until the view is
 * detached.
 */
package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evranex.adsdk.gifview.GifImageView;

class AdBannerLayout extends RelativeLayout {
	static boolean popupShown = false;
	static boolean popupOpening = false;
	/**
	 * Shared by all instances, so each banner reuses the same two sans-serif typefaces.
	 */
	final static Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF,
			Typeface.BOLD);
	final static Typeface regularTypeface = Typeface.create(
			Typeface.SANS_SERIF, Typeface.NORMAL);
	private Context context;
	private AdData adData;

	private int textColor = -1;
	private int backgroundColor;
	private BitmapDrawable background;
	private float textSize = 13.0F;
	private boolean isVertical = false;
	private boolean showLabel = true;
	/**
	 * Read during field initialization, before the constructor body runs. All dp-to-pixel sizes
	 * below multiply by it.
	 */
	private float density = getResources().getDisplayMetrics().density;
	private ImageView iconView;
	private AdPopupController clickHandler;
	private View overlayView;
	private TextView titleView;
	private TextView labelView;
	private RelativeLayout downloadButton;
	private RelativeLayout downloadBackground;
    private GifImageView gifView;
	
	public AdBannerLayout(Context context, AdData adData,CaseeAdView caseeAdView) {
		super(context, null, 0);

		this.adData = adData;
		this.context = context;
		this.isVertical = caseeAdView.isVertical();
		// The label is shown when the CaseeAdView testing flag is set (see addLabel for the other
		// case).
		this.showLabel = CaseeAdView.isTesting();
		this.textColor = caseeAdView.getTextColor();
		this.backgroundColor = caseeAdView.getAdBackgroundColor();
		this.textSize = caseeAdView.getTextSize();
		
		// Must exist before initLayout, because every add step attaches this controller as a click
		// listener or hands it layouts.
		this.clickHandler = new AdPopupController(context, adData,caseeAdView);
		initLayout();
	}

	/**
	 * Only the horizontal title view is recolored. Letters in the vertical scroller and the label
	 * keep the color they were built with.
	 */
	public void setTitleColor(int textColor) {
		this.textColor = textColor;
		if (titleView != null)
			titleView.setTextColor(textColor);
	}
	
	@Override
    protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops gif playback and drops pending scroll messages, so scrollStep is no longer called
		// once the view leaves the window.
		if(gifView != null)
			gifView.stop();
		scrollHandler.removeMessages(MSG_SCROLL);
	}

	/**
	 * With null adData the banner stays empty and is not clickable. Order matters here. The
	 * content view takes id 1, which the title (RIGHT_OF 1) and scroller (BELOW 1) refer to. The
	 * download layers are added last so they draw above everything else.
	 */
	private void initLayout() {
		if (adData == null)
			return;

		setClickable(true);
		setFocusable(true);

		setOnClickListener(this.clickHandler);

		if (adData.getType() == 10) {
			addContent(adData.getType(), adData.getIcon());
		} else if (adData.getType() == 0) {
			addContent(adData.getType(), adData.getIcon());
			addTitle();
		} else if (adData.isGif()) {
			addCustomView();
		} else {
			addContent(adData.getType(), adData.getIcon());
		}
		addOverlay(adData.getType());
		addLabel();
		initDownloadButton();
	}
	
	/**
	 * initLayout runs from the constructor, before any measure pass. The web content therefore
	 * always gets AdSize(480, 72). The horizontal branch of onMeasure overwrites these values only
	 * afterwards.
	 */
	int width = 480, height = 72;
	

	@Override
	public void onMeasure(int w, int h) {
		// Children are measured against the parent's spec first, and only this view's own measured
		// size is then overridden. Example: at density 2.0 in horizontal mode with a 720 px wide
		// spec, the result is 720 by 72.
		super.onMeasure(w, h);
		// The banner size in pixels follows the screen density: below 1.0 it is 24, exactly 1.0
		// gives 48, and above 1.0 gives 72. In vertical mode this value fixes the width; otherwise
		// it fixes the height.
		int d = 48;
		if (density < 1.0f)
			d = 24;
		else if (density == 1.0f)
			d = 48;
		else
			d = 72;
		if (isVertical) {
			this.setMeasuredDimension(d, this.getMeasuredHeight());
		}
		else {
			this.width =this.getMeasuredWidth();
			this.height = d;
			this.setMeasuredDimension(this.getMeasuredWidth(), d);
		}
	}
	/**
	 * Builds two stacked layers from PNG resources loaded next to this class. The first is a
	 * full-size background with id 5, and the second is a button with id 6. Both start INVISIBLE
	 * and are given to the click handler as its action and dismiss layouts.
	 */
	private void initDownloadButton() {
		
		downloadBackground = new RelativeLayout(context);
		
		Bitmap bgBitmap = BitmapFactory.decodeStream(AdBannerLayout.class.getResourceAsStream("download_button_bg_90.png"));
		
		BitmapDrawable bg = new BitmapDrawable(bgBitmap);

        downloadBackground.setBackgroundDrawable(bg);
        
        LayoutParams backgroundLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);		
        
        downloadBackground.setId(5);
        downloadBackground.setLayoutParams(backgroundLayout);
		
		// normal download button
		downloadButton = new RelativeLayout(context);
		Bitmap bitmap = BitmapFactory.decodeStream(AdBannerLayout.class.getResourceAsStream("download_button_white.png"));

		
		LayoutParams layout = null;
		if (!isVertical) {
			// Horizontal button is 120 by 36 dp. At density 1.5 that is 180 by 54 px.
			layout = new LayoutParams((int) (120 * density),(int) (36 * density));
			downloadButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} else {
			// In vertical mode the button is 36 by 120 dp, so it uses the rotated bitmap. That
			// bitmap's width and height come out swapped, matching these bounds.
			layout = new LayoutParams((int) (36 * density),(int) (120 * density));
			
			downloadButton.setBackgroundDrawable(rotateBitmap(bitmap));
		}
		// button position picked at random from the current time
		switch((int)(System.currentTimeMillis()%3)){
			case 0:
				if (isVertical) {
						layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
						layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layout.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				break;
			case 1:
				if (isVertical) {
						layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
						layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layout.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				break;
			case 2:
					layout.addRule(CENTER_IN_PARENT);
			
				break;
			default:
				layout.addRule(CENTER_IN_PARENT);
				break;
		}
		downloadButton.setId(6);
		downloadButton.setLayoutParams(layout);
		downloadButton.setVisibility(View.INVISIBLE);

		downloadBackground.setVisibility(View.INVISIBLE);
		
		// The background is added before the button, so the button draws on top of it.
		this.addView(downloadBackground);
		this.addView(downloadButton);

		clickHandler.setActionLayout(downloadButton);
		clickHandler.setDismissLayout(downloadBackground);
		
		return;
	}
	/**
	 * The 270 degree rotation spans the whole source, so the result has width and height swapped.
	 * A 240 by 72 bitmap becomes 72 by 240. Passing true filters the pixels while rotating.
	 */
	public Drawable rotateBitmap(Bitmap bitmap){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        
        Matrix mtx = new Matrix();
       
        mtx.postRotate(270);
        
        Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx ,true);

        return new BitmapDrawable(rotatedBMP);
       

     }
	@SuppressWarnings("deprecation")
	private void addContent(int type, Drawable icon) {
		LayoutParams layout;
		if (type == 10) {
            webView = new AdWebView(context, new AdSize(width, height));
            WebView.enablePlatformNotifications();
            WebSettings webSettings = webView.getSettings();
        	webSettings.setSupportMultipleWindows(false);  
            webSettings.setJavaScriptEnabled(true);
            layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);		
        	webView.setId(1);
        	webView.setLayoutParams(layout);
        	webView.setOnClickListener(clickHandler);
        	try{
        		webView.loadUrl(adData.getH5Url());
        	}catch(Throwable t){
        		
        	}
        	// Navigations that the loaded page triggers go to clickHandler.openAdUrl. Returning
        	// true stops the web view from loading them itself.
        	webView.setWebViewClient(new WebViewClient()  
            {  
                  
                  @Override  
                  public boolean shouldOverrideUrlLoading(WebView view, String url)  
                  {  
                	  clickHandler.openAdUrl(url);	
                	  return true;
                  }  
            });  
        	this.addView(webView);
		} else {
			iconView = new ImageView(context);
			iconView.setImageDrawable(icon);
			
			// Type 0 uses a 38 dp square icon. Horizontal mode pins it left and vertically
			// centered with 1 px margins. Vertical mode centers it horizontally, with a top margin
			// of 5 raw pixels and left and bottom margins scaled by density.
			if (type == 0) {
				layout = new LayoutParams((int) (38 * density),
						(int) (38 * density));

				if (!isVertical) {
					layout.setMargins(1, 1, 0, 1);
					layout.addRule(ALIGN_PARENT_LEFT);
                    layout.addRule(CENTER_VERTICAL);
				} else {
					layout.setMargins((int) (5 * density), 5, 0, (int) (5 * density));
					layout.addRule(CENTER_HORIZONTAL);
				}
			} else {
				// Other types stretch the icon over the whole banner. FIT_CENTER keeps its aspect
				// ratio inside those bounds.
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				layout = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
			}

			iconView.setId(1);
			iconView.setLayoutParams(layout);
			this.addView(iconView);
		}

	}
	
	private void addLabel() {
		// Also shown when the site id equals this fixed constant, even outside testing. Types
		// other than 0 get an opaque black label background. The label sits at the bottom center
		// in horizontal mode and at the center in vertical mode.
		if (showLabel || "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equals(CaseeAdView.getSiteId())) {
			labelView = new TextView(context);
			labelView.setGravity(Gravity.CENTER);
			labelView.setText(adData.labelTwo);
			labelView.setId(4); 
			if(adData.getType() != 0)
				labelView.setBackgroundColor(Color.argb(255,0,0,0));
			LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layout.addRule(CENTER_HORIZONTAL);
			if (!isVertical)
			    layout.addRule(ALIGN_PARENT_BOTTOM);
			else
				layout.addRule(CENTER_VERTICAL);
			labelView.setLayoutParams(layout);
			labelView.setTextSize(10);
			labelView.setTextColor(textColor);
			this.addView(labelView);
		}
	}

	/**
	 * Counts jumps back to the top of the vertical scroller. scrollStep stops rescheduling once it
	 * passes 2.
	 */
	private int scrollCount = 0;
	private void addTitle() {
		if (isVertical) {
			// Vertical mode shows the text one character per line, inside a scroller.
			// The trailing space adds a blank line at the end.
			addScrollText(adData.getAdText() + " ");
			scrollView.setSmoothScrollingEnabled(true);
			scrollView.setClickable(true);
			scrollView.setFocusable(true);
			scrollView.setAddStatesFromChildren(true);
			scrollView.setOnClickListener(clickHandler);
			this.addView(scrollView);
			scheduleScroll();

		} else {
			// The marquee never stops because the repeat limit is -1. RIGHT_OF 1 places the text
			// after the icon.
			titleView = new MarqueeTextView(context);
			titleView.setText(adData.getAdText());
			titleView.setId(2);
			titleView.setTextSize(textSize);
			titleView.setTextColor(textColor);
			titleView.setTypeface(boldTypeface);
			titleView.setSingleLine(true);
			LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

			// Example: the default size 13 gives margins 5, 0, 5, 5. A size of 16 or more adds a 4
			// px top margin.
			if (textSize < 16)
				layout.setMargins(5, 0, 5, 5); // left, top, right, bottom
			else
				layout.setMargins(5, 4, 5, 5);

            layout.addRule(RIGHT_OF, 1);

			titleView.setLayoutParams(layout);
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titleView.setMarqueeRepeatLimit(-1);
			titleView.setClickable(true);
			titleView.setFocusable(true);
			titleView.setOnClickListener(clickHandler);
			this.addView(titleView);
		}
	}

	private void addOverlay(int type) {
		overlayView = createLogo(density);
		AlphaAnimation anim;
		
		// Added after the content so the logo draws above it. For type 1 it fades from opaque to
		// transparent over 7 seconds, speeding up as it goes, and fillAfter keeps it hidden
		// afterwards.
		this.addView(overlayView);
		if (type == 1) {
			anim = new AlphaAnimation(1, 0);
			anim.setDuration(7000);
			anim.setFillAfter(true);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.startNow();
			overlayView.startAnimation(anim);
		}
	}

	private void addCustomView() {
		gifView = adData.loadGifView(isVertical);
		// Reached only for non-gif-capable cases, where loadGifView gives back null.
		if(gifView==null){
			// If no gif view can be made, the banner falls back to the icon-and-title layout
			// of type 0, using the default icon.
			addContent(0, adData.loadDefaultIcon());
			addTitle();
		}else{
			gifView.setId(1);
			LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layout.addRule(CENTER_IN_PARENT);	
			this.addView(gifView, layout);
		}
	}
	
	/**
	 * Only MSG_SCROLL is acted on by the handler. Posting MSG_STOP instead of MSG_SCROLL ends the
	 * loop because nothing reschedules.
	 */
	private final int MSG_SCROLL = 0;
	private final int MSG_STOP = 1;
	private ScrollView scrollView;
	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs this
	 * view.
	 */
	private Handler scrollHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCROLL: {
				scrollStep();
			}
			}
		}
	};
	/**
	 * When true, the next step jumps to the top and pauses instead of moving down.
	 */
	private boolean scrollForward = true;

	private void scheduleScroll() {
		// The first scroll step runs 100 ms after the title is added.
		scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, 100);
	}

	private int lastScrollY = 0; // 滚屏后的y位置

	/**
	 * Trace: the first step jumps to the top (count 1) and waits 2 s. Then it moves down 2 px
	 * every 100 ms until scrollY stops changing at a nonzero value, which marks the bottom, and
	 * waits 2 s. It jumps to the top again (count 2) and runs a second pass down. At the third
	 * jump the count becomes 3, and the next step posts MSG_STOP. The text therefore scrolls
	 * through twice and comes to rest at the top.
	 */
	private void scrollStep() {
//0.1秒 向下滚动2个像素 -->到文字底部时停2秒 -->回到顶部停2秒     
 		if (scrollView != null) {
 			if(scrollCount>2){
 	            scrollHandler.sendEmptyMessageDelayed(MSG_STOP, 2000);
 			}else if (scrollForward) {
				scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, 2000);
 				scrollView.scrollTo(scrollView.getScrollX(), 0);
				scrollForward = false;
				scrollCount++;
			} else {
				//Y轴向下滚动个像素
				scrollView.smoothScrollBy(0, 2);
 				if (lastScrollY == scrollView.getScrollY() && lastScrollY != 0) {//到文字底部时
					scrollForward = true;
					lastScrollY = scrollView.getScrollY();
					scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, 2000);
					return;
				}
				lastScrollY = scrollView.getScrollY();
				scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, 100);
			}
		}

	}

	/**
	 * Lays out the text one character per TextView, in a vertical LinearLayout inside a
	 * scrollbar-less ScrollView below the icon. Every letter, the column and the scroller carry
	 * the click handler, so a tap anywhere opens the ad.
	 */
	private void addScrollText(String text) {
		scrollView = new ScrollView(context);
		scrollView.setId(2);
		scrollView.setVerticalScrollBarEnabled(false);
		LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		if (density < 1.0f)
			layout.setMargins(2, 0, 5, 5); // 左边2上边0右边5低边5
		else
			layout.setMargins((int) ((38 - textSize) / 2) + 5, 0, 5, 5);

		layout.addRule(BELOW, 1);
		// No child of this layout has id 3.
		layout.addRule(ABOVE, 3);

		scrollView.setLayoutParams(layout);

		LinearLayout linear = new LinearLayout(context);
		linear.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linear.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < text.length(); i++) {
			TextView child = new TextView(context);
			child.setTextSize(textSize);
			child.setTextColor(textColor);
			String letter = String.valueOf(text.charAt(i));
			child.setTypeface(boldTypeface);

			LayoutParams letterLayout = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			letterLayout.addRule(CENTER_IN_PARENT);
			letterLayout.setMargins(0, 0, 0, 0);
			child.setText(letter);

			child.setClickable(true);
			child.setFocusable(true);
			child.setOnClickListener(clickHandler);
			child.setLayoutParams(letterLayout);

			linear.addView(child, i);
		}

		linear.setClickable(true);
		linear.setFocusable(true);
		linear.setOnClickListener(clickHandler);

		scrollView.addView(linear);
	}
	
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// Bitmap.createBitmap rejects zero dimensions, so there is nothing to paint yet. Every
		// nonzero resize rebuilds the bitmap with a white base.
		if (w == 0 || h == 0)
			return;
		Rect r = new Rect(0, 0, w, h);

		background = createBackground(r, Color.WHITE, this.backgroundColor);

		setBackgroundDrawable(background);
	}

	private BitmapDrawable createBackground(Rect r, int contentGradient,
			int backgroundGradient) {
		return createBackground(r, contentGradient, backgroundGradient, false);
	}

	private BitmapDrawable createBackground(Rect r, int gradientColor,
			int backgroundColor, boolean isReverse) {
		// Any failure, such as running out of memory for the bitmap, returns null.
		// setBackgroundDrawable(null) then leaves the banner without a background.
		try {
			Bitmap backgroundImage = Bitmap.createBitmap(r.width(), r.height(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(backgroundImage);
			drawBackground(c, r, gradientColor, backgroundColor);
			return new BitmapDrawable(backgroundImage);
		} catch (Throwable burr) {
			return null;
		}
	}

	// fill with gradientColor, then draw a half-transparent gradient over the top half
	private static void drawBackground(Canvas c, Rect r, int gradientColor,
			int backgroundColor) {
		// The white base fill lets the half-transparent start color blend with white. Example: a
		// 72 px tall banner gets the gradient on rows 0 to 36 and solid fill from 36 down.
		Paint p = new Paint();
		p.setColor(gradientColor);
		p.setAntiAlias(true);
		c.drawRect(r, p);

		int startColor = Color.argb(127, Color.red(backgroundColor),
				Color.green(backgroundColor), Color.blue(backgroundColor));
		int endColor = backgroundColor;
		int colors[] = { startColor, endColor };
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				colors);

		int startY = (int) (r.height() * 0.5) + r.top;
		gradient.setBounds(r.left, r.top, r.right, startY);
		gradient.draw(c);

		// fill the bottom half
		Rect fillRect = new Rect(r.left, startY, r.right, r.bottom);
		Paint fillPaint = new Paint();
		fillPaint.setColor(backgroundColor);
		c.drawRect(fillRect, fillPaint);
	}

	// create an ad logo to be placed at bottom-right
	@SuppressWarnings("deprecation")
	protected View createLogo(float density) {
        ImageView logoImg = new ImageView(context);
        Bitmap logoBitmap = adData.loadDefaultBitmap(density);
        logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoImg.setImageBitmap(logoBitmap);
        
        LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        logoImg.setLayoutParams(layout);
        return logoImg;
    }
	 /**
	  * Set only for type 10 content and null for every other type.
	  */
	 AdWebView webView; 
	
	
}
