/*
 * Finishes moving a unit from the selected cell (selX, selY) to the cursor cell in the shared
 * world. When animation is on, it steps pathIndex and pathStep through the path with repaints. It
 * then either chains the mover onto the unit of a type-2 or type-5 cell, or moves type, owner and
 * unit to the cursor cell. Finally it clears moving, path and selection and recomputes visibility.
 */
package unnamed;

import Calvetor.Main;

public class MoveExecutorThread implements Runnable
{
  private Main game;

  public MoveExecutorThread(Main game)
  {
    this.game = game;
  }

  public void run()
  {
    if (this.game.animationOn)
    {
      int len = this.game.world.path.length;
      // Each of the len-1 path segments is drawn in four sub-steps (pathStep 0, 4, 8, 12), 200 ms
      // apart, so a 5-cell path animates for 4*4*200 = 3200 ms.
      for (int i = 0; i < len - 1; i++)
      {
        this.game.world.pathIndex = (byte)i;
        for (int j = 0; j < 16; j += 4)
        {
          this.game.world.pathStep = (byte)j;
          this.game.canvas.repaint();
          try
          {
            Thread.sleep(200L);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }
    this.game.canvas.repaint();

    // A target cell of type 2 or 5 keeps its own unit. The moving unit leaves list 0, its source
    // cell is emptied, and the unit is linked to the target's unit through next.
    if (this.game.world.getType(this.game.world.cursorX, this.game.world.cursorY) == 2)
    {
      this.game.world.removeCellFromList(0, this.game.world.units[this.game.world.selX][this.game.world.selY].listIndex);
      this.game.world.setType(this.game.world.selX, this.game.world.selY, 0);
      this.game.world.setOwner(this.game.world.selX, this.game.world.selY, null);
      this.game.world.units[this.game.world.cursorX][this.game.world.cursorY].next = this.game.world.units[this.game.world.selX][this.game.world.selY];
      this.game.world.units[this.game.world.selX][this.game.world.selY] = null;
    }
    else if (this.game.world.getType(this.game.world.cursorX, this.game.world.cursorY) == 5)
    {
      this.game.world.removeCellFromList(0, this.game.world.units[this.game.world.selX][this.game.world.selY].listIndex);
      this.game.world.setType(this.game.world.selX, this.game.world.selY, 0);
      this.game.world.setOwner(this.game.world.selX, this.game.world.selY, null);
      this.game.world.units[this.game.world.cursorX][this.game.world.cursorY].next = this.game.world.units[this.game.world.selX][this.game.world.selY];
      this.game.world.units[this.game.world.selX][this.game.world.selY] = null;
    }
    else
    {
      // Plain move. The unit is copied to the cursor cell before the source is nulled, because
      // cellLists[0] is then updated through the cursor cell's unit, found by its listIndex.
      this.game.world.setType(this.game.world.cursorX, this.game.world.cursorY, this.game.world.getType(this.game.world.selX, this.game.world.selY));
      this.game.world.setOwner(this.game.world.cursorX, this.game.world.cursorY, this.game.playerName);
      this.game.world.units[this.game.world.cursorX][this.game.world.cursorY] = this.game.world.units[this.game.world.selX][this.game.world.selY];
      this.game.world.setType(this.game.world.selX, this.game.world.selY, 0);
      this.game.world.setOwner(this.game.world.selX, this.game.world.selY, "");
      this.game.world.units[this.game.world.selX][this.game.world.selY] = null;
      this.game.world.cellLists[0][this.game.world.units[this.game.world.cursorX][this.game.world.cursorY].listIndex][0] = this.game.world.cursorX;
      this.game.world.cellLists[0][this.game.world.units[this.game.world.cursorX][this.game.world.cursorY].listIndex][1] = this.game.world.cursorY;
    }
    // Clearing moving lets GameTickThread out of its busy wait.
    this.game.world.moving = false;
    this.game.world.path = null;
    this.game.world.selX = -1;
    this.game.world.updateVisibility();
    this.game.world.pathIndex = -1;
    this.game.canvas.repaint();
  }
}
