/*
 * Creates new, empty business cards for the card manager to fill.
 */
package unnamed;

public interface BusinessCardFactory
{
   public BusinessCard2 create();
}
