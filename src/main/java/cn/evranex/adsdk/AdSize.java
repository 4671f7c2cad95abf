/*
 * Holds an ad's width and height, whose getters reject negative values, and renders them as text
 * such as "320x50".
 */
package cn.evranex.adsdk;

/**
 * Represents the ad size.
 */
public class AdSize {

  /**
   * Creates an ad size instance from the supplied width and height.
   */
  public AdSize(int width, int height) {
    this(width, height, null);
  }
  
  private AdSize(int width, int height, String name) {
	this.width = width;
	this.height = height;
  }

  public int getWidth() {
    // A negative width is treated as unset and makes the getter throw; zero is allowed.
    if (width < 0) {
      throw new UnsupportedOperationException(
          "Ad size was not set before getWidth() was called.");
    }

    return width;
  }

  public int getHeight() {
    if (height < 0) {
      throw new UnsupportedOperationException("Ad size was not set before getHeight() was called.");
    }

    return height;
  }
  
  @Override
  public String toString() {
	// Goes through the getters, so a negative dimension makes toString throw as well.
	return getWidth() + "x" + getHeight() + (tag == null ? "" : "_" + tag);
  }
  
  private int width;
  private int height;
  private String tag;
  
}
