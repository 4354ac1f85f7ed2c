/*
 * Supplies the DomBuilder that XmlStruct uses to create and parse documents.
 */
package unnamed;

public interface BuilderFactory {
	public DomBuilder getBuilder();
}
