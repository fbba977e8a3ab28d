package fr.belmerix.gind.marshaller.json;

import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import jakarta.xml.bind.JAXBException;

import org.json.XML;

/**
 * Stand-in for the host platform's JSON marshaller: the JSON form of the element's XML.
 */
public class JSONJAXBContext {
    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    public String marshallAnyElement(Object element) throws JAXBException {
        return XML.toJSONObject(XMLJAXBContext.getInstance().marshallAnyElement(element)).toString();
    }
}
