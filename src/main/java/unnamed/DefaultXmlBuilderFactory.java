/*
 * Returns a new JaxpXmlBuilder for each getBuilder call.
 */
package unnamed;

public class DefaultXmlBuilderFactory implements BuilderFactory {

	public DefaultXmlBuilderFactory () {
		
	}
	
	@Override
	public DomBuilder getBuilder() {
				
		return new JaxpXmlBuilder();
	}

}
