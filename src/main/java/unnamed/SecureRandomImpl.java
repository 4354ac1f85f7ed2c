package unnamed;

import java.security.SecureRandom;

/**
 * Behaves exactly as SecureRandom; it adds no members.
 */
public class SecureRandomImpl extends SecureRandom   
{
}
