/*
 * A WebView for HTML ads with a transparent background. It swallows any Throwable from loadUrl,
 * stopLoading and destroy, and measures itself to an AdSize scaled by density when that size fits
 * the parent.
 */
package cn.evranex.adsdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public class AdWebView extends WebView
{
	private AdSize config;
	
	public AdWebView(Context context, AdSize config)
	{
		super(context);
		
		setBackgroundColor(0);
		this.config = config;
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}
	
	@Override
	public void loadUrl(String url)
	{
		try
		{
			super.loadUrl(url);
		}
		catch(Throwable t)
		{
		}
	}
	
	@Override
	public void stopLoading()
	{
		try
		{
			super.stopLoading();
		}
		catch(Throwable t)
		{
		}
	}
	
	@Override
	public void destroy()
	{
		try
		{
			super.destroy();
		}
		catch(Throwable t)
		{
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        
        float density = getContext().getResources().getDisplayMetrics().density;
        
        int width = (int)(config.getWidth() * density);
        int height = (int)(config.getHeight() * density);
        
        // UNSPECIFIED modes count as unlimited room.
        int targetWidth = (widthMode == View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.AT_MOST) ? widthSize : Integer.MAX_VALUE;
        int targetHeight = (heightMode == View.MeasureSpec.EXACTLY || heightMode == View.MeasureSpec.AT_MOST) ? heightSize : Integer.MAX_VALUE;
        
        // The width gets 6 dp of slack and the height gets none. Example: AdSize 480 by 72 at
        // density 1.5 is 720 by 108. With an exact width of 700, 720 − 9 = 711 exceeds it, so the
        // spec sizes are used as they come.
        if(width - 6 * density > targetWidth || height > targetHeight)
        {
        	setMeasuredDimension(widthSize, heightSize);
        }
        else
        {
        	setMeasuredDimension(width, height);
        }
    }
}
