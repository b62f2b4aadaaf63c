/*
 * Runs one game session on a MIDP map screen. It loads stats and level terrain, pulls every map
 * object from the server, draws the map, info, formation and battle screens, and turns keys into
 * cursor moves, planned paths and server requests. Each cells entry packs type, terrain,
 * visibility and an index into owners; units holds the Unit at each cell, and cellLists holds
 * positions per category, with each Unit's listIndex pointing back to its entry. run must finish
 * before drawing or key handling, since it allocates these arrays. refresh later rewrites them and
 * sweeps out entries the reply no longer confirms.
 */
package unnamed;

import Calvetor.Main;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MapScreen implements Runnable {
	/**
	 * Shared game object that owns the canvas, the network fetch, the images and game.screen. This
	 * class writes game.screen as 0 in returnToMenu, 1 after loading or refresh, 2 for an own
	 * city, 3 for the formation choice and 4 for a building battle result.
	 */
	private Main game;

	//=== Map visibility and data ===
	public short[][] cells;

	//=== Unit storage ===
	public Unit[][] units;

	//=== Owner names: index 0 is empty, index 1+ others ===
	public String[] owners;

	//=== Camera and cursor state ===
	public byte camX, camY;
	/**
	 * Cursor cell in map coordinates. It is stored as a byte, so every assignment from an int goes
	 * through a (byte) cast, the same as the cellLists entries.
	 */
	public byte cursorX, cursorY;

	//=== Selected unit and view size ===
	public byte selX, selY;
	/**
	 * Number of whole 16-pixel tiles that fit across the screen, for example 176 / 16 = 11. Camera
	 * clamping and edge scrolling in handleKey both use it.
	 */
	public int viewCols;
	public int viewRows;

	//=== Resource and status values ===
	public int gold;
	public int moves;
	/**
	 * While true, handleKey returns at once. run sets it for the whole load and clears it only
	 * just before starting the tick thread, so an early return through returnToMenu leaves it set.
	 */
	public boolean busy;

	//=== What placement mode places: 2 city, 3 wall, 4 tower, 5 harbor ===
	public byte placementKind;

	//=== Wall type (6..11) placed at placement kind 3 ===
	public byte wallType;

	//=== Placement mode, cannot walk, only place building ===
	public boolean placementMode;

	//=== Is a unit currently moving? ===
	public boolean moving;

	//=== Units lists per category ===
	public byte[][][] cellLists;

	//=== Current movement path ===
	public byte[][] path;

	//=== Message timer and log ===
	public long messageTime;
	/**
	 * Chat lines drawn over the map. addMessage puts the newest at index 0, which drawMap draws
	 * highest, and the last entry sits on the bottom line.
	 */
	public String[] messages;

	//=== Slot found when searching for existing units ===
	public short searchIndex;

	//=== Trade prices: sell iron, sell food, buy iron, buy food ===
	public int ironSellPrice;
	/**
	 * Set from reply fields 3 to 6 by run and by refresh code 51, in the order iron sell, food
	 * sell, iron buy, food buy.
	 */
	public int foodSellPrice;
	public int ironBuyPrice;

	public int foodBuyPrice;

	/**
	 * 1-based formation index into formationImages and formationNames. startBattle sets it to
	 * selectedSlot + 1 for a building attack, which is 1 there because selectedSlot was just reset
	 * to 0.
	 */
	public int ourFormation;
	/**
	 * Also 1-based. drawBattle reads it only when selectedMode is 1, and shows enemyMeter beside
	 * it as a percentage.
	 */
	public int enemyFormation;
	public int enemyMeter;
	public int activeCount;
	public int pendingCount;

	//=== Combat parameters ===
	public int selectedSlot;
	public int selectedMode; // 1 = fight against an army, otherwise the type of the attacked cell
	/**
	 * The Unit at the coordinates passed to startBattle. For a player's move these are the
	 * selected unit's cell. drawBattle shows its count, and its rank when the target cell holds an
	 * army.
	 */
	public Unit ourUnit;
	/**
	 * For a building attack, a new Unit built from the target cell's count and rank. drawBattle
	 * prints its count on wide screens.
	 */
	public Unit enemyUnit;

	public String enemyName;
	/**
	 * Coordinates passed to startBattle. drawBattle reads the type there to decide whether
	 * formations and rank are shown.
	 */
	public byte enemyX, enemyY;
	public boolean playerWon;
	/**
	 * True when the battle came from the player's own move confirmed by FIRE, false when refresh
	 * reported it.
	 */
	public boolean attacking;
	//=== Index into path steps ===
	public byte pathIndex;

	//=== Movement sub-cell step ===
	public byte pathStep;

	/**
	 * Only the game link is stored here. cells, units and cellLists stay null until run loads
	 * them.
	 */
	public MapScreen(Main game) {
		this.game = game;
	}

	/**
	 * Release memory and return to the main menu.
	 */
	public void returnToMenu() {
		// The three map arrays are dropped and a collection is forced before loadImages(0), so the
		// map memory can be reclaimed before menu images are loaded.
		cells = null;
		cellLists = null;
		units = null;
		System.gc();
		game.loadImages(0);
		game.loadingStep = 1;
		game.screen = 0;
		game.loading = false;
		game.showMenu(Strings.gameMenuItems, 1);
	}

	/**
	 * Load game data and enter the main loop.
	 */
	public void run() {
		// Flags are set and a repaint is forced before any blocking work, so the loading screen is
		// shown while this thread waits on the network and record store.
		System.gc();
		busy = true;
		game.gameIds = null;
		game.loadingStep = 2;
		game.screen = 1;
		game.loading = true;
		game.downloadingLevel = false;
		game.canvas.repaint();
		game.canvas.serviceRepaints();

		try {
			// The short sleep gives other threads, including painting, a chance to run after
			// serviceRepaints.
			Thread.sleep(1);
		} catch (InterruptedException e) {
		}

		// Wait until the refresh thread of an earlier game has ended
		while (game.refreshThreadRunning) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		// Wait for a server reply and split the data
		String data = null;
		// This retries without limit until fetchResponse returns non-null, so the load blocks as
		// long as the server gives no reply.
		while (data == null) {
			data = game.fetchResponse("info.php?n=" + game.playerName, 2);
		}
		// The reply fields are read by fixed index below, so a reply with fewer than ten fields
		// throws here, outside any try block.
		String[] parts = game.splitString(data, ';');
		data = null;

		// Reply fields are split by ';'. Field 0 is "n" for a player with no city yet, 1 to
		// 6 are the stats, 7 the required client version, 8 the record store name and 9 the map
		// file size.
		if (parts[0].compareTo("n") == 0) {
			// A player reported as "n" starts in placement kind 2, so FIRE on a free cell asks for
			// a city name and NUM1 cannot leave this mode.
			placementMode = true;
			placementKind = 2;
		} else {
			placementMode = false;
		}
		moving = false;
		// A non-numeric stat throws NumberFormatException, which this method does not catch.
		gold = Integer.parseInt(parts[1]);
		moves = Integer.parseInt(parts[2]);
		ironSellPrice = Integer.parseInt(parts[3]);
		foodSellPrice = Integer.parseInt(parts[4]);
		ironBuyPrice = Integer.parseInt(parts[5]);
		foodBuyPrice = Integer.parseInt(parts[6]);

		// Make sure the client version is up to date
		if (parts[7].compareTo(game.version) != 0) {
			returnToMenu();
			game.showMessage(new String[] { Strings.oldClientMessage }, game.messageDelay);
			return;
		}
		// Extract level store name and size
		String storeName = parts[8];
		int storeSize = Integer.parseInt(parts[9]);
		parts = null;
		data = null;
		messages = null;
		System.gc();
		// Check whether the record store already exists
		boolean existsStore = false;
		try {
			// Opening with create set to false only tests whether the store exists. Both
			// exceptions leave existsStore false, which leads to a download.
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			rs.closeRecordStore();
			rs = null;
			existsStore = true;
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}

		if (existsStore == false) {
			game.downloadingLevel = true;
			game.canvas.repaint();
			game.canvas.serviceRepaints();

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}

			// Waits until any earlier HttpFetcher has been cleared, since game.requestTask holds
			// only one fetch at a time.
			while (game.requestTask != null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}

			// The level file is fetched on its own max-priority thread while this thread polls
			// done every millisecond. The expected size comes from reply field 9.
			game.requestTask = new HttpFetcher(game);
			game.requestTask.configure(storeName + ".bos", -3, storeSize);
			Thread fetchThread = new Thread(game.requestTask);
			fetchThread.setPriority(Thread.MAX_PRIORITY);
			fetchThread.start();

			while (game.requestTask.done == false) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}

			// A failed fetch and an empty result both end the load, each with its own message.
			// Only a non-null data array is written to the store.
			if (game.requestTask.failed) {
				returnToMenu();
				game.showMessage(
						new String[] { Strings.serverErrorMessage },
						game.messageDelay);
				return;
			} else if (game.requestTask.failed == false) {
				if (game.requestTask.data == null) {
					returnToMenu();
					game.showMessage(
							new String[] { Strings.noServerReplyMessage },
							game.messageDelay);
					return;
				}
				RecordStore rs = null;
				try {
					// The store is created and the downloaded bytes become its first record. MIDP
					// record ids start at 1, so the loader below finds them as record 1.
					rs = RecordStore.openRecordStore(storeName,
							true);
					rs.addRecord(game.requestTask.data, 0,
							game.requestTask.data.length);
					game.requestTask.data = null;
					System.gc();
					rs.closeRecordStore();
					rs = null;
				} catch (RecordStoreNotFoundException e) {
				} catch (RecordStoreException e) {
					// A store left without the level would be found, and not read, at every later
					// start. It is removed, so the load below fails and the next start downloads.
					try {
						if (rs != null) {
							rs.closeRecordStore();
						}
						RecordStore.deleteRecordStore(storeName);
					} catch (RecordStoreException e2) {
					}
				}
			}

			// The fetcher is released so a later run, waiting in the loop above, can start a new
			// one.
			game.requestTask = null;
			System.gc();

			game.downloadingLevel = false;
			game.canvas.repaint();
			game.canvas.serviceRepaints();

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		game.downloadingLevel = false;
		System.gc();

		// Load map data from the record store
		String errorMessage = "";
		if (existsStore) {
			errorMessage += "'existuje' ";
		}
		boolean loadError = false;
		RecordStore rs = null;
		try {
			// Record 1 is read whole into memory and the store is closed before parsing, so
			// parsing works only on the byte array.
			rs = RecordStore.openRecordStore(storeName, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs
					.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			bais = null;
			rs.closeRecordStore();
			rs = null;
			System.gc();
			// Width and height are signed bytes. A stored value above 127 reads as negative, the
			// array creation throws, and the last catch turns it into a load error.
			byte width = dis.readByte();
			byte height = dis.readByte();
			// Terrain bytes are read column by column, x outer and y inner. For a 2 by 3 map the
			// order is (0,0), (0,1), (0,2), (1,0), (1,1), (1,2).
			cells = new short[width][height];
			units = new Unit[width][height];
			// Initialize cells from the record store
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					// The stored byte is one higher than the terrain id, and 0 or negative bytes
					// both become 0. Ids above 31 do not fit the five bits that setTerrain uses.
					int terrain = dis.readByte() - 1;
					if (terrain < 0) {
						terrain = 0;
					}
					System.gc();
					// Every field of the packed cell is written here: terrain from the file, type
					// 0, owner index 0 (null maps to the empty slot), and not visible.
					setTerrain(x, y, terrain);
					setType(x, y, 0);
					setOwner(x, y, null);
					setFlag(x, y, false);
					System.gc();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorMessage += e.getClass().getName();
			if (e.getMessage() != null) {
				errorMessage += " " + e.getMessage() + " ";
			}
			loadError = true;
		} catch (RecordStoreNotFoundException e) {
			errorMessage += "RecordStoreNotFound ";
			loadError = true;
		} catch (RecordStoreException e) {
			errorMessage += e.getClass().getName();
			if (e.getMessage() != null) {
				errorMessage += " " + e.getMessage() + " ";
			}
			loadError = true;
		} catch (Exception e) {
			errorMessage += e.getClass().getName();
			if (e.getMessage() != null) {
				errorMessage += " " + e.getMessage() + " ";
			}
			loadError = true;
		}
		System.gc();
		// rs is still open only when the failure came between opening the store and the close
		// inside the try.
		if (loadError) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
			returnToMenu();
			game.showMessage(new String[] {
					Strings.levelLoadErrorMessage, errorMessage }, game.messageDelay);
			return;
		}
		data = null;
		errorMessage = null;
		System.gc();
		// Reset cursor, selection and path position
		cursorX = 0;
		cursorY = 0;

		// selX -1 means no selected unit, and pathIndex -1 means no move animation. drawMap and
		// handleKey both test these values.
		selX = -1;
		pathIndex = -1;
		viewCols = game.screenWidth / 16;
		viewRows = game.screenHeight / 16;
		// With the cursor at the origin both camera values clamp to 0.
		centerCamera();
		game.loading = false;
		game.menuVisible = false;
		game.listVisible = false;

		try {
			String reply = null;
			// Same unbounded retry as the info request, now for the full object list.
			while (reply == null) {
				reply = game.fetchResponse("synchronizace.php?n="
						+ game.playerName, 2);
			}

			parts = game.splitString(reply, ';');
			reply = null;

			// List ids: 0 own armies and ships, 1 enemy armies and ships, 2 own cities, 3 enemy
			// cities, 4 harbors, 5 towers, 6 walls. Each entry is an {x, y} byte pair, and a
			// unit's listIndex is its entry's index.
			cellLists = new byte[7][][];
			// Each part is a comma list: field 0 is the code. For codes below 9, field 1 is the
			// object id, 2 its name, 3 the owner, 4 and 5 its x and y, and later fields its
			// values.
			int partCount = parts.length;
			for (int idx = 0; idx < partCount; idx++) {
				System.gc();
				// This local array shadows the units field, so the grid is reached as this.units
				// inside the loop.
				String[] units = game.splitString(parts[idx], ',');

				int code = Integer.parseInt(units[0]);
				int posX = 0;
				int posY = 0;
				String previousOwner = "";
				if (code < 9) {
					posX = Integer.parseInt(units[4]);
					posY = Integer.parseInt(units[5]);
					// The cell's old owner is read before the new owner is written, so the city
					// cases can tell whether an army already there belongs to the same owner.
					previousOwner = getOwner(posX, posY);
					setOwner(posX, posY, units[3]);
				}
				switch (code) {
					// An army on an empty cell gets its own list 0 entry. On any occupied cell it
					// is chained as next of the occupant with listIndex -1, so it is not in any
					// list. The two chaining branches are identical.
					case 1:
						// Army unit
						if (getType(posX, posY) == 0) {
							setType(posX, posY, 1);
							addCellToList(0, posX, posY);
							this.units[posX][posY] = new Unit(
									cellLists[0].length - 1, units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]),
									Integer.parseInt(units[7]));
						} else if (getType(posX, posY) == 5) {
							this.units[posX][posY].next = new Unit(-1,
									units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]),
									Integer.parseInt(units[7]));
						} else {
							this.units[posX][posY].next = new Unit(-1,
									units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]),
									Integer.parseInt(units[7]));
						}
						break;
					// Enemy armies follow the same rule as own armies but go into list 1 and use
					// the shorter constructor, without field 7.
					case 2:
						// Enemy army unit
						if (getType(posX, posY) == 0) {
							setType(posX, posY, 1);
							addCellToList(1, posX, posY);
							this.units[posX][posY] = new Unit(
									cellLists[1].length - 1, units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]));
						} else if (getType(posX, posY) == 5) {
							this.units[posX][posY].next = new Unit(-1,
									units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]));
						} else {
							this.units[posX][posY].next = new Unit(-1,
									units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]));
						}
						break;
					case 3:
						// City
						Unit temp3 = null;
						// An army already on this cell whose owner matches the city's is kept as
						// the city's next and taken out of list 0. removeCellFromList then
						// renumbers the entries after it.
						if (getType(posX, posY) == 1
								&& previousOwner.compareTo(getOwner(posX, posY)) == 0) {
							temp3 = this.units[posX][posY];
						}
						setType(posX, posY, 2);
						addCellToList(2, posX, posY);
						this.units[posX][posY] = new Unit(
								cellLists[2].length - 1, units[2],
								Integer.parseInt(units[1]),
								Integer.parseInt(units[6]),
								Integer.parseInt(units[7]),
								Integer.parseInt(units[8]),
								Integer.parseInt(units[9]),
								Integer.parseInt(units[10]),
								Integer.parseInt(units[11]),
								Integer.parseInt(units[12]),
								Integer.parseInt(units[13]),
								Integer.parseInt(units[14]),
								Integer.parseInt(units[15]));
						if (temp3 != null) {
							this.units[posX][posY].next = temp3;
							removeCellFromList(0, temp3.listIndex);
						}
						// The first own city in the reply moves the cursor there and centres the
						// camera on it.
						if (cursorX == 0 && cursorY == 0) {
							cursorX = (byte) posX;
							cursorY = (byte) posY;
							centerCamera();
						}
						break;
					case 4:
						// Enemy City
						Unit temp4 = null;
						// An army of the same owner on the cell becomes the enemy city's next and
						// is taken out of list 1.
						if (getType(posX, posY) == 1
								&& previousOwner.compareTo(getOwner(posX, posY)) == 0) {
							temp4 = this.units[posX][posY];
						}
						setType(posX, posY, 2);
						addCellToList(3, posX, posY);
						this.units[posX][posY] = new Unit(
								cellLists[3].length - 1, units[2],
								Integer.parseInt(units[1]),
								Integer.parseInt(units[6]));
						if (temp4 != null) {
							this.units[posX][posY].next = temp4;
							removeCellFromList(1, temp4.listIndex);
						}
						break;
					case 5:
						// Harbor
						setType(posX, posY, 4);
						addCellToList(4, posX, posY);
						this.units[posX][posY] = new Unit(
								cellLists[4].length - 1, units[2],
								Integer.parseInt(units[1]),
								Integer.parseInt(units[6]));
						break;
					case 6:
						// Tower
						setType(posX, posY, 3);
						addCellToList(5, posX, posY);
						this.units[posX][posY] = new Unit(
								cellLists[5].length - 1, units[2],
								Integer.parseInt(units[1]),
								Integer.parseInt(units[6]));
						break;
					case 7:
						// Ship
						Unit temp7 = null;
						// Any occupant of the cell is chained under the ship. The ship's owner
						// decides whether it joins list 0 or list 1, and the occupant's listIndex
						// is then removed from that same list.
						if (getType(posX, posY) > 0) {
							temp7 = this.units[posX][posY];
						}
						setType(posX, posY, 5);
						if (units[3].compareTo(game.playerName) == 0) {
							addCellToList(0, posX, posY);
							this.units[posX][posY] = new Unit(
									cellLists[0].length - 1, units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]));
							if (temp7 != null) {
								this.units[posX][posY].next = temp7;
								removeCellFromList(0, temp7.listIndex);
							}
						} else {
							addCellToList(1, posX, posY);
							this.units[posX][posY] = new Unit(
									cellLists[1].length - 1, units[2],
									Integer.parseInt(units[1]),
									Integer.parseInt(units[6]));
							if (temp7 != null) {
								this.units[posX][posY].next = temp7;
								removeCellFromList(1, temp7.listIndex);
							}
						}
						break;
					case 8:
						// Wall
						setType(posX, posY, 6);
						// Walls store field 7 in the last constructor argument. startBattle's copy
						// passes rank in that place, and drawMap picks the wall image from rank.
						addCellToList(6, posX, posY);
						this.units[posX][posY] = new Unit(
								cellLists[6].length - 1, units[2],
								Integer.parseInt(units[1]),
								Integer.parseInt(units[6]),
								Integer.parseInt(units[7]));
						break;
					// Chat message(s)
					case 50:
						// For chat records, field 1 is the sender and field 2 the text. No
						// coordinates are read because the code is 9 or more.
						addMessage(units[1] + ": " + units[2]);
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			returnToMenu();
			String message = "ERROR: 'synch': " + e.getClass().getName();
			if (e.getMessage() != null) {
				message += " " + e.getMessage();
			}
			System.out.println(message);
			game.showMessage(new String[] { message }, game.messageDelay);
			return;
		}
		parts = null;
		data = null;
		System.gc();
		// Update visibility of cells and hide the message box
		updateVisibility();

		game.messageVisible = false;
		game.messageLines = null;
		game.menuVisible = false;
		game.listVisible = false;
		System.gc();

		game.canvas.repaint();

		path = null;
		// Keys are accepted again only from here. Then the tick thread starts, and run ends.
		busy = false;
		game.gameEnded = false;
		Thread gameThread = new Thread(new GameTickThread(game));
		gameThread.setPriority(Thread.MAX_PRIORITY);
		gameThread.start();

		gameThread = null;

		System.gc();
	}

	/**
	 * Center the camera around the cursor.
	 */
	public void centerCamera() {
		// Centres the camera on the cursor, clamped to the map. Example: viewCols 11 and cursor x
		// 3 give -2, clamped to 0. Cursor x 48 on a 50-wide map gives 43, clamped to 50 - 11 = 39.
		camX = (byte) (cursorX - viewCols / 2);
		camY = (byte) (cursorY - viewRows / 2);
		if (camX < 0) {
			camX = 0;
		} else if (camX > cells.length - viewCols) {
			camX = (byte) (cells.length - viewCols);
		}

		if (camY < 0) {
			camY = 0;
		} else if (camY > cells[0].length - viewRows) {
			camY = (byte) (cells[0].length - viewRows);
		}

	}

	/**
	 * Draw the map and all unit markers.
	 */
	public void drawMap(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		g.setColor(0, 255, 0);
		// The loop runs one column and one row past the view. That last one is always drawn as a
		// shaded filler tile, and on a map that fits it lies beyond the map edge. Example: camX 0,
		// viewCols 11 and width 50 give offX 12, so columns 0 to 10 show map cells and column 11 a
		// filler.
		int offX = this.camX + viewCols + 1;
		if (offX > this.cells.length + 1) {
			offX = this.cells.length + 1;
		}
		int offY = this.camY + viewRows + 1;
		if (offY > this.cells[0].length + 1) {
			offY = this.cells[0].length + 1;
		}
		for (int y = this.camY; y < offY; y++) {
			for (int x = this.camX; x < offX; x++) {
				if (x < offX - 1 && y < offY - 1) {
					int localX = (x - camX) * 16;
					int localY = (y - camY) * 16;
					int terrain = getTerrain(x, y);
					int type = getType(x, y);

					g.drawImage(game.backgroundImages[terrain], localX,
							localY, Graphics.TOP | Graphics.LEFT);
					// | binds tighter than &&. An object is drawn when it is not the unit being
					// animated, its type is above 0, the cell is visible or holds a city, and it
					// is not an army on terrain 18. Cities therefore stay drawn in the fog.
					if (((pathIndex == -1) | x != selX | selY != y)
							&& type > 0 && isFlag(x, y) | type == 2
							&& (terrain != 18 | type != 1)) {
						// A wall's image comes from its unit's rank. A missing unit or an
						// out-of-range rank is caught, and the wall is then not drawn.
						if (getType(x, y) == 6) {
							try {
								g.drawImage(
										game.foregroundImages[units[x][y].rank - 1],
										localX, localY,
										Graphics.TOP | Graphics.LEFT);
							} catch (Exception e) {
							}
						} else {
							// Other objects use foregroundImages indexed by type - 1, so type 1
							// draws image 0.
							g.drawImage(game.foregroundImages[type - 1],
									localX, localY,
									Graphics.TOP | Graphics.LEFT);
						}
					}

					// Fogged cells get a translucent black square. The DirectGraphics colour is
					// ARGB, so the top byte 0x44 is the alpha.
					if (!isFlag(x, y)) {
						directGraphics.fillPolygon(new int[] {
								localX,
								localX + 16,
								localX + 16, localX },
								0,
								new int[] { localY, localY,
										localY + 16,
										localY + 16 }, 0, 4,
								0x44000000);
					}
				} else {
					int localX = (x - camX) * 16;
					int localY = (y - camY) * 16;
					g.drawImage(game.backgroundImages[0], localX, localY,
							Graphics.TOP | Graphics.LEFT);
					directGraphics.fillPolygon(
							new int[] {
									localX,
									localX + 16,
									localX + 16,
									localX },
							0,
							new int[] { localY, localY,
									localY + 16,
									localY + 16 }, 0, 4,
							0x44000000);
				}
			}
		}
		// While a move is being planned, arrows are drawn on the inner path steps only, from index
		// 1 to length - 2, so the start cell and the cursor cell get none. Each arrow points to
		// the next step: 0 up, 1 right, 2 down, 3 left.
		if (moving) {
			if (pathIndex == -1) {
				if (path != null) {
					for (int i = 1; i < path.length - 1; i++) {
						int direction = 0;
						if (path[i][0] > path[i + 1][0]) {
							direction = 3;
						} else if (path[i][0] < path[i + 1][0]) {
							direction = 1;
						} else if (path[i][1] > path[i + 1][1]) {
							direction = 0;
						} else if (path[i][1] < path[i + 1][1]) {
							direction = 2;
						}
						Image img = game.arrowImages[direction];
						g.drawImage(img, (path[i][0] - camX)
								* 16,
								(path[i][1] - camY) * 16,
								Graphics.TOP | Graphics.LEFT);
						img = null;
					}
				}
			} else {
				// During the move animation the unit is drawn at step pathIndex, shifted pathStep
				// pixels toward step pathIndex + 1. This needs pathIndex + 1 to stay below
				// path.length.
				byte offsetX = 0;
				byte offsetY = 0;
				if (path[pathIndex + 1][0] > path[pathIndex][0]) {
					offsetX = pathStep;
				} else if (path[pathIndex + 1][0] < path[pathIndex][0]) {
					offsetX = (byte) -pathStep;
				} else if (path[pathIndex + 1][1] > path[pathIndex][1]) {
					offsetY = pathStep;
				} else if (path[pathIndex + 1][1] < path[pathIndex][1]) {
					offsetY = (byte) -pathStep;
				}
				Image img = game.foregroundImages[getType(selX, selY) - 1];
				g.drawImage(
						img,
						(path[pathIndex][0] - camX)
								* 16 + offsetX,
						(path[pathIndex][1] - camY) * 16
								+ offsetY, Graphics.TOP | Graphics.LEFT);
				img = null;
			}
		}

		// Cursor image index: 3 is plain, 1 is an allowed placement, 2 is a refused placement and
		// 4 is shown while a move is planned.
		int cursorType = 3;
		int buildingAtCursor = getType(cursorX, cursorY);
		int terrainAtCursor = getTerrain(cursorX, cursorY);
		boolean visible = isFlag(cursorX, cursorY);
		if (placementMode) {
			// A harbor may go only on a visible, empty cell with terrain 19 to 26. Any other cell
			// shows the refused cursor.
			if (placementKind == 5) {
				if (terrainAtCursor >= 19 && terrainAtCursor <= 26
						&& visible && buildingAtCursor == 0) {
					cursorType = 1;
				} else {
					cursorType = 2;
				}
			} else {
				// | binds tighter than &&, so at placement kind 2 only the visibility requirement
				// is dropped. Terrain 0 and an empty cell are still required. This must stay the
				// same rule as the FIRE check in handleKey.
				if (terrainAtCursor == 0 && buildingAtCursor == 0 && visible
						| placementKind == 2) {
					cursorType = 1;
				} else {
					cursorType = 2;
				}
			}
		} else if (moving) {
			cursorType = 4;
		}

		// The cursor is hidden while a move animates. At placement kind 3, an allowed cell shows
		// the chosen wall image instead of a cursor.
		if (pathIndex == -1) {
			if (placementMode && placementKind == 3 && cursorType != 2) {
				// While a building is being chosen at placement kind 3, the cursor shows that
				// building's image.
				Image img = game.foregroundImages[wallType - 1];
				g.drawImage(img, (cursorX - camX) * 16,
						(cursorY - camY) * 16, Graphics.TOP
								| Graphics.LEFT);
				img = null;
			} else {
				Image img = game.cursorImages[cursorType];
				g.drawImage(img, (cursorX - camX) * 16,
						(cursorY - camY) * 16, Graphics.TOP
								| Graphics.LEFT);
				img = null;
			}
		}
		g.setColor(15784319);
		if (messages != null) {
			// The whole message stack expires together, game.displayLength seconds after the last
			// message was added.
			if (System.currentTimeMillis() - messageTime > game.displayLength * 1000) {
				// Expired messages are dropped here during drawing, so the stack disappears on the
				// first repaint after the timeout.
				messages = null;
			}
		}
		if (messages != null) {
			for (int i = 0; i < messages.length; i++) {
				g.drawString(messages[i], 1, game.screenHeight - 1
						- (messages.length - i - 1) * game.lineHeight,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		// This expects a Unit at the selected cell for as long as selX is not -1.
		if (selX != -1) {
			g.drawString(units[selX][selY].getName(), 1, 1, Graphics.TOP
					| Graphics.LEFT);
		}

		// Gold and moves are drawn top right, each icon against the right edge and its number 9
		// pixels to the left of it.
		g.drawImage(game.miscImages[0], game.screenWidth, 1, Graphics.RIGHT
				| Graphics.TOP);
		g.drawString("" + gold, game.screenWidth - 9, 1, Graphics.RIGHT
				| Graphics.TOP);

		g.drawImage(game.miscImages[1], game.screenWidth, game.lineHeight,
				Graphics.RIGHT | Graphics.TOP);
		g.drawString("" + moves, game.screenWidth - 9, game.lineHeight,
				Graphics.RIGHT | Graphics.TOP);

	}

	/**
	 * Draw the unit information overlay screen.
	 */
	public void drawUnitInfo(Graphics g) {
		// Shows the Unit under the cursor and expects one there. Stats go in rows one lineHeight
		// apart, and the four building counts go along the bottom.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(255, 255, 255);
		g.drawString(units[cursorX][cursorY].getName(), 1, 1
				+ game.lineHeight * 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(game.infoImages[0], 1, 1 + game.lineHeight * 1,
				Graphics.TOP | Graphics.LEFT);
		g
				.drawString("" + units[cursorX][cursorY].count,
						11, 1 + game.lineHeight * 1,
						Graphics.TOP | Graphics.LEFT);
		g.drawString("" + units[cursorX][cursorY].rank + "%",
				11, 1 + game.lineHeight * 2,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(game.infoImages[1], 1, 1 + game.lineHeight * 3,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("" + units[cursorX][cursorY].food, 11,
				1 + game.lineHeight * 3, Graphics.TOP | Graphics.LEFT);
		g.drawImage(game.infoImages[2], 1, 1 + game.lineHeight * 4,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("" + units[cursorX][cursorY].iron, 11,
				1 + game.lineHeight * 4, Graphics.TOP | Graphics.LEFT);
		// The building counts sit one statWidth apart: a quarter of the width plus 4, or plus 2 on
		// screens 100 pixels or narrower. Example: 176 pixels gives 48.
		int statWidth = game.screenWidth / 4;
		if (game.screenWidth > 100) {
			statWidth += 4;
		} else {
			statWidth += 2;
		}
		// The icons are taken in the order 3, 4, 6, 5 for farms, mines, shops and barracks.
		g.drawImage(game.infoImages[3], 1, game.screenHeight - 3,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("" + units[cursorX][cursorY].farms, 0 + 12,
				game.screenHeight - 3, Graphics.BASELINE | Graphics.LEFT);
		g.drawImage(game.infoImages[4], 1 + statWidth, game.screenHeight - 3,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("" + units[cursorX][cursorY].mines, 0 + 12 + statWidth,
				game.screenHeight - 3, Graphics.BASELINE | Graphics.LEFT);
		g.drawImage(game.infoImages[6], 1 + statWidth * 2, game.screenHeight
				- 3, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("" + units[cursorX][cursorY].shops,
				0 + 12 + statWidth * 2, game.screenHeight - 3,
				Graphics.BASELINE | Graphics.LEFT);
		g.drawImage(game.infoImages[5], 1 + statWidth * 3, game.screenHeight
				- 3, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("" + units[cursorX][cursorY].barracks,
				0 + 12 + statWidth * 3, game.screenHeight - 3,
				Graphics.BASELINE | Graphics.LEFT);

		g.drawImage(game.miscImages[0], game.screenWidth - 1, 1,
				Graphics.RIGHT | Graphics.TOP);
		g.drawString("" + gold, game.screenWidth - 10, 1, Graphics.RIGHT
				| Graphics.TOP);

		g.drawImage(game.miscImages[1], game.screenWidth - 1,
				1 + game.lineHeight, Graphics.RIGHT | Graphics.TOP);
		g.drawString("" + moves, game.screenWidth - 10, 1 + game.lineHeight,
				Graphics.RIGHT | Graphics.TOP);

		// A chained next unit is shown at the right. Narrow screens move it up one row and pull
		// its name 9 pixels further left.
		if (units[cursorX][cursorY].next != null) {
			if (game.screenWidth > 100) {
				g.drawImage(game.infoImages[7], game.screenWidth - 1, 1
						+ game.lineHeight * 3, Graphics.RIGHT | Graphics.TOP);
				g.drawString(units[cursorX][cursorY].next.getName(),
						game.screenWidth - 1, 1 + game.lineHeight * 4,
						Graphics.RIGHT | Graphics.TOP);
				g.drawString("" + units[cursorX][cursorY].next.count,
						game.screenWidth - 1, 1 + game.lineHeight * 5,
						Graphics.RIGHT | Graphics.TOP);
				g.drawString("" + units[cursorX][cursorY].next.rank,
						game.screenWidth - 1, 1 + game.lineHeight * 6,
						Graphics.RIGHT | Graphics.TOP);
			} else {
				g.drawImage(game.infoImages[7], game.screenWidth - 1, 1
						+ game.lineHeight * 2, Graphics.RIGHT | Graphics.TOP);
				g.drawString(units[cursorX][cursorY].next.getName(),
						game.screenWidth - 10, 1 + game.lineHeight * 2,
						Graphics.RIGHT | Graphics.TOP);
				g.drawString("" + units[cursorX][cursorY].next.count,
						game.screenWidth - 1, 1 + game.lineHeight * 3,
						Graphics.RIGHT | Graphics.TOP);
				g.drawString("" + units[cursorX][cursorY].next.rank,
						game.screenWidth - 1, 1 + game.lineHeight * 4,
						Graphics.RIGHT | Graphics.TOP);
			}

		}
	}

	/**
	 * Draw the battle formation selection screen.
	 */
	public void drawMenu(Graphics g) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);

		g.drawImage(game.closeImage, game.screenWidth / 2, 1, Graphics.TOP
				| Graphics.HCENTER);

		// The four formation icons sit on one row just above the middle, each iconWidth + 10
		// apart. Example: width 176 and icon width 24 put them at x 25, 59, 93 and 127.
		int baseY = game.screenHeight / 2 - 10;

		for (int i = 0; i < 4; i++) {
			g.setColor(205, 203, 205);
			int iconX = game.screenWidth / 2
					- (game.formationImages[0].getWidth() + 10) * (2 - i) + 5;
			g.drawImage(game.formationImages[i], iconX, baseY, Graphics.TOP
					| Graphics.LEFT);
			g.drawString(Strings.formationNames[i], iconX
					+ game.formationImages[i].getWidth() / 2, baseY
					+ game.formationImages[i].getHeight() + 2, Graphics.TOP
					| Graphics.HCENTER);
			// The selected slot gets a red frame 28 pixels wide, two pixels outside the icon on
			// the top and left.
			if (i == selectedSlot) {
				g.setColor(255, 0, 0);
				g.drawRect(iconX - 2, baseY - 2,
						28, 29 + game.lineHeight - 4);
			}
		}

		if (game.battleMeter > -1) {
			// battleMeter is drawn as the bar width in pixels inside a 100-pixel frame. -1 hides
			// the bar, and values above 100 are drawn as 10.
			int progress = game.battleMeter;
			if (progress > 100) {
				progress = 10;
			}
			// The bar frame is centred by starting 50 pixels left of the middle. It sits one font
			// height below the formation names.
			int barX = game.screenWidth / 2 - 50;
			int barY = baseY + game.formationImages[0].getHeight() + 5
					+ font.getHeight();

			g.setColor(100, 100, 0);
			g.drawRect(barX - 1, barY - 1, 102, 4);

			g.setColor(255, 0, 0);
			g.fillRect(barX, barY, progress, 3);
		}

		g.setColor(255, 255, 255);
		g.drawString(Strings.chooseFormationMessage,
				game.screenWidth / 2, game.screenHeight / 4 + 10,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString(Strings.enemyLabel + ": " + enemyName,
				game.screenWidth / 2, game.screenHeight - game.screenHeight / 8,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draw the battle result screen.
	 */
	public void drawBattle(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);

		g.drawImage(game.closeImage, game.screenWidth / 2, 1, Graphics.TOP
				| Graphics.HCENTER);

		// Formations are shown only when the target cell holds an army. ourFormation and
		// enemyFormation are 1-based indexes into the formation images and names.
		if (getType(enemyX, enemyY) == 1) {
			// The player's side is centred on the left quarter and the enemy's on the third
			// quarter. Formation and rank for the player show only when the target cell holds an
			// army.
			g.drawImage(game.formationImages[ourFormation - 1],
					game.screenWidth / 4, 40, Graphics.TOP | Graphics.HCENTER);
			g.setColor(255, 255, 255);
			g.drawString(Strings.formationNames[ourFormation - 1],
					game.screenWidth / 4, 65, Graphics.TOP
							| Graphics.HCENTER);
		}
		g.setColor(205, 203, 205);
		g.drawString(game.playerName, game.screenWidth / 4, 30,
				Graphics.TOP | Graphics.HCENTER);
		// Counts, ranks and meters are shown only on screens wider than 100 pixels. The player's
		// battleMeter appears only for army against army.
		if (game.screenWidth > 100) {
			g.drawString(ourUnit.count + "", game.screenWidth / 4, 80,
					Graphics.TOP | Graphics.HCENTER);
			if (getType(enemyX, enemyY) == 1) {
				g.drawString(ourUnit.rank + "%", game.screenWidth / 4,
						80 + game.lineHeight, Graphics.TOP
								| Graphics.HCENTER);
			}
			if (getType(enemyX, enemyY) == 1 && selectedMode == 1) {
				g.drawString(game.battleMeter + "%",
						game.screenWidth / 4, 80 + game.lineHeight * 2,
						Graphics.TOP | Graphics.HCENTER);
			}
		}

		// The enemy formation is shown only for army against army. The enemy rank is shown for an
		// army or a city target, selectedMode 1 or 2.
		if (selectedMode == 1) {
			g.drawImage(game.formationImages[enemyFormation - 1],
					game.screenWidth * 3 / 4, 40, Graphics.TOP
							| Graphics.HCENTER);
			g.setColor(255, 255, 255);
			g.drawString(Strings.formationNames[enemyFormation - 1],
					game.screenWidth * 3 / 4, 65, Graphics.TOP
							| Graphics.HCENTER);
		}
		g.setColor(205, 203, 205);
		g.drawString(enemyName, game.screenWidth * 3 / 4, 30,
				Graphics.TOP | Graphics.HCENTER);
		if (game.screenWidth > 100) {
			g.drawString(enemyUnit.count + "", game.screenWidth * 3 / 4,
					80, Graphics.TOP | Graphics.HCENTER);
			if (selectedMode == 1 | selectedMode == 2) {
				g.drawString(enemyUnit.rank + "%",
						game.screenWidth * 3 / 4, 80 + game.lineHeight,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (selectedMode == 1) {
				g.drawString(enemyMeter + "%", game.screenWidth * 3 / 4,
						80 + game.lineHeight * 2, Graphics.TOP
								| Graphics.HCENTER);
			}
		}

		// playerWon comes from startBattle's server reply for building attacks. For army battles
		// it is set outside this class.
		String title = Strings.loseMessage;
		if (playerWon) {
			title = Strings.winMessage;
		}
		g.drawString(Strings.resultLabel + ": " + title,
				game.screenWidth / 2, game.screenHeight - game.lineHeight,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Dispatch key events depending on current map state.
	 */
	public void handleKey(int key) {
		if (busy) {
			return;
		}
		// The game-action switch and the raw key-code switch both run for every key. So a number
		// key that the device also maps to a game action triggers both.
		switch (game.canvas.getGameAction(key)) {
			case Canvas.UP:
				// With no move planned, the cursor moves freely and the camera scrolls once the
				// cursor reaches the first visible row. Example: camY 5 and cursor 6 moving to 5
				// give 5 < 6, so camY becomes 4.
				if (cursorY > 0) {
					if (!moving) {
						cursorY--;
						if (cursorY < camY + 1 && camY > 0) {
							camY--;
						}
						break;
					}
					// While planning, a step is taken only if canMoveTo allows it, and every
					// accepted step is appended to path. Stepping back onto a cell appends it
					// again rather than shortening the path.
					if (canMoveTo(cursorX, cursorY - 1)) {
						cursorY--;
						if (cursorY < camY + 1 && camY > 0) {
							camY--;
						}
						appendPathStep(cursorX, cursorY);
					}
				}
				break;

			case Canvas.LEFT:
				if (cursorX > 0) {
					if (!moving) {
						cursorX--;
						if (cursorX < camX + 1 && camX > 0) {
							camX--;
						}
						break;
					}
					if (canMoveTo(cursorX - 1, cursorY)) {
						cursorX--;
						if (cursorX < camX + 1 && camX > 0) {
							camX--;
						}
						appendPathStep(cursorX, cursorY);
					}
				}
				break;

			case Canvas.RIGHT:
				if (cursorX < cells.length - 1) {
					if (!moving) {
						cursorX++;
						// The view scrolls right once the cursor passes the second-last visible
						// column and more map lies beyond. Example: camX 0 and viewCols 11: the
						// cursor reaching 10 is above 9, and 11 < 50, so camX becomes 1.
						if (cursorX > camX + viewCols - 2
								&& camX + viewCols < cells.length) {
							camX++;
						}
						break;
					}
					if (canMoveTo(cursorX + 1, cursorY)) {
						cursorX++;
						if (cursorX > camX + viewCols - 2
								&& camX + viewCols < cells.length) {
							camX++;
						}
						appendPathStep(cursorX, cursorY);
					}
				}
				break;

			case Canvas.DOWN:
				if (cursorY < cells[0].length - 1) {
					if (!moving) {
						cursorY++;
						if (cursorY > camY + viewRows - 2
								&& camY + viewRows < cells[0].length) {
							camY++;
						}
						break;
					}
					if (canMoveTo(cursorX, cursorY + 1)) {
						cursorY++;
						if (cursorY > camY + viewRows - 2
								&& camY + viewRows < cells[0].length) {
							camY++;
						}
						appendPathStep(cursorX, cursorY);
					}
				}
				break;

			// Fire
			case Canvas.FIRE:
				// In placement mode FIRE only places a building. By precedence the condition below
				// groups as ((terrain 0 outside kind 5) or (terrain 19..26 at kind 5)) and
				// (visible or kind 2) and an empty cell. This matches the allowed-cursor rule in
				// drawMap.
				if (placementMode) {
					// Place the building chosen in placement mode
					if (((placementKind != 5
							&& getTerrain(cursorX, cursorY) == 0) |
							(placementKind == 5
									&& getTerrain(cursorX, cursorY) >= 19 && getTerrain(
									cursorX, cursorY) <= 26))
							&& isFlag(cursorX, cursorY)
							| placementKind == 2
							&& getType(cursorX, cursorY) == 0) {
						// For the name form below, busy is left true by this method, so keys stay
						// blocked until it is cleared elsewhere.
						busy = true;

						// Kind 3 places wallType as a wall right away; the other kinds ask
						// for a name first.
						if (placementKind == 3) {
							// The wall request sends wallType and the cursor cell. On "ok", reply
							// field 1 is parsed as the new wall's id, and the wall is added to the
							// map and list 6 right away, without waiting for a refresh.
							String response = game.fetchResponse(
									"object.php?j=" + wallType + "&x="
											+ cursorX + "&y=" + cursorY
											+ "&n=" + game.playerName
											+ "&o=zed", 1);
							if (response != null) {
								String[] reply = game.splitString(
										response, ',');
								if (reply[0].compareTo("ok") == 0) {
									game.showMessage(new String[] { Strings.buildingBuiltMessage }, game.messageDelay);
									setType(cursorX, cursorY, 6);
									setOwner(cursorX, cursorY,
											game.playerName);
									addCellToList(6, cursorX, cursorY);
									units[cursorX][cursorY] = new Unit(
											cellLists[6].length - 1,
											"",
											Integer.parseInt(reply[1]),
											300, wallType);
									placementMode = false;
									// The new own wall reveals its surroundings, so visibility is
									// rebuilt at once.
									updateVisibility();
								} else {
									game.showMessage(new String[] { Strings.errorTitle }, game.messageDelay);
								}
							} else {
								game.showMessage(new String[] { Strings.noServerReplyMessage }, game.messageDelay);
							}
							busy = false;
							break;
						}
						// Cities, towers and harbors need a name, so form 2 collects it. The
						// request is made by code outside this method.
						game.showForm(new Option[] {
								new Option(0, Strings.nameLabel),
								new Option(1, "", 10, false) }
								, 2);
						break;
					}
					break;
				}
				if (moving && pathIndex == -1) {
					// FIRE on the start cell cancels the plan. With nothing sent to the server, no
					// moves are spent.
					if (cursorX == selX && cursorY == selY) {
						moving = false;
						path = null;
						selX = -1;
						break;
					}
					// The path includes the start cell, so distance is the number of steps.
					// Example: a start plus 3 steps is 4 entries, distance 3.
					int distance = path.length - 1;

					String module = "";
					// A ship's move goes to the "_l" variant of the move script.
					if (getType(selX, selY) == 5) {
						module = "_l";
					}

					String response = game.fetchResponse(
							("pohyb" + module + ".php?n="
									+ game.playerName + "&i="
									+ units[selX][selY].id + "&t="
									+ distance + "&x=" + cursorX
									+ "&y=" + cursorY + "&x_p=" + selX
									+ "&y_p=" + selY), 4);

					// A null response leaves the plan in place. "ok" spends the moves and starts
					// the animation thread, "battle" opens an attack on the cursor cell from the
					// selected unit, and anything else shows an error.
					if (response != null) {
						if (response.compareTo("ok") == 0) {
							// Moves are taken only after the server accepts the move, one per step.
							moves -= distance;
							game.messageVisible = false;
							game.canvas.repaint();
							MoveExecutorThread moveExec = new MoveExecutorThread(
									game);
							new Thread(moveExec).start();
							moveExec = null;
						} else if (response.compareTo("battle") == 0) {
							startBattle(getOwner(cursorX, cursorY),
									selX, selY, true);
						} else {
							game.showMessage(new String[] { Strings.errorTitle }, game.messageDelay);
						}
					}
					break;
				}

				// Selecting an own army or ship starts planning, with the start cell as path entry
				// 0. canMoveTo's length check counts on that entry. An own city opens screen 2,
				// and an own harbor opens direction menu 7.
				if ((getType(cursorX, cursorY) == 1 | getType(cursorX,
						cursorY) == 5)
						&& getOwner(cursorX, cursorY).compareTo(
								game.playerName) == 0) {
					moving = true;
					selX = cursorX;
					selY = cursorY;

					appendPathStep(selX, selY);
					break;
				} else if (getType(cursorX, cursorY) == 2
						&& getOwner(cursorX, cursorY).compareTo(
								game.playerName) == 0) {
					game.screen = 2;
					break;
				} else if (getType(cursorX, cursorY) == 4
						&& getOwner(cursorX, cursorY).compareTo(
								game.playerName) == 0) {
					game.showMenu(Strings.directionLabels, 7);
				}
				break;

			default:
				break;
		}

		switch (key) {
			// Chat
			case Canvas.KEY_NUM3:
				// Send message to the player under cursor
				if (getOwner(cursorX, cursorY).length() > 0
						&& getOwner(cursorX, cursorY).compareTo(
								game.playerName) != 0) {
					busy = true;
					game.showForm(new Option[] {
							new Option(0, Strings.chatLabel),
							new Option(1, "", 100, false) }
							, 5);
				}
				break;

			// Previous building
			case Canvas.KEY_NUM9:
				// NUM9 and NUM7 step through list 2, the own cities, among type 2 cells. The
				// auxType of -1 matches no cell, since getType returns 0 to 7.
				cycleSelection(2, -1, 2, -1);
				break;

			// Next building
			case Canvas.KEY_NUM7:
				cycleSelection(2, 1, 2, -1);
				break;
			// Next unit
			case Canvas.KEY_STAR:
				// At placement kind 3 the star key cycles the wall type through 6..11.
				if (placementMode && placementKind == 3) {
					// Wall types run 6 to 11, so from 11 the next press wraps to 6.
					wallType++;
					if (wallType > 11) {
						wallType = 6;
					}
					break;
				}
				// Star and pound step through list 0 among own armies (type 1) and ships (type 5).
				cycleSelection(0, 1, 1, 5);
				break;

			// Previous unit
			case Canvas.KEY_POUND:
				cycleSelection(0, -1, 1, 5);
				break;

			// Information screen
			case Canvas.KEY_NUM0:
				String[] data = null;
				if (getType(cursorX, cursorY) == 1) {
					if (getOwner(cursorX, cursorY).compareTo(
							game.playerName) == 0) {
						data = new String[6];
						data[0] = Strings.armyInfoLabels[0]
								+ getOwner(cursorX, cursorY);
						data[1] = Strings.armyInfoLabels[1]
								+ units[cursorX][cursorY].getName();
						data[2] = Strings.armyInfoLabels[2]
								+ units[cursorX][cursorY].count;
						data[3] = Strings.armyInfoLabels[3]
								+ units[cursorX][cursorY].rank;
					} else if (isFlag(cursorX, cursorY)
							&& getTerrain(cursorX, cursorY) != 18) {
						data = new String[5];
						data[0] = Strings.armyInfoLabels[0]
								+ getOwner(cursorX, cursorY);
						data[1] = Strings.armyInfoLabels[1]
								+ units[cursorX][cursorY].getName();
						data[2] = Strings.armyInfoLabels[2]
								+ units[cursorX][cursorY].count;
					} else {
						// A fogged army, or one on terrain 18, shows only the terrain line.
						data = new String[1];
					}
				} else if (getType(cursorX, cursorY) == 2) {
					if (getOwner(cursorX, cursorY).compareTo(
							game.playerName) == 0) {
						// An own city with a chained unit uses 18 lines: 0 to 11 for the city, 12
						// blank, 13 to 15 for the unit, 16 blank and 17 the terrain.
						if (units[cursorX][cursorY].next != null) {
							data = new String[18];
						} else {
							data = new String[14];
						}
						data[0] = Strings.cityInfoLabels[0]
								+ getOwner(cursorX, cursorY);
						data[1] = Strings.cityInfoLabels[1]
								+ units[cursorX][cursorY].getName();
						data[2] = Strings.cityInfoLabels[2]
								+ units[cursorX][cursorY].count;
						data[3] = Strings.cityInfoLabels[3]
								+ units[cursorX][cursorY].rank;
						data[4] = Strings.cityInfoLabels[4]
								+ units[cursorX][cursorY].taxes;
						data[5] = Strings.cityInfoLabels[5]
								+ units[cursorX][cursorY].foodRation;
						data[6] = Strings.cityInfoLabels[6]
								+ units[cursorX][cursorY].food;
						data[7] = Strings.cityInfoLabels[7]
								+ units[cursorX][cursorY].iron;
						data[8] = Strings.cityInfoLabels[8]
								+ units[cursorX][cursorY].farms;
						data[9] = Strings.cityInfoLabels[9]
								+ units[cursorX][cursorY].mines;
						data[10] = Strings.cityInfoLabels[10]
								+ units[cursorX][cursorY].shops;
						data[11] = Strings.cityInfoLabels[11]
								+ units[cursorX][cursorY].barracks;
						if (units[cursorX][cursorY].next != null) {
							data[12] = "";
							data[13] = Strings.armyInfoLabels[1]
									+ units[cursorX][cursorY].next
											.getName();
							data[14] = Strings.armyInfoLabels[2]
									+ units[cursorX][cursorY].next.count;
							data[15] = Strings.armyInfoLabels[3]
									+ units[cursorX][cursorY].next.rank;
						}
					} else {
						data = new String[5];
						data[0] = Strings.cityInfoLabels[0]
								+ getOwner(cursorX, cursorY);
						data[1] = Strings.cityInfoLabels[1]
								+ units[cursorX][cursorY].getName();
						data[2] = Strings.cityInfoLabels[2]
								+ units[cursorX][cursorY].count;
					}
				} else if (getType(cursorX, cursorY) >= 3
						&& getType(cursorX, cursorY) <= 6
						&& isFlag(cursorX, cursorY)) {
					// Visible towers, harbors, ships and walls list their next unit only when
					// owned by the player. That takes 9 lines: 0 to 2, blank 3, unit 4 to 6, blank
					// 7 and terrain 8.
					if (units[cursorX][cursorY].next != null
							&& getOwner(cursorX, cursorY).compareTo(
									game.playerName) == 0) {
						data = new String[9];
					} else {
						data = new String[5];
					}
					data[0] = Strings.unitInfoLabels[0]
							+ getOwner(cursorX, cursorY);
					data[1] = Strings.unitInfoLabels[1]
							+ units[cursorX][cursorY].getName();
					data[2] = Strings.unitInfoLabels[2]
							+ units[cursorX][cursorY].count;
					if (units[cursorX][cursorY].next != null
							&& getOwner(cursorX, cursorY).compareTo(
									game.playerName) == 0) {
						data[3] = "";
						data[4] = Strings.armyInfoLabels[1]
								+ units[cursorX][cursorY].next
										.getName();
						data[5] = Strings.armyInfoLabels[2]
								+ units[cursorX][cursorY].next.count;
						data[6] = Strings.armyInfoLabels[3]
								+ units[cursorX][cursorY].next.rank;
					}
				} else {
					data = new String[1];
				}
				// For a one-line array this guard skips the blank, and slot 0 gets the terrain.
				if (data.length > 1) {
					data[data.length - 2] = "";
				}
				data[data.length - 1] = Strings.backgroundLabel
						+ Strings.terrainNames[getTerrain(cursorX, cursorY)];

				game.showMessage(data, 0);
				break;

			// Cancel or demolish
			case Canvas.KEY_NUM1:
				// NUM1 first cancels a planned move. Otherwise it leaves placement above kind 2,
				// or it opens direction menu 6 for an own ship carrying a unit.
				if (moving) {
					moving = false;
					path = null;
					selX = -1;
					break;
				}
				// Kind 2 cannot be left this way.
				if (placementMode && placementKind > 2) {
					placementMode = false;
					break;
				}
				if (getType(cursorX, cursorY) == 5
						&& getOwner(cursorX, cursorY).compareTo(
								game.playerName) == 0
						&& units[cursorX][cursorY].next != null) {
					game.showMenu(Strings.directionLabels, 6);
					break;
				}
				// Own cities, towers, harbors and walls can be demolished through confirm form 8.
				// Ships, type 5, are left out.
				if (getType(cursorX, cursorY) > 1
						&& getType(cursorX, cursorY) != 5
						&& getOwner(cursorX, cursorY).compareTo(
								game.playerName) == 0) {
					game.showForm(new Option[] { new Option(0, Strings.demolishConfirmMessage) }
							, 8);
				}
				break;
		}
		// Every key that got past busy ends with a collection and a repaint.
		System.gc();
		game.canvas.repaint();
	}

	/**
	 * Move cursor selection to the next unit or building.
	 */
	public void cycleSelection(int cellType, int delta, int requiredType,
			int auxType) {
		// Any planned move is dropped first, so cycling never leaves a stale path.
		if (moving) {
			moving = false;
			path = null;
			selX = -1;
		}

		if (getOwner(cursorX, cursorY).compareTo(game.playerName) == 0
				&& (
				getType(cursorX, cursorY) == requiredType |
				getType(cursorX, cursorY) == auxType)) {
			// From an own unit of the wanted kind, this steps by delta through its list with
			// wrap-around, using the list index held in the unit's listIndex. Example: 4 entries,
			// index 3 and delta +1 go to 0.
			int nextIndex = units[cursorX][cursorY].listIndex + delta;
			if (nextIndex > cellLists[cellType].length - 1) {
				nextIndex = 0;
			} else if (nextIndex < 0) {
				nextIndex = cellLists[cellType].length - 1;
			}
			cursorX = cellLists[cellType][nextIndex][0];
			cursorY = cellLists[cellType][nextIndex][1];
		} else if (cellLists != null && cellLists[cellType] != null
				&& cellLists[cellType].length > 0) {
			cursorX = cellLists[cellType][0][0];
			cursorY = cellLists[cellType][0][1];
		}
		// The camera is recentred on the new cursor even if it did not move.
		centerCamera();
	}

	/**
	 * Refresh map data from the server while in game.
	 */
	public void refresh() {
		// The planned path is dropped, because cells may change under it.
		path = null;

		String response = null;
		// Retries without limit, like run. The reply is either "battle;enemy;x;y" or records in
		// run's format, plus code 51 for stats.
		while (response == null) {
			response = game.fetchResponse(
					"refresh.php?n=" + game.playerName, -1);
		}

		String[] parts = game.splitString(
				response, ';');
		response = null;

		boolean noBattle = parts[0].compareTo("battle") != 0;
		if (noBattle) {
			int count = parts.length;
			// Per list, this collects the indexes the reply confirms. Any list entry not collected
			// is removed by the sweep after the loop.
			byte[][] updatedLists = new byte[7][];
			for (int idx = 0; idx < count; idx++) {
				// Each record has its own try, so a bad record is shown for 10 seconds and the
				// rest still apply.
				try {
					System.gc();
					String[] data = game.splitString(parts[idx], ',');
					int code = Integer.parseInt(data[0]);
					int unitId = -1;
					int newX = 0;
					int newY = 0;
					if (code < 9) {
						unitId = Integer.parseInt(data[1]);
						newX = Integer.parseInt(data[4]);
						newY = Integer.parseInt(data[5]);
					}
					switch (code) {
						// Army unit
						case 1:
							// On a find, searchIndex equals idx1. A moved army clears its old
							// cell, then takes the new cell if it is empty or not the player's.
							// Otherwise it is chained under the player's object there and its
							// entry is removed.
							short idx1 = findIndex(0, unitId, 1);
							if (idx1 > -1) {
								if (cellLists[0][searchIndex][0] != newX
										| cellLists[0][searchIndex][1] != newY) {
									// Update unit pointer
									units[cellLists[0][searchIndex][0]][cellLists[0][searchIndex][1]] = null;
									setType(cellLists[0][searchIndex][0],
											cellLists[0][searchIndex][1], 0);
									setOwner(cellLists[0][searchIndex][0],
											cellLists[0][searchIndex][1], null);
									if (getType(newX, newY) == 0
											| getOwner(newX, newY)
													.compareTo(
															game.playerName) != 0) {
										setType(newX, newY, 1);
										setOwner(newX, newY, data[3]);

										units[newX][newY] = new Unit(
												idx1, data[2],
												unitId,
												Integer.parseInt(data[6]),
												Integer.parseInt(data[7]));

										cellLists[0][searchIndex][0] = (byte) newX;
										cellLists[0][searchIndex][1] = (byte) newY;
									} else {
										units[newX][newY].next = new Unit(
												idx1, data[2],
												unitId,
												Integer.parseInt(data[6]),
												Integer.parseInt(data[7]));

										removeCellFromList(0, idx1);
									}
								}
								// The index is recorded even when the army stays put, so the sweep
								// keeps its entry.
								updatedLists[0] = appendByte(updatedLists[0], idx1);
							} else {
								// An own army missing from list 0 is only chained under an object
								// at its reported cell. With no object there, the record changes
								// nothing.
								if (units[newX][newY] != null) {
									units[newX][newY].next = new Unit(
											idx1, data[2],
											unitId,
											Integer.parseInt(data[6]),
											Integer.parseInt(data[7]));
								}
							}
							break;
						// Enemy army unit
						case 2:
							// A new enemy army on an empty cell gets a new list 1 entry and is
							// confirmed. On an occupied cell it is chained under the occupant with
							// a listIndex of the list's last index.
							short idx2 = findIndex(1, unitId, 1);
							if (idx2 > -1) {
								updatedLists[1] = appendByte(updatedLists[1], idx2);
							}
							if (idx2 == -1) {
								if (getType(newX, newY) == 0) {
									setType(newX, newY, 1);
									setOwner(newX, newY, data[3]);
									addCellToList(1, newX, newY);

									units[newX][newY] = new Unit(
											cellLists[1].length - 1, data[2],
											unitId, Integer.parseInt(data[6]));
									updatedLists[1] = appendByte(updatedLists[1],
											(cellLists[1].length - 1));
								} else {
									units[newX][newY].next = new Unit(
											cellLists[1].length - 1, data[2],
											unitId,
											Integer.parseInt(data[6]));
								}
							} else {
								if (cellLists[1][searchIndex][0] != newX
										| cellLists[1][searchIndex][1] != newY) {
									// A moved enemy army takes the new cell unless that cell holds
									// an object of the same owner as the army's old cell. In that
									// case it is chained there with listIndex -1 and its entry
									// removed.
									if (getType(newX, newY) == 0
											| getOwner(newX, newY).compareTo(
													getOwner(cellLists[1][searchIndex][0],
															cellLists[1][searchIndex][1])) != 0) {
										units[cellLists[1][searchIndex][0]][cellLists[1][searchIndex][1]] = null;
										setType(cellLists[1][searchIndex][0],
												cellLists[1][searchIndex][1], 0);
										setOwner(cellLists[1][searchIndex][0],
												cellLists[1][searchIndex][1], null);
										setType(newX, newY, 1);
										setOwner(newX, newY, data[3]);

										units[newX][newY] = new Unit(
												idx2, data[2],
												unitId,
												Integer.parseInt(data[6]));
										cellLists[1][searchIndex][0] = (byte) newX;
										cellLists[1][searchIndex][1] = (byte) newY;
									} else {
										units[cellLists[1][searchIndex][0]][cellLists[1][searchIndex][1]] = null;
										setType(cellLists[1][searchIndex][0],
												cellLists[1][searchIndex][1], 0);
										setOwner(cellLists[1][searchIndex][0],
												cellLists[1][searchIndex][1], null);

										units[newX][newY].next = new Unit(
												-1, data[2], unitId,
												Integer.parseInt(data[6]));
										removeCellFromList(1, idx2);
									}
								}
							}
							break;
						// City
						case 3:
							// Buildings are looked up by id. Cities and harbors accept any cell
							// type (-1), towers need type 3 and walls type 6. Type, owner and Unit
							// are rewritten at the reported cell, and an entry is added if none
							// matched.
							short idx3 = findIndex(2, unitId, -1);
							setType(newX, newY, 2);
							setOwner(newX, newY, data[3]);
							int idx31 = idx3;
							if (idx3 == -1) {
								addCellToList(2, newX, newY);
								idx31 = cellLists[2].length - 1;
							}
							units[newX][newY] = new Unit(idx31,
									data[2],
									Integer.parseInt(data[1]),
									Integer.parseInt(data[6]),
									Integer.parseInt(data[7]),
									Integer.parseInt(data[8]),
									Integer.parseInt(data[9]),
									Integer.parseInt(data[10]),
									Integer.parseInt(data[11]),
									Integer.parseInt(data[12]),
									Integer.parseInt(data[13]),
									Integer.parseInt(data[14]),
									Integer.parseInt(data[15]));
							updatedLists[2] = appendByte(updatedLists[2], idx31);
							break;
						// Enemy City
						case 4:
							short idx4 = findIndex(3, unitId, -1);
							setType(newX, newY, 2);
							setOwner(newX, newY, data[3]);
							int idx41 = idx4;
							if (idx4 == -1) {
								addCellToList(3, newX, newY);
								idx41 = cellLists[3].length - 1;
							}
							units[newX][newY] = new Unit(idx41,
									data[2],
									Integer.parseInt(data[1]),
									Integer.parseInt(data[6]));
							updatedLists[3] = appendByte(updatedLists[3], idx41);
							break;
						// Harbor
						case 5:
							short idx5 = findIndex(4, unitId, -1);
							setType(newX, newY, 4);
							setOwner(newX, newY, data[3]);
							int idx51 = idx5;
							if (idx5 == -1) {
								addCellToList(4, newX, newY);
								idx51 = cellLists[4].length - 1;
							}
							units[newX][newY] = new Unit(idx51,
									data[2],
									Integer.parseInt(data[1]),
									Integer.parseInt(data[6]));
							updatedLists[4] = appendByte(updatedLists[4], idx51);
							break;
						// Tower
						case 6:
							short idx6 = findIndex(5, unitId, 3);
							setType(newX, newY, 3);
							setOwner(newX, newY, data[3]);
							int idx61 = idx6;
							if (idx6 == -1) {
								addCellToList(5, newX, newY);
								idx61 = cellLists[5].length - 1;
							}
							units[newX][newY] = new Unit(idx61,
									data[2],
									Integer.parseInt(data[1]),
									Integer.parseInt(data[6]));
							updatedLists[5] = appendByte(updatedLists[5], idx61);
							break;
						// Ship
						case 7:
							// Ships go through updateUnitList, into list 0 when the owner is the
							// player and list 1 otherwise.
							if (data[3].compareTo(game.playerName) == 0) {
								updatedLists[0] = updateUnitList(0, updatedLists[0],
										unitId, newX, newY, data);
							} else {
								updatedLists[1] = updateUnitList(1, updatedLists[1],
										unitId, newX, newY, data);
							}
							break;
						// Wall
						case 8:
							short idx8 = findIndex(6, unitId, 6);
							setType(newX, newY, 6);
							setOwner(newX, newY, data[3]);
							int idx81 = idx8;
							if (idx8 == -1) {
								addCellToList(6, newX, newY);
								idx81 = cellLists[6].length - 1;
							}
							units[newX][newY] = new Unit(idx81,
									data[2],
									Integer.parseInt(data[1]),
									Integer.parseInt(data[6]),
									Integer.parseInt(data[7]));
							updatedLists[6] = appendByte(updatedLists[6], idx81);
							break;
						// Chat message(s)
						case 50:
							addMessage(data[1] + ": " + data[2]);
							break;
						// My stats
						case 51:
							// Stats arrive in the same order as run's info fields 1 to 6.
							gold = Integer.parseInt(data[1]);
							moves = Integer.parseInt(data[2]);
							ironSellPrice = Integer.parseInt(data[3]);
							foodSellPrice = Integer.parseInt(data[4]);
							ironBuyPrice = Integer.parseInt(data[5]);
							foodBuyPrice = Integer.parseInt(data[6]);
							break;
						default:
							break;
					}
				} catch (Exception e) {
					String message = "ERROR: 'update' [TMP=" + parts[idx] + "]: "
							+ e.getClass().getName();
					if (e.getMessage() != null) {
						message += " " + e.getMessage();
					}
					System.out.println(message);
					game.showMessage(new String[] { message }, 10000);
				}
			}

			try {
				// Lists 0 and 1 are swept twice, once for armies and once for ships. Each sweep
				// sets the indexes it consumes to -1 and lowers those above any removal, so the
				// second sweep still lines up with the shortened list.
				removeCellsOfType(updatedLists[0], 0, 1, false);
				removeCellsOfType(updatedLists[1], 1, 1, true);
				removeCellsOfType(updatedLists[0], 0, 5, false);
				removeCellsOfType(updatedLists[1], 1, 5, true);
				removeCellsOfType(updatedLists[2], 2, 2, false);
				removeCellsOfType(updatedLists[3], 3, 2, true);
				removeCellsOfType(updatedLists[4], 4, 4, false);
				removeCellsOfType(updatedLists[5], 5, 3, false);
				removeCellsOfType(updatedLists[6], 6, 6, false);
			} catch (Exception e) {
				String message = "ERROR: 'smaz': " + e.getClass().getName();
				if (e.getMessage() != null) {
					message += " " + e.getMessage();
				}
				System.out.println(message);
				game.showMessage(new String[] { message }, 10000);
			}
			updatedLists = null;

			// With no own city left the player returns to placement kind 2, the same state run sets
			// for a player reported as "n".
			if (cellLists[2] == null) {
				placementMode = true;
				placementKind = 2;
			}

			game.messageVisible = false;
			game.messageLines = null;

			response = null;
			parts = null;
			System.gc();

			// The reply may move, add or remove own objects, so visibility is rebuilt after the
			// sweep.
			updateVisibility();

			game.screen = 1;
			game.canvas.repaint();
		} else {
			// A "battle" reply starts a defence, attack false, using the enemy name and x, y
			// fields. That goes straight to the formation screen.
			startBattle(
					parts[1],
					(byte) Integer.parseInt(parts[2]),
					(byte) Integer.parseInt(parts[3]),
					false);
		}
	}

	/**
	 * Find an index for an existing unit.
	 */
	public short findIndex(int cellType, int id, int requiredType) {
		// A null list returns -1 without touching searchIndex.
		if (cellLists[cellType] == null) {
			return -1;
		}

		int length = cellLists[cellType].length;
		short foundIndex = -1;
		// searchIndex is set at the top of each pass, and the loop breaks before the next update
		// once a match is found. On success it equals the returned index; on failure it ends at
		// length - 1.
		searchIndex = -1;
		for (int idx = 0; idx < length; idx++) {
			if (foundIndex != -1) {
				break;
			}
			searchIndex = (short) idx;

			try {
				// This compares the unit's id with the id passed in. A requiredType of -1
				// accepts any cell type, which is how cities, enemy cities and harbors are looked
				// up.
				if (units[cellLists[cellType][idx][0]][cellLists[cellType][idx][1]].id == id
						&& (requiredType == -1 | getType(
								cellLists[cellType][idx][0],
								cellLists[cellType][idx][1]) == requiredType)) {
					foundIndex = (short) idx;
				}
			} catch (Exception e) {
				String message = "ERROR: 'existuje' [X="
						+ cellLists[cellType][idx][0] + ",Y="
						+ cellLists[cellType][idx][1] + ",Type="
						+ requiredType + ",ID=" + id + "]: "
						+ e.getClass().getName();

				if (e.getMessage() != null) {
					message += " " + e.getMessage();
				}
				System.out.println(message);
				game.showMessage(new String[] { message }, 10000);
			}
		}
		return foundIndex;
	}

	/**
	 * Update entries in a unit list array after movement.
	 */
	public byte[] updateUnitList(int cellType, byte[] indices, int id,
		int newX, int newY, String[] unitData) {
		// Ship variant of the refresh update. The reported cell is marked as a ship with the new
		// owner before the lookup result is used.
		short idx = findIndex(cellType, id, 5);
		setType(newX, newY, 5);
		setOwner(newX, newY, unitData[3]);
		if (idx > -1) {
			indices = appendByte(indices, idx);
		}
		// An unknown ship gets a new entry at the end of the list, and that index is confirmed. A
		// known ship that stayed put is only confirmed, and its Unit is not rebuilt.
		if (idx == -1) {
			addCellToList(cellType, newX, newY);

			units[newX][newY] = new Unit(cellLists[cellType].length - 1,
					unitData[2],
					Integer.parseInt(unitData[1]),
					Integer.parseInt(unitData[6]));
			indices = appendByte(indices, cellLists[cellType].length - 1);
		} else if (cellLists[cellType][searchIndex][0] != newX
				| cellLists[cellType][searchIndex][1] != newY) {
			// A moved ship's new Unit keeps the old listIndex. The old cell is then cleared and
			// the entry is rewritten in place, so list order stays unchanged.
			byte oldCellId = units[cellLists[cellType][searchIndex][0]][cellLists[cellType][searchIndex][1]].listIndex;

			units[newX][newY] = new Unit(oldCellId,
					unitData[2],
					Integer.parseInt(unitData[1]),
					Integer.parseInt(unitData[6]));

			units[cellLists[cellType][searchIndex][0]][cellLists[cellType][searchIndex][1]] = null;
			setType(cellLists[cellType][searchIndex][0],
					cellLists[cellType][searchIndex][1], 0);
			setOwner(cellLists[cellType][searchIndex][0],
					cellLists[cellType][searchIndex][1], null);

			cellLists[cellType][searchIndex][0] = (byte) newX;
			cellLists[cellType][searchIndex][1] = (byte) newY;
		}
		// The array may be newly allocated, so callers must store the returned value.
		return indices;
	}

	/**
	 * Append an index to a byte array.
	 */
	public byte[] appendByte(byte[] indices, int index) {
		System.gc();
		byte[] result = null;
		// Grows by one per call, copying the old entries. Example: [2, 5] with 7 gives [2, 5, 7].
		// The index is cast to byte, so values above 127 wrap negative.
		if (indices == null) {
			result = new byte[1];
			result[0] = (byte) index;
		} else {
			result = new byte[indices.length + 1];
			System.arraycopy(indices, 0, result, 0, indices.length);
			result[indices.length] = (byte) index;
		}
		System.gc();
		return result;
	}

	/**
	 * Append a new movement step to the current path.
	 */
	public void appendPathStep(int x, int y) {
		System.gc();
		byte[][] newPath;

		// Entry 0 is the start cell, added when selection begins. Each later entry is one accepted
		// step.
		if (path == null) {
			newPath = new byte[1][];
			newPath[0] = new byte[] { (byte) x, (byte) y };
		} else {
			byte[][] oldPath = path;
			newPath = new byte[oldPath.length + 1][2];
			System
					.arraycopy(oldPath, 0, newPath, 0,
							oldPath.length);
			newPath[oldPath.length] = new byte[] { (byte) x, (byte) y };
		}
		path = newPath;
		newPath = null;
		System.gc();
	}

	/**
	 * Register a cell position in the client-side unit lists.
	 */
	public void addCellToList(int listId, int x, int y) {
		System.gc();
		// New entries always go at the end, so callers take length - 1 as the new entry's index
		// and store it as listIndex.
		if (cellLists[listId] == null) {
			cellLists[listId] = new byte[1][];
			cellLists[listId][0] = new byte[] { (byte) x, (byte) y };
		} else {
			byte[][] oldList = cellLists[listId];
			cellLists[listId] = new byte[oldList.length + 1][2];
			System
					.arraycopy(oldList, 0, cellLists[listId], 0, oldList.length);
			cellLists[listId][oldList.length] = new byte[] { (byte) x,
					(byte) y };
			oldList = null;
		}
		System.gc();
	}

	/**
	 * Remove a cell position from the client-side unit lists.
	 */
	public void removeCellFromList(int listId, int index) {
		System.gc();
		if (cellLists[listId] == null) {
			return;
		}
		// Later entries shift down one and the list is copied into a one-shorter array. The inner
		// {x, y} arrays are moved, not copied. Example: [A, B, C] without index 0 becomes [B, C],
		// with B renumbered 0 and C 1.
		if (cellLists[listId].length > 1) {
			for (int i = index + 1; i < cellLists[listId].length; i++) {
				cellLists[listId][i - 1] = cellLists[listId][i];
			}
			byte[][] oldList = cellLists[listId];
			cellLists[listId] = new byte[oldList.length - 1][2];
			System
					.arraycopy(oldList, 0, cellLists[listId], 0,
							cellLists[listId].length);
			oldList = null;
			System.gc();

			// Each Unit's listIndex holds its position in its list. Entries after the removed one
			// have moved down, so their units are renumbered to keep cycleSelection and the sweep
			// pointing at the right cell.
			for (int i = index; i < cellLists[listId].length; i++) {
				try {
					units[cellLists[listId][i][0]][cellLists[listId][i][1]].listIndex = (byte) i;
				} catch (Exception e) {
					String message = "ERROR: 'delPozice' [X="
							+ cellLists[listId][i][0] + ",Y="
							+ cellLists[listId][i][1] + ",P="
							+ listId + "]: "
							+ e.getClass().getName() + " "
							+ e.getMessage();

					if (e.getMessage() != null) {
						message += " " + e.getMessage();
					}
					System.out.println(message);
					game.showMessage(new String[] { message }, 10000);
				}
			}
		} else {
			// A one-entry list becomes null whatever index was passed. Every reader here treats
			// null as an empty list.
			cellLists[listId] = null;
		}
		System.gc();
	}

	/**
	 * Remove cells of a type based on the sync index list.
	 */
	public void removeCellsOfType(byte[] indices, int listId,
			int typeId, boolean opponent) {
		// A null list has nothing to sweep, and the indices array is left unchanged.
		if (cellLists[listId] == null) {
			return;
		}

		for (int i = 0; i < cellLists[listId].length; i++) {
			try {
				byte x = cellLists[listId][i][0];

				byte y = cellLists[listId][i][1];

				// Building types check every entry whatever its cell now holds. Types 1 and 5
				// check only entries whose cell still has that type, so armies and ships in a
				// shared list are swept separately.
				if (getType(x, y) == typeId | typeId == 2
						| typeId == 4 | typeId == 3 | typeId == 6) {
					boolean found = false;
					if (indices != null) {
						for (int t = 0; t < indices.length
								&& !found; t++) {
							if (indices[t] == i) {
								found = true;
								indices[t] = -1;
							}
						}
					}
					// An unconfirmed entry is always removed from the list. Its cell is cleared
					// only if the type still matches and it is a tower, harbor or wall, or its
					// owner falls on the side named by opponent.
					if (!found) {
						System.out.print("MAZANI X=" + x + " Y=" + y
								+ " FG=" + typeId
								+ " VLASTNIK(V_MAPE)="
								+ getOwner(x, y) + " ENEMY=" + opponent);

						if (getType(x, y) == typeId
								&& (typeId == 3
										| typeId == 4
										| typeId == 6
										| (opponent &&
										getOwner(x, y).compareTo(game.playerName) != 0) | (!opponent &&
										getOwner(x, y).compareTo(game.playerName) == 0))) {
							System.out.print(" I_V_MAPE");
							units[x][y] = null;
							setOwner(x, y, null);
							setType(x, y, 0);
						}
						System.out.println();
						removeCellFromList(listId, i);

						// The remaining indices above i are lowered to follow the shift. Example:
						// indices [-1, 2] after removing entry 1 become [-1, 1], so the old entry
						// 2, now at 1, is still found.
						if (indices != null) {
							for (int t = 0; t < indices.length; t++) {
								if (indices[t] > i) {
									indices[t]--;
								}
							}
						}
						// Re-check the entry that moved into this index
						i--;
						// Removing the last entry nulls the list, so the sweep ends here.
						if (cellLists[listId] == null) {
							return;
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Update visibility flags after a map change.
	 */
	public void updateVisibility() {
		// Visibility is rebuilt from scratch: all flags are cleared first. Then each own object
		// reveals a square of radius game.sightRanges[type - 1] around itself, clipped to the map.
		// Example: radius 2 at (5, 5) reveals x and y 3..7.
		int width = cells.length;
		int height = cells[0].length;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				setFlag(x, y, false);
			}
		}
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int type = getType(x, y);
				if (type > 0
						&& getOwner(x, y).compareTo(game.playerName) == 0) {
					// The radius comes from game.sightRanges indexed by type - 1. The upper bounds
					// are clipped here, and the lower bounds inside the loop.
					int maxX = x + game.sightRanges[type - 1]
									  + 1;
					if (maxX > width) {
						maxX = width;
					}
					int maxY = y + game.sightRanges[type - 1]
									  + 1;
					if (maxY > height) {
						maxY = height;
					}
					for (int t = x - game.sightRanges[type
													   - 1]; t < maxX; t++) {
						for (int u = y - game.sightRanges[type
														   - 1]; u < maxY; u++) {
							if (t >= 0 && u >= 0) {
								setFlag(t, u, true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Store the cell type in the packed map cell.
	 */
	public void setType(int x, int y, int type) {
		// CELL bits: [15..9 owner] [8 visible] [7..3 terrain] [2..0 type]

		// Create a cell reset mask
		int clearMask = 0xFFF8;
		// type must be 0..7, or it spills into the terrain bits. Example: owner index 2, visible,
		// terrain 5 and type 1 pack to (2 << 9) | (1 << 8) | (5 << 3) | 1 = 1321.
		cells[x][y] &= clearMask;

		// The compound assignment narrows back to short, so only the low 16 bits of the mask
		// matter.
		cells[x][y] |= type;
	}

	/**
	 * Read the cell type from the packed map cell.
	 */
	public int getType(int x, int y) {
		// The low three bits give a type from 0 to 7. Example: 1321 & 7 = 1.
		return cells[x][y] & 0x7;
	}

	/**
	 * Store the terrain id in the packed map cell.
	 */
	public void setTerrain(int x, int y, int terrain) {
		// This keeps the owner, visibility and type bits. terrain must be 0..31, or it spills into
		// the visibility bit.
		int clearMask = 0xFF07;
		cells[x][y] &= clearMask;
		cells[x][y] |= terrain << 3;
	}

	/**
	 * Read the terrain id from the packed map cell.
	 */
	public int getTerrain(int x, int y) {
		// Bits 3 to 7 give 0 to 31. Example: 1321 & 0xF8 = 40, and 40 >> 3 = 5.
		return (cells[x][y] & 0xF8) >> 3;
	}

	/**
	 * Set or clear the cell visibility flag.
	 */
	public void setFlag(int x, int y, boolean visible) {
		int value = 0;
		if (visible) {
			value = 1;
		}

		// Only bit 8 changes. The owner, terrain and type bits stay as they were.
		int clearMask = 0xFEFF;
		cells[x][y] &= clearMask;
		cells[x][y] |= (value << 8);
	}

	/**
	 * Check whether the cell visibility flag is set.
	 */
	public boolean isFlag(int x, int y) {
		boolean visible = false;
		// Bit 8 shifted down is 0 or 1. Example: 1321 & 256 = 256, so the cell is visible.
		if ((cells[x][y] & 256) >> 8 == 1) {
			visible = true;
		}
		return visible;
	}

	/**
	 * Store the owner index for a cell.
	 */
	public void setOwner(int x, int y, String owner) {
		// null maps to index 0, the empty slot, without creating the owners array. Any other name
		// is found by linear scan or appended, so each name gets one index for the whole session.
		int index = -1;
		if (owner == null) {
			index = 0;
		} else {
			if (this.owners != null) {
				for (int i = 0; i < this.owners.length; i++) {
					if (owner.compareTo(this.owners[i]) == 0) {
						index = i;

					}
				}
			}
			if (index == -1) {
				if (this.owners == null) {
					// The first owner creates the table with the empty string at slot 0, so that
					// getOwner of an unowned cell returns "".
					this.owners = new String[] { "", owner };
					index = 1;
				} else {
					String[] oldOwners = this.owners;
					this.owners = new String[oldOwners.length + 1];
					System.arraycopy(oldOwners, 0, this.owners, 0,
							oldOwners.length);
					this.owners[oldOwners.length] = owner;
					index = oldOwners.length;
				}
			}
		}

		// Seven owner bits remain after the 9 low bits, so indexes 0 to 127 fit. Higher bits are
		// lost when the value is narrowed back to short.
		int clearMask = 0x01FF; // "111111111"
		cells[x][y] &= clearMask;
		cells[x][y] |= (index << 9);
	}

	/**
	 * Get the owner name for a cell.
	 */
	public String getOwner(int x, int y) {
		if (this.owners != null) {
			// The short is sign-extended to int, and the mask 0xFE00 keeps just the seven owner
			// bits. Example: 1321 & 0xFE00 = 1024, and 1024 >> 9 = 2.
			return this.owners[(cells[x][y] & 0xFE00) >> 9];
		}
		// Before any owner is set, every cell reads as owned by nobody.
		return "";
	}

	/**
	 * Add a new chat message to the overlay stack.
	 */
	public void addMessage(String message) {
		// The new message goes first and older ones shift up one. The whole array is then
		// rewrapped, which may split long lines into more entries.
		if (this.messages == null) {
			this.messages = new String[1];
		} else {
			String[] oldMessages = this.messages;
			this.messages = new String[oldMessages.length + 1];
			System.arraycopy(oldMessages, 0, this.messages, 1,
					oldMessages.length);
		}
		this.messages[0] = message;
		this.messages = game.wrapText(this.messages);
		// The timer restarts on every message, so the whole stack stays up until displayLength
		// seconds after the newest one.
		messageTime = System.currentTimeMillis();
	}

	/**
	 * Start a battle sequence for the given enemy.
	 */
	public void startBattle(String enemy, byte enemyX, byte enemyY,
			boolean attack) {
		System.gc();
		// -1 hides the progress bar in drawMenu until the battle updates it.
		game.battleMeter = -1;
		game.fireHeld = false;
		this.enemyX = enemyX;
		this.enemyY = enemyY;
		ourUnit = units[enemyX][enemyY];
		enemyName = enemy;
		attacking = attack;
		selectedSlot = 0;
		game.messageVisible = false;
		int buildingAtCursor = getType(cursorX, cursorY);
		// A reported battle, or an attack on an army under the cursor, goes to formation choice,
		// screen 3, with selectedMode 1. Other attacks are settled by a server call on the cursor
		// cell.
		if (!attacking | buildingAtCursor == 1) {
			selectedMode = 1;
			game.screen = 3;
			game.canvas.repaint();
		} else {
			game
					.showMessage(new String[] { Strings.syncingMessage },
							-1);
			// Each target type has its own battle script. For a cursor type outside 2 to 6, only
			// the status message is shown.
			if (buildingAtCursor >= 2 && buildingAtCursor <= 6) {
				String response = null;
				String type = "";
				switch (buildingAtCursor) {
					case 2:
						type = "mesto";
						break;
					case 3:
						type = "veze";
						break;
					case 4:
						type = "pristavy";
						break;
					case 5:
						type = "lode";
						break;
					case 6:
						type = "zdi";
						break;
				}
				// This also retries without limit, and keys are not blocked by busy during the
				// call.
				while (response == null) {
					response = game.fetchResponse(
							("boj_" + type + ".php?n="
									+ game.playerName + "&x="
									+ cursorX + "&y="
									+ cursorY), 2);
				}
				if (response != null) {
					String[] checkReply = game.splitString(
							response, ',');
					// On "ok", field 1 is compared with one fixed word that means a loss; any
					// other value is a win. selectedMode takes the target type, which drawBattle
					// uses to choose what to show.
					if (checkReply[0].compareTo("ok") == 0) {
						if (checkReply[1].compareTo("prohral") == 0) {
							playerWon = false;
						} else {
							playerWon = true;
						}
						game.messageVisible = false;
						ourFormation = selectedSlot + 1;
						selectedMode = buildingAtCursor;
						// The target's count and rank are copied for the result screen.
						enemyUnit = new Unit(-1, "",
								-1,
								units[cursorX][cursorY].count,
								units[cursorX][cursorY].rank);
						game.screen = 4;
						game.canvas.repaint();
					} else {
						game.showMessage(new String[] { Strings.errorTitle }, game.messageDelay);
					}
				}
			}
		}
	}

	/**
	 * Check whether the current path can move to the target cell.
	 */
	public boolean canMoveTo(int x, int y) {
		// Every refusal returns false. A step is allowed only onto a visible cell, from a cursor
		// cell that is the player's or ownerless. So once the path enters a foreign-owned cell, no
		// further step is accepted.
		boolean canMove = false;
		int type = getType(x, y);
		int terrain = getTerrain(x, y);
		String owner = getOwner(x, y);
		if (isFlag(x, y)) {
			if (getOwner(cursorX, cursorY).compareTo(
					game.playerName) == 0
					| getOwner(cursorX,
							cursorY).length() == 0) {
				// The path includes the start cell, so path.length is the distance after taking
				// this step, and moves must cover it. Example: the start plus two steps (length 3)
				// with moves 3 allows a third step.
				if (moves >= path.length) {
					// An army may step onto an enemy army, an own ship with no passenger on
					// terrain 19 to 27, an own city with no unit inside or any enemy city, an
					// enemy tower or wall, or an empty cell of terrain 0, 13, 15 or 18.
					if (getType(selX, selY) == 1) {
						if (type == 1
								&& owner.compareTo(game.playerName) != 0) {
							canMove = true;
						} else if (type == 5) { // Ship
							if (owner.compareTo(game.playerName) == 0) {
								if (terrain >= 19 && terrain <= 27
										&& units[x][y].next == null
										&& owner.compareTo(game.playerName) == 0) {
									canMove = true;
								}
							}
						} else if (type == 2) { // City
							if ((units[x][y].next == null
									&& owner.compareTo(game.playerName) == 0)
									| owner.compareTo(game.playerName) != 0) {
											canMove = true;
										}
						} else if (type == 3 // Tower
														&&
										owner.compareTo(game.playerName) != 0) {
											canMove = true;
										} else if (type == 6 && // Wall
										owner.compareTo(game.playerName) != 0) {
											canMove = true;
										} else if (type == 0
														&& (terrain == 0 | terrain == 13
														| terrain == 15 | terrain == 18)) {
																			canMove = true;
																		}
					} else if (getType(selX,
							selY) == 5) {
						// A ship stays on terrain 19 to 27 and may enter an empty cell, an enemy
						// ship or an enemy harbor there.
						if (terrain >= 19 && terrain <= 27) {
							if (type == 0) { // Empty cell
												canMove = true;
											} else if (type == 5 && // Ship
															owner.compareTo(game.playerName) != 0) {
																		canMove = true;
																	} else if (type == 4 && // Harbor
																	owner.compareTo(game.playerName) != 0) {
																								canMove = true;
																							}
						}
					}
				}
			}
		}
		return canMove;
	}
}
