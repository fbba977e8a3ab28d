package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the host platform's generic model helper.
 */
public class GenericModelHelper {
    public static final String COLLABORATIVE_MODEL_NS = "http://www.gind.belmerix.fr/modeler/collaborative_model";

    /**
     * The type of a concept of the collaborative model.
     */
    public static QName collab(String concept) {
        return new QName(COLLABORATIVE_MODEL_NS, concept);
    }

    public static GJaxbProperty createProperty(String name, String value) {
        GJaxbProperty property = new GJaxbProperty();
        property.setName(name);
        property.setValue(value);
        return property;
    }

    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
        return findProperty(name, properties, false);
    }

    /**
     * The property of that name; when there is none, null, or a new empty one added to the list if createIfAbsent.
     */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean createIfAbsent) {
        for (GJaxbProperty property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        GJaxbProperty property = null;
        if (createIfAbsent) {
            property = createProperty(name, null);
            properties.add(property);
        }
        return property;
    }

    /**
     * A table of properties as a JSON array: each row an object of name: value.
     */
    public static JSONArray convertTableToJSONArray(List<List<GJaxbProperty>> table) {
        JSONArray array = new JSONArray();
        for (List<GJaxbProperty> row : table) {
            JSONObject object = new JSONObject();
            for (GJaxbProperty property : row) {
                object.put(property.getName(), property.getValue());
            }
            array.put(object);
        }
        return array;
    }

    public static List<List<GJaxbProperty>> convertJSONArrayToTable(JSONArray array) {
        List<List<GJaxbProperty>> table = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            List<GJaxbProperty> row = new ArrayList<>();
            for (String name : object.keySet()) {
                row.add(createProperty(name, object.optString(name, null)));
            }
            table.add(row);
        }
        return table;
    }

    public static GJaxbEdge createEdgeBetweenNodes(GJaxbNode source, GJaxbNode target, QName type, GJaxbRelationModeType mode) {
        GJaxbEdge edge = new GJaxbEdge();
        edge.setId("edge_" + UUID.randomUUID());
        edge.setType(type);
        edge.setSource(source.getId());
        edge.setTarget(target.getId());
        edge.setRelationMode(mode);
        return edge;
    }

    /**
     * Keeps the first node of each id.
     */
    public static void deleteDuplicateNodes(List<GJaxbNode> nodes) {
        Set<String> ids = new HashSet<>();
        nodes.removeIf(node -> !ids.add(node.getId()));
    }

    /**
     * Keeps the first edge of each id.
     */
    public static void deleteDuplicateEdges(List<GJaxbEdge> edges) {
        Set<String> ids = new HashSet<>();
        edges.removeIf(edge -> !ids.add(edge.getId()));
    }

    public static String getName(GJaxbNode node) {
        GJaxbProperty name = findProperty("name", node.getProperty());
        return name == null ? null : name.getValue();
    }
}
