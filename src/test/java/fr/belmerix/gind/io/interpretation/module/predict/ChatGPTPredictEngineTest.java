/*
 * Runs the predict module end to end, as the host would. Once for the whole class, a governance
 * server is started on a free loopback port with the sample model, and the module is loaded and
 * inited with that server's URL. Each test then sends a predict request, built from a sample XML
 * file or from a single property, and checks the nodes, edges and properties of the generic model
 * in the answer. The static fields are shared by all tests, so each event id is made unique with a
 * UUID wherever the module must treat the event as new.
 */
package fr.belmerix.gind.io.interpretation.module.predict;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.findProperty;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.getName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.event.interpretation.predict.PredictHost;
import fr.belmerix.gind.event.interpretation.predict.SPIAbstractPredictModule;
import fr.belmerix.gind.gov.GovServer;
import fr.belmerix.gind.interpretationconfigs.PredictFault;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/**
 * The module as the host joins it: found through ServiceLoader, inited with the governance of
 * a GovServer on the sample model.
 */
class ChatGPTPredictEngineTest {
    @TempDir
    static Path uploads;
    static HttpServer gov;
    static SPIAbstractPredictModule module;

    @BeforeAll
    static void start() throws Exception {
        // Set before any predict call, so uploaded pictures are written under the temp folder
        // where the message test looks for them.
        System.setProperty("resourcesFolderBaseDir", uploads.toString());
        // Port 0 lets the system pick a free port, which is read back from the server address on
        // the next line.
        gov = GovServer.start(0, "Flood Crisis", "Toulouse", new File("stubs/data/model.xml"));
        module = PredictHost.load("http://localhost:" + gov.getAddress().getPort() + "/gov");
    }

    @AfterAll
    static void stop() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        gov.stop(0);
    }

    /**
     * Unmarshals a sample request from stubs/data. A non-null eventId replaces the text of the
     * first eventId element in the input document, so that element must exist, because item(0) is
     * dereferenced. Null leaves the file's own id unchanged.
     */
    static GJaxbPredict read(String file, String eventId) throws Exception {
        try (InputStream in = new FileInputStream("stubs/data/" + file)) {
            GJaxbPredict predict = (GJaxbPredict) XMLJAXBContext.getInstance().unmarshall(in);
            if (eventId != null) {
                predict.getPredictInputs().getDocument().getAny().getElementsByTagName("eventId").item(0).setTextContent(eventId);
            }
            return predict;
        }
    }

    /**
     * Builds a request that holds only one property. The knowledge space is fixed to the one the
     * server was started with, so only the collaboration name can make the governance reject it.
     */
    static GJaxbPredict properties(String collaborationName, String name, String value) {
        GJaxbPredict predict = new GJaxbPredict();
        predict.setPredictInputs(new GJaxbPredict.PredictInputs());
        predict.getPredictInputs().getProperty().add(createProperty(name, value));
        predict.setCollaborationName(collaborationName);
        predict.setKnowledgeSpaceName("Toulouse");
        return predict;
    }

    /**
     * Matches on the local part of the type QName only, ignoring its namespace. Gives an empty
     * list when no node has that concept.
     */
    static List<GJaxbNode> nodes(GJaxbPredictResponse resp, String concept) {
        return resp.getPredictOutputs().getGenericModel().getNode().stream().filter(n -> n.getType().getLocalPart().equals(concept)).toList();
    }

    static List<GJaxbEdge> edges(GJaxbPredictResponse resp, String concept) {
        return resp.getPredictOutputs().getGenericModel().getEdge().stream().filter(e -> e.getType().getLocalPart().equals(concept)).toList();
    }

    /**
     * getFirst throws NoSuchElementException when the node has no item view, which makes the test
     * fail.
     */
    static GJaxbPointType point(GJaxbNode node) {
        return node.getGeolocation().getItemView().getFirst().getPoint();
    }

    @Test
    void messageGivesEachDangerItsTreatObjectiveAndTheRiskItsPreventsObjective() throws Exception {
        GJaxbPredictResponse resp = module.predict(read("predict-message.xml", "message_" + UUID.randomUUID()));
        List<GJaxbNode> actualities = nodes(resp, "Actuality");
        assertEquals(2, actualities.size());
        // Three objectives: one Treat objective for each of the two actualities, plus one Prevents
        // objective for the risk.
        assertEquals(3, nodes(resp, "Objective").size());
        for (GJaxbNode actuality : actualities) {
            // Each actuality must be the target of a Treats edge. That edge's source must be an
            // objective named "Treat " followed by the actuality's name.
            GJaxbEdge treats = edges(resp, "Treats").stream().filter(e -> e.getTarget().equals(actuality.getId())).findFirst().orElseThrow();
            GJaxbNode objective = nodes(resp, "Objective").stream().filter(n -> n.getId().equals(treats.getSource())).findFirst().orElseThrow();
            assertEquals("Treat " + getName(actuality), getName(objective));
            assertEquals("Damage", findProperty("type", actuality.getProperty()).getValue());
        }
        GJaxbNode risk = nodes(resp, "Risk").getFirst();
        assertEquals("the smoke may reach the school", getName(risk));
        // The risk's probability is kept as a JSON string, so the exact text, field order
        // included, is compared.
        assertEquals("{\"mode\":\"PRECISE_FIXED\",\"precise\":0.5}", findProperty("probability", risk.getProperty()).getValue());
        GJaxbEdge prevents = edges(resp, "Prevents").getFirst();
        assertEquals(risk.getId(), prevents.getTarget());
        assertTrue(nodes(resp, "Objective").stream().anyMatch(n -> n.getId().equals(prevents.getSource()) && getName(n).equals("Prevents " + getName(risk))));
        assertEquals(3, edges(resp, "Impacts").size());
        String photo = point(risk).getPointDefinition().getImage();
        // The collaboration name "Flood Crisis" has its space turned into '_' in the folder name.
        // The file name between img_ and .png varies from run to run, so only the prefix and
        // suffix are checked.
        assertTrue(photo.startsWith("/r-io/resourcesFolder/Flood_Crisis/shared/img_") && photo.endsWith(".png"), photo);
        // Removing the URL prefix gives the path relative to the uploads folder, where the picture
        // file must now exist.
        assertTrue(Files.exists(uploads.resolve(photo.substring("/r-io/resourcesFolder/".length()))));
        // The first actuality points to the same uploaded picture as the risk.
        assertEquals(photo, point(actualities.getFirst()).getPointDefinition().getImage());
        String levels = findProperty("similarityLevel", actualities.get(1).getProperty()).getValue();
        // Level 1 is the highest similarity level: the second actuality is matched fully against
        // the existing node actuality_depot_road.
        assertTrue(levels.contains("\"level\":1,\"targetSentenceId\":\"actuality_depot_road\""), levels);
    }

    @Test
    void pictureActualityStandsAtTheEventPosition() throws Exception {
        GJaxbPredictResponse resp = module.predict(read("predict-picture.xml", "picture_" + UUID.randomUUID()));
        GJaxbNode actuality = nodes(resp, "Actuality").getFirst();
        assertEquals("Smoke is coming out of the town hall", getName(actuality));
        // The coordinates come from the event's position in the sample file.
        assertEquals(43.6044, point(actuality).getLatitude());
        assertEquals(1.4429, point(actuality).getLongitude());
        // A fresh event id, so the module does not treat this second request as a repeat of the
        // first.
        GJaxbPredict noText = read("predict-picture.xml", "picture_" + UUID.randomUUID());
        Node text = noText.getPredictInputs().getDocument().getAny().getElementsByTagName("text").item(0);
        text.getParentNode().removeChild(text);
        // Once the text element is removed, the answer has no prediction and is marked with a
        // none-prediction result.
        assertTrue(module.predict(noText).getPredictOutputs().isSetNonePredictionResult());
    }

    @Test
    void propertiesReadTheResourcePictureAndLinkTheParentAndAsset() throws Exception {
        // Null keeps the event id written in the file.
        GJaxbPredictResponse resp = module.predict(read("predict-properties.xml", null));
        // The answer also holds the existing node actuality_depot_road, so it is skipped here to
        // reach the new actuality.
        GJaxbNode actuality = nodes(resp, "Actuality").stream().filter(n -> !n.getId().equals("actuality_depot_road")).findFirst().orElseThrow();
        // A picture that is already a shared resource keeps its own file name.
        assertEquals("/r-io/resourcesFolder/Flood_Crisis/shared/bridge.png", point(actuality).getPointDefinition().getImage());
        GJaxbEdge generates = edges(resp, "Generates").getFirst();
        // The Generates edge runs from the parent actuality to the new one.
        assertEquals("actuality_depot_road", generates.getSource());
        assertEquals(actuality.getId(), generates.getTarget());
        GJaxbEdge impacts = edges(resp, "Impacts").getFirst();
        assertEquals(actuality.getId(), impacts.getSource());
        // The Impacts edge runs from the new actuality to the asset named in the request.
        assertEquals("asset_warehouse", impacts.getTarget());
    }

    @Test
    void sameEventTwiceGivesAnEmptySecondAnswer() throws Exception {
        String eventId = "twice_" + UUID.randomUUID();
        assertNotNull(module.predict(read("predict-message.xml", eventId)).getPredictOutputs());
        // The second call with the same event id gives a response whose outputs are null.
        assertNull(module.predict(read("predict-message.xml", eventId)).getPredictOutputs());
    }

    @Test
    void textWithoutDangerGivesNonePredictionResult() throws Exception {
        GJaxbPredictResponse resp = module.predict(properties("Flood Crisis", "texts", "[{\"text\":\"All is calm in the town centre\"}]"));
        // None of the words in the sentence is taken as a danger or a risk, so the answer holds a
        // none-prediction result and an empty model.
        assertTrue(resp.getPredictOutputs().isSetNonePredictionResult());
        assertTrue(resp.getPredictOutputs().getGenericModel().getNode().isEmpty());
    }

    @Test
    void faultsCarryTheirMessage() {
        // Each request is paired with the message its fault must carry. Map.of gives no iteration
        // order, but each pair is checked on its own.
        Map<GJaxbPredict, String> faults = Map.of(
                properties("Flood Crisis", "images", "[{\"imageUrl\":\"ftp://localhost/flood.png\"}]"), "Unsupported image URL scheme: ftp://localhost/flood.png",
                properties("Flood Crisis", "images", "[{\"imageUrl\":\"/r-io/resourcesFolder/../../secret.png\"}]"), "Invalid resource path: Flood_Crisis/../../secret.png",
                properties("Other Crisis", "texts", "[{\"text\":\"A fire\"}]"), "Unknown collaboration: Other Crisis");
        // assertThrows returns the thrown PredictFault, so its message can be compared with the
        // expected one.
        faults.forEach((predict, message) -> assertEquals(message, assertThrows(PredictFault.class, () -> module.predict(predict)).getMessage()));
    }
}
