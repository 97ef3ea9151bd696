package com.peltaza.camera;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * The camera picture, 160 by 120. Frames replace it, and blobs are drawn on it.
 */
public class CameraImage {
  
  public static final int WIDTH = 160;
  public static final int HEIGHT = 120;
  
  private BufferedImage image;
  private Color blobColor;
  
  public CameraImage() {
    fullReset();
  }
  
  public static BufferedImage getColorImaged(Color color) {
    BufferedImage colored = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics g = colored.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, WIDTH, HEIGHT);
    g.dispose();
    return colored;
  }
  
  public BufferedImage getImage() {
    return image;
  }
  
  /**
   * A 1 starts the frame, each 2 starts the next column, the bytes after it are R,G,B triples for
   * rows 0, 1, 2 ... of that column, and a 3 ends it. Pixels past the edges are dropped.
   */
  public void setImage(ArrayList<Integer> frame) {
    BufferedImage drawn = getColorImaged(Color.BLACK);
    int column = -1;
    int row = 0;
    int rgb[] = new int[3];
    int channel = 0;
    for(int i = 0; i < frame.size(); i++) {
      int value = frame.get(i).intValue();
      if(value == 1) {
        column = -1;
      }
      else if(value == 2) {
        column++;
        row = 0;
        channel = 0;
      }
      else if(value == 3) {
        break;
      }
      else {
        rgb[channel++] = value;
        if(channel == 3) {
          if(column >= 0 && column < WIDTH && row < HEIGHT) {
            drawn.setRGB(column, row, new Color(rgb[0], rgb[1], rgb[2]).getRGB());
          }
          row++;
          channel = 0;
        }
      }
    }
    image = drawn;
  }
  
  public void setColor(int r, int g, int b) {
    blobColor = new Color(r, g, b);
  }
  
  /**
   * x1, y1, x2, y2: the outline of that rectangle in the blob colour.
   */
  public void addBlob(ArrayList<Integer> corners) {
    int x1 = corners.get(0).intValue();
    int y1 = corners.get(1).intValue();
    int x2 = corners.get(2).intValue();
    int y2 = corners.get(3).intValue();
    Graphics g = image.getGraphics();
    g.setColor(blobColor);
    g.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    g.dispose();
  }
  
  public void fullReset() {
    image = getColorImaged(Color.BLACK);
    blobColor = Color.WHITE;
  }
}
