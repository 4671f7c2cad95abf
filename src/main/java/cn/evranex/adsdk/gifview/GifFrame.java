/*
 * Linked-list node holding one composed frame bitmap and its delay in milliseconds.
 */
package cn.evranex.adsdk.gifview;

import android.graphics.Bitmap;

public class GifFrame{
	public GifFrame nextFrame;
	public Bitmap image;
	public int delay;
	
	public GifFrame(Bitmap im, int del) {
	    image = im;
	    delay = del;
	    nextFrame = null;
	}

}
