package unnamed;

/**
 * Root of everything that stands in the world or in a battle: an id, a kind and a name.
 * kind: 2 = player, 4 = pet, anything else = monster/NPC.
 */
public class GameObject {
    public int id;
    public byte kind;
    public String name;

    public GameObject() {
    }

    public GameObject(byte kind) {
        this.kind = kind;
    }

    /** Creates an empty object of the same runtime class (used by the copy methods). */
    protected GameObject newInstance() {
        try {
            return (GameObject) this.getClass().newInstance();
        } catch (Exception e) {
            return new GameObject(this.kind);
        }
    }
}
