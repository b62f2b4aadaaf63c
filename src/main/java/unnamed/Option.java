/*
 * An entry with an id and a label, plus either an int value with an enabled flag or a selectable
 * flag. Each constructor sets one of these combinations and leaves the other fields at Java
 * defaults.
 */
package unnamed;

public class Option
{
  public String label;
  public int id;
  public int value;
  public boolean enabled;
  public boolean selectable;

  public Option(int id, String label)
  {
    this.id = id;
    this.label = label;
  }

  public Option(int id, String label, int value, boolean enabled) {
    this.id = id;
    this.label = label;
    this.value = value;
    this.enabled = enabled;
  }

  public Option(int id, String label, boolean selectable) {
    this.id = id;
    this.label = label;
    this.selectable = selectable;
  }
}
