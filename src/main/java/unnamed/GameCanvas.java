/*
 * Standard-canvas version of the full-screen canvas: it gives its size to the shared Main when
 * constructed and hands painting and key presses and releases to it.
 */
package unnamed;

import Calvetor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
  private Main game = Main.instance;

  public GameCanvas()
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
