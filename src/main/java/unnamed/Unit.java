/*
 * Holds one entry of a singly linked list chained through next. It stores the name as bytes and
 * most counters as narrowed bytes or shorts. Three constructors fill progressively more fields,
 * and any field a constructor skips stays zero.
 */
package unnamed;

public class Unit {
    
    /**
     * null marks the tail of the list.
     */
    public Unit next = null;
    
    /**
     * setName encodes with the platform default charset and getName decodes with it, so a name
     * round-trips only while that charset stays the same.
     */
    public byte[] name;
    public byte listIndex;
    public byte taxes;
    public byte rank;
    public short id;
    public int count;    
    public byte foodRation;
    public int iron;
    public int food;
    public byte mines;
    public byte farms;
    public byte barracks;
    public byte shops;
    
    public Unit (int setListIndex, String setName, int setId, int setCount, int setRank) {
        // Narrowing casts keep only the low bits: a list index or rank of 200 is stored as -56,
        // and an id over 32767 wraps.
        listIndex = (byte)setListIndex;
        setName(setName);
        id = (short)setId;      
        count = setCount;
        rank = (byte)setRank;
    }
    
    /**
     * Leaves rank and all city fields at zero.
     */
    public Unit (int setListIndex, String setName, int setId, int setCount) {
        listIndex = (byte)setListIndex;
        setName(setName);
        id = (short)setId;      
        count = setCount;
    }
    
    /**
     * The trailing parameters run farms, barracks, mines, shops, which differs from the field
     * declaration order, so callers must follow this order.
     */
    public Unit (int setListIndex, String setName, int setId, int setCount, int setRank, int setTaxes, int setFoodRation, int setFood, int setIron, int setFarms, int setBarracks, int setMines, int setShops) {
        listIndex = (byte)setListIndex;
        setName(setName);
        id = (short)setId;      
        count = setCount; 
        rank = (byte)setRank;
        taxes = (byte)setTaxes;
        foodRation = (byte)setFoodRation;
        food = setFood;
        iron = setIron;
        farms = (byte)setFarms;
        barracks = (byte)setBarracks;
        mines = (byte)setMines;
        shops = (byte)setShops;
    }
    
    /**
     * A null name throws NullPointerException.
     */
    public void setName(String setName) {name = setName.getBytes();}
    public String getName() {return new String(name);}       
  
}
