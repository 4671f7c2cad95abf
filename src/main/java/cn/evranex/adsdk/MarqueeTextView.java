package cn.evranex.adsdk;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused.
 * 
 */
public class MarqueeTextView extends TextView {

  public MarqueeTextView(Context context) {
    super(context);
  }

  /**
   * Marquee text only scrolls while focused, so always claim focus.
   */
  @Override
  public boolean isFocused() {
    return true;
  }
}
