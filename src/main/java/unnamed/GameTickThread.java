/*
 * Background loop that calls world.refresh() once per refreshInterval seconds until gameEnded is
 * set. It sets refreshThreadRunning while it is alive and refreshing during each cycle. Before
 * refreshing it spins on 1 ms sleeps until no request, placement, move, message, menu, list or
 * mini-map is active and screen is 1 or lower.
 */
package unnamed;

import Calvetor.Main;

public class GameTickThread
  implements Runnable
{
  private Main game;

  public GameTickThread(Main game)
  {
    this.game = game;
  }

  public void run()
  {
    this.game.refreshThreadRunning = true;
    byte seconds = this.game.refreshInterval; int i;
    // The wait uses one-second sleeps so that a game that has ended stops the thread within about
    // a second.
    for (i = 0; (i < seconds) && (!this.game.gameEnded); i++)
      try
      {
        Thread.sleep(1000L);
      }
      catch (InterruptedException e)
      {
      }
    while (!this.game.gameEnded) { this.game.refreshing = true;
      // Wait until nothing else is busy before refreshing
      while ((!this.game.gameEnded) && ((this.game.requesting | this.game.world.placementMode | this.game.world.moving | this.game.screen > 1 | this.game.messageVisible | this.game.menuVisible | this.game.listVisible | this.game.miniMapVisible)) ) {
        try { Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
        } }
      // gameEnded may have been set during the busy wait, so the refresh is skipped in that case.
      if (!this.game.gameEnded)
      {
        this.game.world.refresh(); }
      this.game.refreshing = false;
      // The interval is read again each cycle, so a changed setting applies from the next wait.
      seconds = this.game.refreshInterval;
      for (i = 0; (i < seconds) && (!this.game.gameEnded); i++)
        try { Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
        }
    }
    this.game.refreshThreadRunning = false;
  }
}
