package fr.belmerix.gind.gov.core_gov;

/**
 * Stand-in for the host platform's core governance service interface.
 */
public interface CoreGov {

    GJaxbQueryResponse query(GJaxbQuery request) throws Exception;

    GJaxbGetNodeResponse getNode(GJaxbGetNode request) throws Exception;
}
