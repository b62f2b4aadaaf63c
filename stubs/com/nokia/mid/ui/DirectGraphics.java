// Stand-in for the Nokia UI API's DirectGraphics (no registry serves com.nokia.mid.ui): only the
// member the client calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
  /** Fills the polygon with an ARGB colour, its alpha blended over what is drawn already. */
  void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
