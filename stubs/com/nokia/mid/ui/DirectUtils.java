// Stand-in for the Nokia UI API's DirectUtils (no registry serves com.nokia.mid.ui): hands out a
// DirectGraphics that fills polygons with alpha by drawing an ARGB image over what is drawn.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new AlphaGraphics(g);
  }

  private static class AlphaGraphics implements DirectGraphics
  {
    private Graphics g;

    AlphaGraphics(Graphics g)
    {
      this.g = g;
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
      if (nPoints < 3)
        return;
      int minX = xPoints[xOffset], maxX = minX, minY = yPoints[yOffset], maxY = minY;
      for (int i = 1; i < nPoints; i++)
      {
        minX = Math.min(minX, xPoints[xOffset + i]);
        maxX = Math.max(maxX, xPoints[xOffset + i]);
        minY = Math.min(minY, yPoints[yOffset + i]);
        maxY = Math.max(maxY, yPoints[yOffset + i]);
      }
      // only what lies inside the clip is drawn: the block must stay on the screen
      minX = Math.max(minX, g.getClipX());
      minY = Math.max(minY, g.getClipY());
      maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
      maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
      int w = maxX - minX, h = maxY - minY;
      if (w <= 0 || h <= 0)
        return;
      int[] rgb = new int[w * h];
      // even-odd rule, sampled at the pixel centres
      for (int row = 0; row < h; row++)
      {
        double y = minY + row + 0.5;
        for (int col = 0; col < w; col++)
        {
          double x = minX + col + 0.5;
          boolean inside = false;
          for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
          {
            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
            if ((yi > y) != (yj > y) && x < (double) (xj - xi) * (y - yi) / (yj - yi) + xi)
              inside = !inside;
          }
          if (inside)
            rgb[row * w + col] = argbColor;
        }
      }
      g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }
  }
}
