package fr.belmerix.gind.models.generic.modeler.plugins;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * Stand-in for the host platform's meta-model plug-in manager: makes the nodes of the concepts.
 */
public class EffectiveMetaModelPluginManager {
    private static final EffectiveMetaModelPluginManager INSTANCE = new EffectiveMetaModelPluginManager();

    public static EffectiveMetaModelPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new node of the concept, with a fresh id and the concept's default name.
     */
    public GJaxbNode createNodeConcept(QName concept) {
        GJaxbNode node = new GJaxbNode();
        node.setId("node_" + UUID.randomUUID());
        node.setType(concept);
        node.getProperty().add(createProperty("name", concept.getLocalPart()));
        return node;
    }
}
