package fr.belmerix.gind.marshaller.xml;

import java.io.InputStream;
import java.io.StringWriter;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.JAXBIntrospector;
import jakarta.xml.bind.Marshaller;

import org.w3c.dom.Document;

/**
 * Stand-in for the host platform's XML marshaller, over the model generated from stubs/xsd.
 */
public class XMLJAXBContext {
    private static XMLJAXBContext instance = null;

    private final JAXBContext context;

    private XMLJAXBContext() throws JAXBException {
        this.context = JAXBContext.newInstance("fr.belmerix.gind.modeler.genericmodel:fr.belmerix.gind.modeler.metamodel"
                + ":fr.belmerix.gind.model.interpretation.config:fr.belmerix.gind.gov.ai_chatbot:fr.belmerix.gind.gov.core_gov"
                + ":fr.belmerix.gind.gov.system_gov:fr.belmerix.gind.sharedOptions:fr.belmerix.gind.json_connector:fr.belmerix.gind.message");
    }

    public static synchronized XMLJAXBContext getInstance() throws JAXBException {
        if (instance == null) {
            instance = new XMLJAXBContext();
        }
        return instance;
    }

    public <T> T unmarshallDocument(Document doc, Class<T> clazz) throws JAXBException {
        return context.createUnmarshaller().unmarshal(doc, clazz).getValue();
    }

    /**
     * The root element read from the stream.
     */
    public Object unmarshall(InputStream in) throws JAXBException {
        return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(in));
    }

    /**
     * The XML text of a root element.
     */
    public String marshallAnyElement(Object element) throws JAXBException {
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter writer = new StringWriter();
        marshaller.marshal(element, writer);
        return writer.toString();
    }
}
