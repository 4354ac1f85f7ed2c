/*
 * Immutable holder for one session's name, id, count, organizer and active flag; the constructor
 * sets every field once, and getters only read them back.
 */
package unnamed;

public class SessionInfo {
    private String name;
    private String id;
    private int count;
    private String organizer;
    private boolean active;
    
    /**
     * No argument is checked, so null strings are stored as given.
     */
    public SessionInfo(final String name, final String id, final int count, final String organizer, final boolean active) {
        super();
        this.name = name;
        this.id = id;
        this.count = count;
        this.organizer = organizer;
        this.active = active;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    public String getOrganizer() {
        return this.organizer;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getId() {
        return this.id;
    }
    
    public int getCount() {
        return this.count;
    }
}
