package cn.evranex.adsdk.gifview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows an animated GIF: a GifDecoder reads the stream in the background and the decoded frames
 * are shown in turn, each for its own delay.
 */
public class GifImageView extends ImageView implements GifAction {
	/**
	 * Set in setGifStream; the frame loop reads it only after the first frame has been decoded.
	 */
	private GifDecoder decoder;
	private boolean running;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable showNextFrame = new Runnable() {
		public void run() {
			// stop clears this flag, so a frame callback that is already queued does nothing after
			// stop.
			if (!running) {
				return;
			}
			GifFrame frame = decoder.nextFrame();
			// A null frame ends the loop, and nothing schedules it again.
			if (frame == null) {
				return;
			}
			setImageBitmap(frame.image);
			// A delay of zero or less is shown for 100 ms.
			handler.postDelayed(this, frame.delay > 0 ? frame.delay : 100);
		}
	};

	public GifImageView(Context context) {
		super(context);
	}

	public void setGifStream(InputStream is) {
		// Pending frames from the previous decoder are cleared before the new one starts.
		stop();
		decoder = new GifDecoder(is, this);
		decoder.start();
	}

	// The animation starts as soon as the first frame is decoded.
	public void onParseComplete(boolean result, int frameIndex) {
		if (result && frameIndex == 1) {
			// Posting moves the start onto the main looper, where the bitmap is set.
			handler.post(new Runnable() {
				public void run() {
					running = true;
					showNextFrame.run();
				}
			});
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacksAndMessages(null);
	}
}
