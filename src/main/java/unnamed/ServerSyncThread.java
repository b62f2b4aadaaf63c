/*
 * Runs one battle exchange with the server. First battleMeter grows while fireHeld is true. Then
 * the chosen slot, the target and the meter are submitted, the server is polled for the opponent's
 * data, and the outcome is requested. The results go into game.world and the screen switches to 4.
 * A submit reply other than "ok", or an "error" poll reply, shows a message instead.
 */
package unnamed;

import Calvetor.Main;

public class ServerSyncThread implements Runnable
{
  private Main game;

  public ServerSyncThread(Main game)
  {
    this.game = game;
  }

  public void run()
  {
    String result = null;
    // Grow the meter while FIRE is held, capped at 101
    while (this.game.fireHeld)
    {
      // Each 100 ms tick adds 10 + randomInt()%5 - 2, which is 8 to 12 for a non-negative
      // randomInt().
      this.game.battleMeter = this.game.battleMeter + (10 + Main.randomInt() % 5 - 2);
      if (this.game.battleMeter > 101)
        this.game.battleMeter = 101;
      this.game.canvas.repaint();
      try
      {
        Thread.sleep(100L);
      } catch (InterruptedException ex) {
      }
    }
    // Reaching the cap resets the meter to 10, and so does a value below 10, so the value sent
    // stays within 10..100.
    if (this.game.battleMeter >= 101) {
      this.game.battleMeter = 10;
    }
    else if (this.game.battleMeter < 10) {
      this.game.battleMeter = 10;
    }
    byte targetx = this.game.world.enemyX;
    byte targety = this.game.world.enemyY;
    // The target is the enemy cell by default, or the cursor cell when attacking.
    if (this.game.world.attacking)
    {
      targetx = this.game.world.cursorX;
      targety = this.game.world.cursorY;
    }
    while (result == null)
    {
      // Requests are repeated until fetchResponse returns non-null.
      result = this.game.fetchResponse("formace.php?n=" + this.game.playerName + "&f=" + (this.game.world.selectedSlot + 1) + "&x=" + targetx + "&y=" + targety + "&s=" + this.game.battleMeter, 2);
    }
    if (result.compareTo("ok") == 0)
    {
      String[] tokens = null;
      System.gc();
      // Poll until the server answers "ok"
      while ((tokens == null) | (tokens != null && tokens[0].compareTo("ok") != 0)) {
        result = null;
        System.gc();
        result = this.game.fetchResponse("get.php?n=" + this.game.playerName + "&x=" + targetx + "&y=" + targety, 2);
        if (result != null)
        {
          tokens = this.game.splitString(result, ',');
          if (tokens[0].compareTo("error") != 0) continue; this.game.showMessage(new String[] { result }, 1000);
          return;
        }
        else if ((result == null) | (result != null && result.compareTo("notyet") == 0)) {
          try
          {
            Thread.sleep(5000L);
          }
          catch (InterruptedException ex)
          {
          }
        }
      }

      // Fields 1 to 4 of the "ok" reply give the enemy formation, the enemy Unit's last two
      // constructor arguments and the enemy meter.
      this.game.world.enemyFormation = Integer.parseInt(tokens[1]);
      this.game.world.enemyUnit = new Unit(-1, "", -1, Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
      this.game.world.enemyMeter = Integer.parseInt(tokens[4]);
      result = null;
      System.gc();
      while (result == null) {
        System.gc();
        result = this.game.fetchResponse("boj.php?n=" + this.game.playerName + "&f=" + (this.game.world.selectedSlot + 1) + "&x=" + this.game.world.cursorX + "&y=" + this.game.world.cursorY, 2);
      }
      tokens = this.game.splitString(result, ',');
      // The first field equals playerName on a win. Fields 1 and 2 fill activeCount and
      // pendingCount.
      if (tokens[0].compareTo(this.game.playerName) == 0) {
        this.game.world.playerWon = true;
      }
      else
      {
        this.game.world.playerWon = false;
      }
      this.game.world.activeCount = Integer.parseInt(tokens[1]);
      this.game.world.pendingCount = Integer.parseInt(tokens[2]);
      this.game.messageVisible = false;
      this.game.world.ourFormation = (this.game.world.selectedSlot + 1);
      this.game.screen = 4;
      this.game.canvas.repaint();
    }
    else
    {
      this.game.showMessage(new String[] { Strings.errorTitle, result }, this.game.messageDelay);
    }
  }
}
