package unnamed;

public class Unit {
    
    /**
     * Link to the following Unit, so units form a singly linked list.
     */
    public Unit next = null;
    
    public byte[] name;
    public byte type;
    public byte tier;
    public byte rank;
    public short level;
    public int weight;    
    public byte slot;
    public int range;
    public int cost;
    public byte damage;
    public byte speed;
    public byte armor;
    public byte luck;
    
    public Unit (int setType, String setName, int setLevel, int setWeight, int setRank) {
        // Narrowing casts keep only the low bits: a type or rank of 200 is stored as -56, and a
        // level over 32767 wraps.
        type = (byte)setType;
        setName(setName);
        level = (short)setLevel;      
        weight = setWeight;
        rank = (byte)setRank;
    }
    
    /**
     * Leaves rank and all combat fields at zero.
     */
    public Unit (int setType, String setName, int setLevel, int setWeight) {
        type = (byte)setType;
        setName(setName);
        level = (short)setLevel;      
        weight = setWeight;
    }
    
    public Unit (int setType, String setName, int setLevel, int setWeight, int setRank, int setTier, int setSlot, int setCost, int setRange, int setSpeed, int setArmor, int setDamage, int setLuck) {
        type = (byte)setType;
        setName(setName);
        level = (short)setLevel;      
        weight = setWeight; 
        rank = (byte)setRank;
        tier = (byte)setTier;
        slot = (byte)setSlot;
        cost = (cost = setCost);
        range = setRange;
        speed = (byte)setSpeed;
        armor = (byte)setArmor;
        damage = (byte)setDamage;
        luck = (byte)setLuck;
    }
    
    /**
     * Encodes with the platform default charset; getName decodes with the same default.
     */
    public void setName(String setName) {name = setName.getBytes();}
    public String getName() {return new String(name);}       
  
}
