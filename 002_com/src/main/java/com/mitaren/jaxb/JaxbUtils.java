package com.mitaren.jaxb;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.helpers.AbstractUnmarshallerImpl;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Marshallers and unmarshallers for the generated JAXB classes.
 */
public class JaxbUtils {

	public static Marshaller getNewMarshaller(Class<?> rootClass, Object objectFactory, boolean formatted)
			throws JAXBException {
		// The context also takes the factory's class, so the element declarations of the generated
		// classes are known.
		Marshaller marshaller = JAXBContext.newInstance(rootClass, objectFactory.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
		return marshaller;
	}

	/**
	 * The returned unmarshaller hands back the document's root object itself, also where the
	 * schema declares the root element with a named type (where JAXB would give a JAXBElement).
	 */
	public static Unmarshaller getNewUnmarshaller(Class<?> rootClass, Object objectFactory) throws JAXBException {
		return new RootObjectUnmarshaller(
				JAXBContext.newInstance(rootClass, objectFactory.getClass()).createUnmarshaller());
	}

	private static class RootObjectUnmarshaller extends AbstractUnmarshallerImpl {
		private Unmarshaller unmarshaller;

		RootObjectUnmarshaller(Unmarshaller unmarshaller) {
			this.unmarshaller = unmarshaller;
		}

		@Override
		protected Object unmarshal(XMLReader reader, InputSource source) throws JAXBException {
			// JAXBIntrospector.getValue unwraps a JAXBElement and leaves any other object as it
			// is. The wrapped unmarshaller parses the source; the given reader is not used.
			return JAXBIntrospector.getValue(unmarshaller.unmarshal(new SAXSource(source)));
		}

		@Override
		public Object unmarshal(Node node) throws JAXBException {
			return JAXBIntrospector.getValue(unmarshaller.unmarshal(node));
		}

		@Override
		public UnmarshallerHandler getUnmarshallerHandler() {
			// Results from this handler come straight from the wrapped unmarshaller and are not
			// unwrapped.
			return unmarshaller.getUnmarshallerHandler();
		}
	}
}
