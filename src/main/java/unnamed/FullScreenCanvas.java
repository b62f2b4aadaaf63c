/*
 * Full-screen canvas that reports its size to the shared Main instance when constructed, then
 * forwards each paint, key press and key release to it.
 */
package unnamed;

import Calvetor.Main;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends FullCanvas
{
  private Main game = Main.instance;

  public FullScreenCanvas()
  {
    this.game.setScreenSize(getWidth(), getHeight());
  }

  public void paint(Graphics g)
  {
    this.game.drawScreen(g);
  }

  public void keyPressed(int key)
  {
    this.game.handleKey(key);
  }

  public void keyReleased(int key)
  {
    this.game.handleKeyReleased(key);
  }
}
