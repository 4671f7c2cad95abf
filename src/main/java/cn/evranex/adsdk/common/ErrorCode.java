/*
 * Holds a message string that toString returns unchanged.
 */
package cn.evranex.adsdk.common;

public class ErrorCode {
  private String message;
  
  public ErrorCode(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return this.message;
  }
}
