// Stand-in for the Nokia UI API's FullCanvas (no registry serves com.nokia.mid.ui): a Canvas that
// takes the whole screen, through MIDP 2.0's full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
