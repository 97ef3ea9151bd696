/*
 * Drives the running app's Camera menu to save and reset the picture, and checks
 * CameraImage.setImage directly against a frame built to cross every edge.
 */
package com.peltaza;

import static org.junit.Assert.assertEquals;

import com.peltaza.camera.CameraImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The Camera menu, and the frame format.
 */
public class CameraTest extends TestSupport {

  private static void save(String name) throws Exception {
    click("Save Current Camera Image");
    choose(new File(name));
  }

  @Test
  public void cameraImageIsSavedAndReset() throws Exception {
    start(localSettings(), true);
    // Frame 1, 2, 200, 16, 16, 3 opens column 0 and sets pixel (0, 0) to 200, 16, 16, which is
    // 0xC81010 with full alpha.
    app.outputImage(new ArrayList<>(List.of(1, 2, 200, 16, 16, 3)));
    // Deleted first so that the read below can only see a file this save wrote.
    new File("camera.png").delete();
    save("camera.png");
    assertEquals(0xFFC81010, ImageIO.read(new File("camera.png")).getRGB(0, 0));
    // The same save with a name that has no extension must end in the error dialog.
    save("camera");
    click(dialog("Error Saving Camera Image"), "OK");
    click("Reset Camera Image");
    assertEquals(0xFF000000, cameraImage().getRGB(0, 0));
  }

  /** Bytes before the first 2 and pixels past the 160 by 120 edges are dropped. */
  @Test
  public void frameFormatRules() {
    ArrayList<Integer> frame = new ArrayList<>(List.of(1, 50, 50, 50));
    // This builds 161 columns of 121 rows, so column 160 and row 120 fall outside the picture. The
    // colour bytes start at 16, so none reads as a marker 1, 2 or 3. The three leading 50s land on
    // column -1 and are dropped.
    for(int column = 0; column <= 160; column++) {
      frame.add(2);
      for(int row = 0; row <= 120; row++) {
        frame.addAll(List.of(16 + column, 16 + row, 100));
      }
    }
    frame.add(3);
    CameraImage image = new CameraImage();
    image.setImage(frame);
    BufferedImage result = image.getImage();
    assertEquals(new Color(16, 16, 100).getRGB(), result.getRGB(0, 0));
    // Last kept pixel: 16 + 159 = 175 and 16 + 119 = 135.
    assertEquals(new Color(175, 135, 100).getRGB(), result.getRGB(159, 119));
    assertEquals(new Color(16 + 7, 16 + 5, 100).getRGB(), result.getRGB(7, 5));
  }
}
