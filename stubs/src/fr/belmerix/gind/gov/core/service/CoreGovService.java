package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * Stand-in for the host platform's core governance service: it holds one knowledge space of
 * one collaboration, the generic model read from a file.
 */
public class CoreGovService implements CoreGov {
    private static final Pattern MATCH_LABEL = Pattern.compile("MATCH \\(n:`([^`]*)`\\)");

    private final String collaborationName;
    private final String knowledgeSpaceName;
    private final GJaxbGenericModel model;

    public CoreGovService(String collaborationName, String knowledgeSpaceName, File modelFile) throws Exception {
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
        try (InputStream in = new FileInputStream(modelFile)) {
            this.model = (GJaxbGenericModel) XMLJAXBContext.getInstance().unmarshall(in);
        }
    }

    /**
     * The nodes whose type is one of the labels of the query's MATCH (n:`label`) parts.
     */
    @Override
    public GJaxbQueryResponse query(GJaxbQuery request) throws Exception {
        checkKnowledgeSpace(request.getSelectedKnowledgeSpace());
        Set<QName> types = new HashSet<>();
        Matcher label = MATCH_LABEL.matcher(request.getQuery());
        while (label.find()) {
            types.add(QName.valueOf(label.group(1)));
        }
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        response.setSingle(new GJaxbQueryResponse.Single());
        response.getSingle().setGenericModel(new GJaxbGenericModel());
        for (GJaxbNode node : model.getNode()) {
            if (types.contains(node.getType())) {
                response.getSingle().getGenericModel().getNode().add(node);
            }
        }
        return response;
    }

    @Override
    public GJaxbGetNodeResponse getNode(GJaxbGetNode request) throws Exception {
        checkKnowledgeSpace(request.getSelectedKnowledgeSpace());
        for (GJaxbNode node : model.getNode()) {
            if (node.getId().equals(request.getId())) {
                GJaxbGetNodeResponse response = new GJaxbGetNodeResponse();
                response.setNode(node);
                return response;
            }
        }
        throw new Exception("Unknown node: " + request.getId());
    }

    private void checkKnowledgeSpace(GJaxbSelectedKnowledgeSpace space) throws Exception {
        if (!collaborationName.equals(space.getCollaborationName()) || !knowledgeSpaceName.equals(space.getKnowledgeName())) {
            throw new Exception("Unknown knowledge space: " + space.getKnowledgeName() + " of collaboration " + space.getCollaborationName());
        }
    }
}
