/*
 * Wraps a byte array and hands it back raw, decoded as text (UTF-8 unless another charset name is
 * given) or decoded as a Processing image. The text and image forms print the problem and return
 * null when decoding fails.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import processing.core.PImage;

public class DataBuffer {

  private byte[] bytes;
  
  public DataBuffer(byte[] b) {
    bytes = b;
  }
 
  public byte[] getRaw() {
    return bytes;
  }
  
  public String getAsText() {
    return getAsText("UTF-8");
  }
  
  public String getAsText(String encoding) {
    try {
      // An unknown charset name throws here, which the catch turns into a null result.
      return new String(bytes, encoding);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public PImage getAsImage() {
    try {
      // ImageIO.read returns null for bytes no installed reader understands, so img.getWidth()
      // then throws and the catch returns null.
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
      // PImage reads the pixels of int-based images only, so the decoded image is redrawn as ARGB.
      BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
      argb.getGraphics().drawImage(img, 0, 0, null);
      return new PImage(argb);
    } catch (Exception e) {
      System.err.println("Can't create image from buffer");
      return null;
    }
  }  
}
