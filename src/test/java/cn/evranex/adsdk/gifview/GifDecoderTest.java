package cn.evranex.adsdk.gifview;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both decoders end every stream with one last report: success only for a whole GIF. */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
  private String last;

  private final GifAction action = new GifAction() {
    public void onParseComplete(boolean result, int frameIndex) {
      last = result + " " + frameIndex;
    }
  };

  /**
   * Reset before each run, so a decoder that never calls onParseComplete shows "no report" rather
   * than the previous run's result.
   */
  private String decode(InputStream in, boolean second) {
    last = "no report";
    if (second) {
      new GifDecoder2(in, action).run();
    } else {
      new GifDecoder(in, action).run();
    }
    return last;
  }

  private void checkDecoder(boolean second) throws Exception {
    byte[] gif = Files.readAllBytes(Paths.get("stubs/data/files/banner.gif"));
    // Reads return at most one byte, so a decoder that expects one read to fill its buffer fails
    // here. A whole GIF must still end with "true -1".
    assertEquals("true -1", decode(new OneByteAtATime(new ByteArrayInputStream(gif)), second));
    assertEquals("false -1", decode(new ByteArrayInputStream("not a gif".getBytes()), second));
    // Cutting the file at 800 bytes ends the stream mid-GIF, and that must report false.
    assertEquals("false -1", decode(new ByteArrayInputStream(Arrays.copyOf(gif, 800)), second));
  }

  @Test
  public void bannerDecoderReportsWholeBadAndCutStreams() throws Exception {
    checkDecoder(false);
  }

  @Test
  public void secondDecoderReportsWholeBadAndCutStreams() throws Exception {
    checkDecoder(true);
  }

  // a network stream that hands over one byte a read
  private static final class OneByteAtATime extends FilterInputStream {
    OneByteAtATime(InputStream in) {
      super(in);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return super.read(b, off, Math.min(len, 1));
    }
  }
}
