/*
 * Stores the game settings in the record store "BOSnastaveni", one record per value, in a fixed
 * order: sound, name, password, refresh interval, display length, animation. saveSettings deletes
 * and recreates the store, then appends each value through the write helpers. loadSettings opens
 * the store, resets recordIndex to 1 and reads the values back in the same order, and each read
 * helper advances the index. All record-store and stream exceptions are swallowed.
 */
package unnamed;

import Calvetor.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SettingsStore
{
  /**
   * The helpers use this store and need it opened first by saveSettings or loadSettings.
   */
  private RecordStore recordStore = null;
  private Main game;
  /**
   * The id of the next record to read. Record ids in a new store start at 1, so record n holds the
   * n-th saved value.
   */
  private int recordIndex;

  public void saveSettings()
  {
    try
    {
      // Deleting first makes the new store's ids start again at 1, which matches the order
      // loadSettings expects. A store that does not exist is ignored.
      RecordStore.deleteRecordStore("BOSnastaveni");
    } catch (RecordStoreNotFoundException e) {
    }
    catch (RecordStoreException e) {
    }
    try {
      this.recordStore = RecordStore.openRecordStore("BOSnastaveni", true);
      writeBoolean(this.game.soundOption);
      writeString(this.game.playerName);
      writeString(this.game.password);
      writeByte(this.game.refreshInterval);
      writeByte(this.game.displayLength);
      writeBoolean(this.game.animationOn);
      this.recordStore.closeRecordStore();
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  public void loadSettings()
  {
    try
    {
      // The store is opened without create, so when nothing has been saved the game fields keep
      // their current values.
      this.recordStore = RecordStore.openRecordStore("BOSnastaveni", false);
      this.recordIndex = 1;
      this.game.soundOption = readBoolean();
      this.game.playerName = readString();
      this.game.password = readString();
      this.game.refreshInterval = readByte();
      this.game.displayLength = readByte();
      this.game.animationOn = readBoolean();
    }
    catch (RecordStoreNotFoundException e) {
    }
    catch (RecordStoreException e)
    {
    }
    // Closing has its own try so that it also runs after a read error. When no store was ever
    // opened, the null field is absorbed by the NullPointerException catch.
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (RecordStoreNotOpenException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
    catch (NullPointerException e)
    {
    }
  }

  public SettingsStore(Main game)
  {
    this.game = game;
  }

  /**
   * Encodes one value with DataOutputStream and appends it as a separate record. writeByte and
   * writeString do the same for a byte and a string.
   */
  public void writeBoolean(boolean b)
  {
    try {
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bas);
      out.writeBoolean(b);
      byte[] data = bas.toByteArray();
      this.recordStore.addRecord(data, 0, data.length);
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  public void writeByte(byte b)
  {
    try {
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bas);
      out.writeByte(b);
      byte[] data = bas.toByteArray();
      this.recordStore.addRecord(data, 0, data.length);
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  public void writeString(String s)
  {
    try
    {
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bas);
      // writeUTF adds two length bytes first, so an empty string becomes a 2-byte record.
      out.writeUTF(s);
      byte[] data = bas.toByteArray();
      this.recordStore.addRecord(data, 0, data.length);
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  /**
   * Reads the record at recordIndex and advances the index only when the read succeeds. If it
   * fails, the method returns false and the index stays on that record.
   */
  public boolean readBoolean()
  {
    boolean b = false;
    try {
      ByteArrayInputStream bas = new ByteArrayInputStream(this.recordStore.getRecord(this.recordIndex));
      DataInputStream in = new DataInputStream(bas);
      b = in.readBoolean();
      this.recordIndex += 1;
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
    return b;
  }

  public byte readByte()
  {
    // Returns -1 when the record is missing or cannot be read.
    byte b = -1;
    try {
      ByteArrayInputStream bas = new ByteArrayInputStream(this.recordStore.getRecord(this.recordIndex));
      DataInputStream in = new DataInputStream(bas);
      b = in.readByte();
      this.recordIndex += 1;
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
    return b;
  }

  public String readString()
  {
    // Returns an empty string when the record cannot be read.
    String s = "";
    try {
      ByteArrayInputStream bas = new ByteArrayInputStream(this.recordStore.getRecord(this.recordIndex));
      DataInputStream in = new DataInputStream(bas);
      s = in.readUTF();
      this.recordIndex += 1;
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
    return s;
  }
}
