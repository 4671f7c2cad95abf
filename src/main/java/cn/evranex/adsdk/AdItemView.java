package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evranex.adsdk.gifview.GifImageView;

/**
 * View displaying an ad.
 */
class AdItemView extends RelativeLayout {
	static final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	static final Typeface normalTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private float textSize = 13f;

	private ImageView iconView;
	private TextView titleView;
	private View logoView;
	private boolean isVertical = false;
	private AdData adData;
	private Context context;
	private TextView labelView;
	private BitmapDrawable background;

	private int bgColor;
	private int textColor = Color.WHITE;
	private boolean showText = true;
	private float density = getResources().getDisplayMetrics().density;
	private GifImageView gifView;
	private ScrollView scrollView;
	private AdPopupController clickListener;
	static boolean popupOpening = false;
	static boolean popupShown = false;
	private CaseeAdView adView;

	/**
	 * Colours, size and orientation are copied from adView once, here. Later changes to adView do
	 * not reach this view except through setTitleColor.
	 */
	public AdItemView(Context context, AdData ad, CaseeAdView adView) {
		super(context, null, 0);
		this.adData = ad;
		this.context = context;
		this.isVertical = adView.isVertical();
		this.showText = CaseeAdView.isTesting();

		textColor = adView.getTextColor();
		bgColor = adView.getAdBackgroundColor();
		textSize = adView.getTextSize();
		this.adView = adView;
		clickListener = new AdPopupController(context, adData, adView);

		setupView();
	}

	public void setTitleColor(int color) {
		this.textColor = color;
		if (titleView != null) {
			titleView.setTextColor(color);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (gifView != null) {
			gifView.stop();
		}
		handler.removeMessages(scrollMessage);
	}

	/**
	 * Type 0 is icon plus title. Other types fill the view with a GIF or a full-size image. A null
	 * ad leaves the view empty and unclickable.
	 */
	private void setupView() {
		if (adData == null) {
			return;
		}
		setClickable(true);
		setFocusable(true);
		setOnClickListener(clickListener);

		if (adData.getType() == 0) {
			addIconView(adData.getType(), adData.getIcon());
			addTitle();
		} else {
			if (adData.isGif()) {
				addGifView();
			} else {
				addIconView(adData.getType(), adData.getIcon());
			}
		}

		addLogo(adData.getType());
		addLabel();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int selfDefaultHeight = 72;
		if (density < 1) {
			selfDefaultHeight = 24;
		} else if (density == 1) {
			selfDefaultHeight = 48;
		} else {
			selfDefaultHeight = 72;
		}
		if (isVertical) {
			setMeasuredDimension(selfDefaultHeight, getMeasuredHeight());
		} else {
			setMeasuredDimension(getMeasuredWidth(), selfDefaultHeight);
		}
	}

	private void addIconView(int type, Drawable drawable) {
		iconView = new ImageView(context);
		iconView.setImageDrawable(drawable);
		LayoutParams iconParams = null;
		// Type 0 icons are 38 dp square, e.g. 57 px at density 1.5. Other types stretch to fill
		// the parent.
		if (type == 0) {
			iconParams = new LayoutParams((int) (38 * density), (int) (38 * density));
			if (isVertical) {
				iconParams.setMargins((int) (5 * density), 5, 0, (int) (5 * density));
				iconParams.addRule(CENTER_HORIZONTAL);
			} else {
				iconParams.setMargins(1, 1, 0, 1);
				iconParams.addRule(ALIGN_PARENT_LEFT);
				iconParams.addRule(CENTER_VERTICAL);
			}
		} else {
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}
		// Id 1 is the anchor that the title uses with RIGHT_OF and the scroll text uses with
		// BELOW.
		iconView.setId(1);
		iconView.setLayoutParams(iconParams);
		addView(iconView);
	}

	private void addLabel() {
		// The label is shown only in testing mode or for this one site id.
		if (showText || "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equals(CaseeAdView.getSiteId())) {
			labelView = new TextView(context);
			labelView.setGravity(Gravity.CENTER);
			labelView.setText(adData.labelTwo);
			labelView.setId(4);
			if (adData.getType() != 0) {
				labelView.setBackgroundColor(Color.argb(255, 0, 0, 0));
			}

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_HORIZONTAL);
			if (!isVertical) {
				params.addRule(ALIGN_PARENT_BOTTOM);
			} else {
				params.addRule(CENTER_VERTICAL);
			}
			labelView.setLayoutParams(params);
			labelView.setTextSize(10f);
			labelView.setTextColor(textColor);
			addView(labelView);
		}
	}

	private void addTitle() {
		// Vertical layouts show the text one character per line in a scroll view that scrolls on
		// its own. The trailing space leaves a gap after the last character.
		if (isVertical) {
			addScrollText(adData.getAdText() + " ");
			scrollView.setSmoothScrollingEnabled(true);
			scrollView.setClickable(true);
			scrollView.setFocusable(true);
			scrollView.setAddStatesFromChildren(true);
			scrollView.setOnClickListener(clickListener);
			addView(scrollView);
			startScroll();
		} else {
			titleView = new MarqueeTextView(context);
			titleView.setText(adData.getAdText());
			titleView.setId(2);
			titleView.setTextSize(textSize);
			titleView.setTextColor(textColor);
			titleView.setTypeface(AdItemView.boldTypeface);
			titleView.setSingleLine(true);
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Larger text gets a 4 px top margin.
			if (textSize < 16) {
				titleParams.setMargins(5, 0, 5, 5);
			} else {
				titleParams.setMargins(5, 4, 5, 5);
			}
			titleParams.addRule(RIGHT_OF, 1);

			titleView.setLayoutParams(titleParams);
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// A limit of -1 makes the marquee repeat forever.
			titleView.setMarqueeRepeatLimit(-1);
			titleView.setClickable(true);
			titleView.setFocusable(true);
			titleView.setOnClickListener(clickListener);
			addView(titleView);
		}
	}

	private void addScrollText(String text) {
		scrollView = new ScrollView(context);
		scrollView.setId(2);
		scrollView.setVerticalScrollBarEnabled(false);
		LayoutParams scrollLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		if (density < 1) {
			scrollLayoutParams.setMargins(2, 0, 5, 5);
		} else {
			// Centres the column under the 38-unit icon, e.g. textSize 13 gives (38-13)/2 = 12, so
			// the left margin is 17.
			int margin = (int) ((38 - textSize) / 2);
			scrollLayoutParams.setMargins(5 + margin, 0, 5, 5);
		}
		scrollLayoutParams.addRule(RelativeLayout.BELOW, 1);
		// Id 3 is never assigned in this class, so this rule has no sibling to anchor to here.
		scrollLayoutParams.addRule(ABOVE, 3);

		scrollView.setLayoutParams(scrollLayoutParams);

		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// one TextView per character so the text reads top to bottom
		for (int i = 0; i < text.length(); i++) {
			TextView tv = new TextView(context);
			tv.setTextSize(textSize);
			tv.setTextColor(textColor);
			String letter = String.valueOf(text.charAt(i));
			tv.setTypeface(AdItemView.boldTypeface);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			tv.setText(letter);
			tv.setClickable(true);
			tv.setFocusable(true);
			tv.setOnClickListener(clickListener);
			tv.setLayoutParams(layoutParams);
			linearLayout.addView(tv, i);
		}
		linearLayout.setClickable(true);
		linearLayout.setFocusable(true);
		linearLayout.setOnClickListener(clickListener);
		scrollView.addView(linearLayout);
	}

	private final int scrollMessage = 0;
	private final int stopMessage = 1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case scrollMessage:
				scrollStep();
				break;
			}
		}
	};
	private boolean isFirst = true;
	private int offsetY = 0;
	private int oneCircleNum = 0;

	/**
	 * Each pass scrolls 2 px every 100 ms. When the scroll position stops changing, it pauses 2 s
	 * and restarts from the top. After three passes, only the stop message is sent, and the
	 * handler ignores it, so scrolling ends.
	 */
	private void scrollStep() {
		if (scrollView != null) {
			if (oneCircleNum > 2) {
				handler.sendEmptyMessageDelayed(stopMessage, 2000);
				return;
			}
			if (isFirst) {
				handler.sendEmptyMessageDelayed(scrollMessage, 2000);
				scrollView.scrollTo(scrollView.getScrollX(), 0);
				isFirst = false;
				oneCircleNum++;
			} else {
				scrollView.smoothScrollBy(0, 2);
				// offsetY != 0 keeps the first step, before any movement, from being taken as the
				// end.
				if (offsetY == scrollView.getScrollY() && offsetY != 0) {
					isFirst = true;
					offsetY = scrollView.getScrollY();
					handler.sendEmptyMessageDelayed(scrollMessage, 2000);
					return;
				}
				offsetY = scrollView.getScrollY();
				handler.sendEmptyMessageDelayed(scrollMessage, 100);
			}
		}
	}

	private void startScroll() {
		handler.sendEmptyMessageDelayed(scrollMessage, 100);
	}

	@Override
	public void setBackgroundColor(int bgColor) {
		this.bgColor = bgColor;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero width or height would make Bitmap.createBitmap throw.
		if (w != 0 && h != 0) {
			int gradientBottomColor = bgColor;
			int gradientTopColor = Color.WHITE;
			Rect rect = new Rect(0, 0, w, h);
			background = createBackground(rect, gradientTopColor, gradientBottomColor);
			setBackgroundDrawable(background);
		}
	}

	private BitmapDrawable createBackground(Rect rect, int gradientTopColor, int gradientBottomColor) {
		return createBackgroundBitmap(rect, gradientTopColor, gradientBottomColor, false);
	}

	/**
	 * Any failure, including running out of memory, yields null, which clears the background.
	 */
	private BitmapDrawable createBackgroundBitmap(Rect rect, int gradientTopColor, int gradientBottomColor, boolean border) {
		try {

			Bitmap b = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);// create a new canvas with the bitmap

			drawGradientBackground(c, rect, gradientTopColor, gradientBottomColor);

			return new BitmapDrawable(b);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * White base. The top half runs from the colour at half alpha to the full colour, and the
	 * bottom half is solid colour. With height 72, the gradient covers 0–36.
	 */
	private static void drawGradientBackground(Canvas c, Rect rect, int gradientTopColor, int gradientBottomColor) {
		Paint rectPaint = new Paint();
		rectPaint.setColor(gradientTopColor);
		rectPaint.setAntiAlias(true);
		c.drawRect(rect, rectPaint);

		int bottom = (int) (rect.height() * 0.5) + rect.top;
		int startColor = Color.argb(0x7f, Color.red(gradientBottomColor), Color.green(gradientBottomColor), Color.blue(gradientBottomColor));
		int[] colors = { startColor, gradientBottomColor };
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradientDrawable.setBounds(rect.left, rect.top, rect.right, bottom);
		gradientDrawable.draw(c);

		Rect fillRect = new Rect(rect.left, bottom, rect.right, rect.bottom);
		Paint fillPaint = new Paint();
		fillPaint.setColor(gradientBottomColor);
		c.drawRect(fillRect, fillPaint);
	}

	protected View createLogoView(float density) {
		ImageView logoView = new ImageView(this.context);
		Bitmap recommendIcon = adData.loadDefaultBitmap(density);
		logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logoView.setImageBitmap(recommendIcon);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		logoView.setLayoutParams(params);

		return logoView;
	}

	private void addLogo(int adType) {
		logoView = createLogoView(density);

		this.addView(logoView);
		// Type 1 logos fade out over 7 s and stay hidden because of setFillAfter.
		if (adType == 1) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(7000);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setInterpolator(new AccelerateInterpolator());
			alphaAnimation.startNow();
			logoView.startAnimation(alphaAnimation);
		}

	}

	/**
	 * If no GIF can be made, it falls back to the type 0 layout with the default icon and title.
	 */
	private void addGifView() {
		gifView = adData.loadGifView(isVertical);
		if (gifView == null) {
			addIconView(0, adData.loadDefaultIcon());
			addTitle();
		} else {
			gifView.setId(1);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT);
			addView(gifView, params);
		}
	}

}
