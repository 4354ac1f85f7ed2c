/*
 * Declares retrieval of a token, either the default one or one for a given host.
 */
package unnamed;

public interface TokenProvider
{
    String getToken();
    String getTokenFor(String host);
}
