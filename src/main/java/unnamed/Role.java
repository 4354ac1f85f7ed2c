/*
 * A chat recipient that is either a scope constant or one participant; participant roles carry the
 * Private scope. Ordering puts scope-only roles before participant roles, compares participants by
 * their own ordering, and compares scopes by numeric value. Equality and hashing use the
 * participant when one is set, and otherwise the scope.
 */
package unnamed;

// Role is either a scope or a single participant
//
public class Role implements Comparable
{
  public static Role EVERYONE = new Role(ChatScope.Everyone);
  public static Role ORGANIZERS = new Role(ChatScope.Organizers);
  public static Role PRESENTER = new Role(ChatScope.Presenter);
  public static Role PANELISTS = new Role(ChatScope.Panelists);

  private ChatScope role = ChatScope.Everyone;
  private Participant target;

  // Properties don't change after construction for any of the above
  public Role(Participant target) {
    this.target = target;
    this.role = ChatScope.Private;
  }

  public Role(ChatScope role) {
    this.role = role;
    this.target = null;
  }

  public Participant getId() { return target; }
  public ChatScope getRole() { return role; }

  // Compare roles
  @Override
  public int compareTo(Object obj) {
    int c = -1;
    if (obj == null || !(obj instanceof Role)) {
      // Null or a non-Role compares as equal rather than throwing.
      c = 0;
    } else {
      Role other = (Role) obj;
      if (target != null && other.getId() != null) {
        c = target.compareTo(other.getId());
      } else if (target == null && other.getId() != null){
        c = -1;
      } else if (target != null && other.getId() == null) {
        c = 1;
      } else if (role == null && other.getRole() != null) {
        c = -1;
      } else if (role != null && other.getRole() == null) {
        c = 1;
      } else if (role != null && other.getRole() != null) {
        // Scope values are subtracted, so values 1 and 3 give -2.
        c = role.getValue() - other.getRole().getValue();
      } else {
        c = 0;
      }
    }
    return c;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals = false;
    if (this == obj) {
      equals = true;
    } else if (obj == null || getClass() != obj.getClass()) {
      equals = false;
    } else {
      Role other = (Role) obj;
      // With a target set, only targets are compared; otherwise only scopes are compared.
      if (target != null) {
        equals = target.equals(other.target);
      } else if (role != null) {
        equals = role.equals(other.role);
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    if (target != null) {
      // Participant roles hash by the participant's id, and scope roles by the scope's hash.
      return target.getId();
    }
    return role != null ? role.hashCode() : 0;
  }
}
