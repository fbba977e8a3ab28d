/*
 * Turns a sensor event or a property list into a proposed risk model by asking an AI chatbot
 * service whether its text and pictures show dangers or risks. Events enter through predict, and
 * predictUsingDocument and predictMessage unpack them into "texts" and "images" JSON-table
 * properties. The supported paths end in predictUsingProperties, which builds the prompts, queries
 * the chatbot with retries, and turns each reported danger into an Actuality with a treating
 * Objective and each risk into a Risk with a preventing Objective. Generated nodes get icons,
 * geolocation, uploaded pictures, impact edges, provenance and a similarity score against nodes
 * already in the knowledge space. init must run before any prediction because it creates the three
 * service clients, and a static map shared by all instances drops event ids that repeat within a
 * short window.
 */
package fr.belmerix.gind.io.interpretation.module.predict;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.collab;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.convertJSONArrayToTable;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.convertTableToJSONArray;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createEdgeBetweenNodes;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.findProperty;

import fr.belmerix.gind.commons.utils.io.UploadUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.interpretation.predict.SPIAbstractPredictModule;
import fr.belmerix.gind.gov.ai.chatbot.client.AIChatbotClient;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPictureInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSemanticMethodType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarAnalysisType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput.SourceSentence;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput.TargetSentence;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.SystemGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.interpretationconfigs.PredictFault;
import fr.belmerix.gind.json_connector.GJaxbMediaType;
import fr.belmerix.gind.json_connector.GJaxbSensorEvent;
import fr.belmerix.gind.json_connector.GJaxbSensorNatureSocialType;
import fr.belmerix.gind.json_connector.GJaxbSensorType;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.message.GJaxbMessageObject;
import fr.belmerix.gind.message.GJaxbMsgMediaObject;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictOutputs;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode.Modeling;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode.Modeling.ItemView;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbDimension;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition.View;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.modeler.metamodel.GJaxbPointDefinition;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChatGPTPredictEngine extends SPIAbstractPredictModule {
    private static Logger LOG = LoggerFactory.getLogger(ChatGPTPredictEngine.class);

    private AiChatbot aiChatBot = null;
    private CoreGov coreClient = null;
    private SystemGov systemClient = null;
    private Map<String, Object> context = null;

    /**
     * Deduplication of the events received again within a short time window.
     */
    private static final long DUPLICATE_WINDOW_MS = 10_000L;
    /**
     * Maps each event id to the time it was first accepted. Being static, it is shared by every
     * engine instance, and ConcurrentHashMap lets concurrent predictions update it together.
     */
    private static final Map<String, Long> RECENT_EVENTS = new ConcurrentHashMap<>();

    /**
     * Expires entries older than the window, then records the id. putIfAbsent returns the earlier
     * timestamp when the id is already present, so the result is true only for a repeat. For
     * example, "e1" seen at 0 ms is a duplicate at 4 000 ms, but at 12 000 ms its entry (12 000 −
     * 0 > 10 000) is removed first, so it is stored again and accepted.
     */
    private static boolean isDuplicateEvent(String eventId) {
        long now = System.currentTimeMillis();
        RECENT_EVENTS.values().removeIf(receivedAt -> now - receivedAt > DUPLICATE_WINDOW_MS);
        // A duplicate hit does not refresh the stored time, so the window counts from the first
        // acceptance, not from the latest repeat.
        return RECENT_EVENTS.putIfAbsent(eventId, now) != null;
    }

    @Override
    public String getName() {
        // This simple class name is also written as the "Realized by" name in the provenance that
        // addInferByOnConcept stores on generated nodes.
        return ChatGPTPredictEngine.class.getSimpleName();
    }

    @Override
    public void init(Map<String, Object> context) throws Exception {
        // The "governance" context entry must be present, or toString throws a
        // NullPointerException. Each client URL comes from replacing every "/gov" in it, so a
        // value ending in ".../gov" becomes ".../GovAIChatbot", ".../GovCore" and ".../GovSystem".
        this.context = context;
        this.aiChatBot = AIChatbotClient.createClient(context.get("governance").toString().replace("/gov", "/GovAIChatbot"));
        this.coreClient = CoreGovClient.createClient(context.get("governance").toString().replace("/gov", "/GovCore"));
        this.systemClient = SystemGovClient.createClient(context.get("governance").toString().replace("/gov", "/GovSystem"));
    }

    @Override
    public GJaxbPredictResponse predict(GJaxbPredict input) throws PredictFault {
        GJaxbPredictResponse resp = null;
        try {
            List<GJaxbNode> impactedAssets = null;
            // An absent or empty node list is passed on as null, which addImpactsOnNode treats as
            // "no impact edges".
            if (input.isSetImpactedAssets() && input.getImpactedAssets().isSetNode() && !input.getImpactedAssets().getNode().isEmpty()) {
                impactedAssets = input.getImpactedAssets().getNode();
            }
            // A document input is unpacked as an event. Otherwise the raw properties go straight
            // to the property path with a null event id, so deduplication is skipped and the
            // request's point is used as the location.
            if (input.getPredictInputs().isSetDocument()) {
                Document doc = DOMUtil.getInstance().createDocumentFromElement((Element) input.getPredictInputs().getDocument().getAny());
                resp = predictUsingDocument(doc, input.getResourcesFolderBaseDir(), input.getCollaborationName(), input.getKnowledgeSpaceName(), input.getContextualData(), impactedAssets);
            } else {
                resp = predictUsingProperties(input.getPredictInputs().getProperty(), input.getResourcesFolderBaseDir(), input.getCollaborationName(), input.getKnowledgeSpaceName(), null, input.getPoint(), input.getContextualData(), impactedAssets);
            }
            return resp;
        } catch (Exception e) {
            // Every failure, including a PredictFault already thrown below, is rewrapped with the
            // same message so callers see one fault type.
            throw new PredictFault(e.getMessage(), null, e);
        }
    }

    public GJaxbPredictResponse predictUsingDocument(Document doc, String resourcesFolderBaseDir, String collaborationName, String knowledgeSpaceName, String contextualData, List<GJaxbNode> impactedAssets) throws PredictFault {
        GJaxbPredictResponse resp = null;
        try {
            // Dispatch is keyed on the root element's namespace and local name. Only a sensorEvent
            // root is handled, and any other root only logs a warning and returns null.
            QName eventQName = new QName(doc.getDocumentElement().getNamespaceURI(), doc.getDocumentElement().getLocalName());
            if (eventQName.equals(new QName("http://www.gind.belmerix.fr/json_connector", "sensorEvent"))) {
                GJaxbSensorEvent event = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbSensorEvent.class);
                // Only social messaging and picture media events reach predictMessage. Every other
                // sensor type or nature logs a warning and leaves resp null.
                if (GJaxbSensorType.SOCIAL.equals(event.getSensorType())) {
                    if (GJaxbSensorNatureSocialType.MESSAGING.equals(event.getSensorNature().getSocialNature())) {
                        GJaxbMessageObject message = event.getData().getSocial().getValue().getMessage();
                        resp = predictMessage(resourcesFolderBaseDir, collaborationName, knowledgeSpaceName, resp, event, message, contextualData, impactedAssets);
                    } else {
                        LOG.warn("Not implemented !!!");
                    }
                } else if (GJaxbSensorType.MEDIA.equals(event.getSensorType())) {
                    if (event.getData().getMedia().getValue().getType().equals(GJaxbMediaType.PICTURE)) {
                        GJaxbMessageObject message = event.getData().getMedia().getValue().getMessage();
                        resp = predictMessage(resourcesFolderBaseDir, collaborationName, knowledgeSpaceName, resp, event, message, contextualData, impactedAssets);
                    } else {
                        LOG.warn("Not implemented !!!");
                    }
                } else {
                    LOG.warn("Not implemented !!!");
                }
            } else {
                LOG.warn("Not implemented !!!");
            }
            return resp;
        } catch (Exception e) {
            throw new PredictFault(e.getMessage(), null, e);
        }
    }

    /**
     * Repackages a message as the "texts" and "images" properties and forwards it with the event
     * id and position. For a null message nothing is called and the incoming resp, null from the
     * caller, is returned.
     */
    private GJaxbPredictResponse predictMessage(String resourcesFolderBaseDir, String collaborationName, String knowledgeSpaceName, GJaxbPredictResponse resp, GJaxbSensorEvent event, GJaxbMessageObject message, String contextualData, List<GJaxbNode> impactedAssets) throws PredictFault {
        GJaxbPointType point = null;
        if (message != null) {
            List<GJaxbProperty> properties = new ArrayList<>();

            // Check if text is filled
            if (message.getText() != null && !message.getText().isBlank()) {
                // The text becomes a one-row, one-cell table, so predictUsingProperties sees it as
                // a JSON array holding a single {"text": ...} row.
                List<List<GJaxbProperty>> textsTable = Arrays.asList(Arrays.asList(createProperty("text", message.getText())));
                GJaxbProperty texts = createProperty("texts", convertTableToJSONArray(textsTable).toString());
                properties.add(texts);
            }

            // Check if pictures are filled
            if (message.getMedia() != null && !message.getMedia().isEmpty()) {
                // Each qualifying photo becomes its own single-cell row. The "images" property is
                // added even when no media item passes the filter, and then it holds an empty
                // array.
                List<List<GJaxbProperty>> picturesTable = new ArrayList<>();
                for (GJaxbMsgMediaObject media : message.getMedia()) {
                    // Only media typed "photo" with a non-blank URL are kept. The comparison is
                    // case-sensitive, and a null type would throw a NullPointerException.
                    if (media.getType().equals("photo") && media.getUrl() != null && !media.getUrl().isBlank()) {
                        picturesTable.add(Arrays.asList(createProperty("imageUrl", media.getUrl())));
                    }
                }
                GJaxbProperty pictures = createProperty("images", convertTableToJSONArray(picturesTable).toString());
                properties.add(pictures);
            }
            // The latitude and longitude are copied into a new point that is later placed on each
            // generated node's geolocation. With no position, the point stays null and nodes keep
            // an empty point.
            if (event.getPosition() != null && event.getPosition().getPoint() != null) {
                point = new GJaxbPointType();
                point.setLatitude(event.getPosition().getPoint().getLatitude());
                point.setLongitude(event.getPosition().getPoint().getLongitude());
            }
            resp = predictUsingProperties(properties, resourcesFolderBaseDir, collaborationName, knowledgeSpaceName, event.getEventId(), point, contextualData, impactedAssets);
        }
        return resp;
    }

    /**
     * Builds prompts from the "texts" and "images" properties, queries the chatbot, and converts
     * its JSON answer into a generic model of Actuality, Risk and Objective nodes and their edges.
     * The model is returned in the response outputs, and any failure is rethrown as a
     * PredictFault.
     */
    public GJaxbPredictResponse predictUsingProperties(List<GJaxbProperty> properties, String resourcesFolderBaseDir, String collaborationName, String knowledgeSpaceName, String eventId, GJaxbPointType point, String contextualData, List<GJaxbNode> impactedAssets) throws PredictFault {
        // The response is created up front, so a duplicate event returns a response with no
        // outputs at all rather than null.
        GJaxbPredictResponse resp = new GJaxbPredictResponse();
        try {
            LOG.trace("Predict on event: {}", eventId);
            // Deduplication only applies when an event id is given. Calls coming straight from
            // predict carry none and are always processed.
            boolean isDuplicated = eventId != null && isDuplicateEvent(eventId);
            if (eventId == null || !isDuplicated) {
                // This local context shadows the field of the same name. It carries the user's
                // project settings and is reused for the picture query, the similarity requests
                // and the failure message.
                GJaxbContext context = AIChatbotClient.createContextFromUserProject(collaborationName, knowledgeSpaceName, systemClient);
                GJaxbGenericModel model = new GJaxbGenericModel();
                resp.setPredictOutputs(new GJaxbPredictOutputs());
                resp.getPredictOutputs().setGenericModel(model);
                resp.getPredictOutputs().setContextualData(contextualData);

                GJaxbQueryOnPictures queryTextsAndPictures = new GJaxbQueryOnPictures();
                queryTextsAndPictures.setContext(context);

                GJaxbProperty texts = findProperty("texts", properties);
                List<String> imageUrls = new ArrayList<>();
                GJaxbProperty images = findProperty("images", properties);
                // Every cell of every row in the "images" table is taken as an image reference.
                // Each is collected in imageUrls for prompt wording and later upload, and also
                // turned into a picture input for the query.
                if (images != null) {
                    List<List<GJaxbProperty>> imagesTable = convertJSONArrayToTable(new JSONArray(images.getValue()));
                    for (List<GJaxbProperty> imageRow : imagesTable) {
                        for (GJaxbProperty image : imageRow) {
                            imageUrls.add(image.getValue());
                            GJaxbPictureInput pi = new GJaxbPictureInput();
                            pi.setPictureId("picture_" + UUID.randomUUID().toString());
                            // Picture bytes come from one of three sources: a path containing
                            // "/r-io" is read from the local resources folder, a data: URI is
                            // passed as it is, and anything else is fetched over http or https.
                            if (image.getValue().contains("/r-io")) {
                                // Keeps what follows the last "resourcesFolder" marker. For
                                // example, ".../resourcesFolder/a/b.png" gives "/a/b.png", which
                                // is prefixed with the regex-friendly collaboration name when the
                                // value does not already contain it.
                                String queryPath = image.getValue().substring(image.getValue().lastIndexOf("resourcesFolder") + "resourcesFolder".length());
                                if (!image.getValue().contains(RegExpHelper.toRegexFriendlyName(collaborationName))) {
                                    queryPath = RegExpHelper.toRegexFriendlyName(collaborationName) + queryPath;
                                }
                                // Rejects any ".." segment before the relative path is joined to
                                // the base directory, so the file read cannot climb out of it.
                                checkResourcePath(queryPath);
                                // "//" is collapsed before backslashes are converted, so a doubled
                                // separator produced by the conversion itself is left in place.
                                String internalFileName = (resourcesFolderBaseDir + "/" + queryPath).replace("//", "/").replace("\\","/");
                                pi.setPictureDataEncodedBase64(encodeImageToBase64(new File(internalFileName).toURI().toURL()));
                            } else {
                                if(image.getValue().startsWith("data:")) {
                                    // The whole data URI, including its "data:...;base64," header,
                                    // is sent as it is, unlike the other two branches, which send
                                    // bare Base64 from encodeImageToBase64.
                                    pi.setPictureDataEncodedBase64(image.getValue());
                                } else {
                                    pi.setPictureDataEncodedBase64(encodeImageToBase64(toRemoteImageUrl(image.getValue())));
                                }
                            }
                            queryTextsAndPictures.getPictureInput().add(pi);
                        }
                    }
                }

                // Appended to every user message, so each one ends by asking for certainty indexes
                // and no repeated items.
                String userMessageEnding = " and if yes, identify them by specifying your certainty index (avoid doublon) ?";
                // Fixes the JSON shape that the retry loop parses: a "problems" array whose
                // entries carry type, name, certainty_index, probability_that_risk_occurs and
                // details, plus a "none_problem" explanation. The node builders below read type,
                // name, details and probability_that_risk_occurs from it.
                String systemMessage = "(Report only the problems the source itself states or shows. Never invent a problem, and never add the downstream consequences that would follow if a reported risk occurred: such a consequence is already covered by the risk itself. Use type=\"danger\" only for a problem that is already occurring, and type=\"risk\" for one that may occur. If nothing qualifies, return an empty problems list and explain why in none_problem.)"
                        + " ("
                        + "The output must be a valid JSON object of the following form: "
                        + "{ "
                        + "problems: [ "
                        + "{ "
                        + "type: enum(\"risk\" or \"danger\"), "
                        + "name: \"name of the hazard or risk\", "
                        + "certainty_index: number (between 0 and 1), "
                        + "probability_that_risk_occurs: number (between 0 and 1 if type = risk), "
                        + "details: \"Explanation of why you think there is this danger or risk in the source\" "
                        + "} "
                        + "], "
                        + "none_problem: \"Explanation of why there are no hazards or risks in the source (can be empty or null)\" "
                        + "}"
                        + " )";
                // One user message is built per text cell. A non-blank text names the sentence and
                // then mentions one image or the image count. A blank text with images gets an
                // image-only question, and a blank text with no images adds nothing.
                if (texts != null) {
                    List<List<GJaxbProperty>> textsTable = convertJSONArrayToTable(new JSONArray(texts.getValue()));
                    for (List<GJaxbProperty> textRow : textsTable) {
                        for (GJaxbProperty text : textRow) {
                            StringBuffer userMessage = new StringBuffer();
                            if (text.getValue() != null && !text.getValue().isBlank()) {
                                // For example, text "smoke in hall" with two images and no
                                // contextual data yields: ...sentence: "smoke in hall" but above
                                // all in the 2 images attached to the request and if yes, identify
                                // them....
                                userMessage.append("Assuming the context is under high tension, do you detect if there is a danger and risks in this sentence: \"" + text.getValue() + "\"");
                                if (imageUrls.isEmpty()) {
                                    if (contextualData != null) {
                                        userMessage.append(" " + contextualData);
                                    }
                                    userMessage.append(userMessageEnding);
                                } else if (imageUrls.size() == 1) {
                                    userMessage.append(" but above all in the image attached to the request");
                                    if (contextualData != null) {
                                        userMessage.append(" " + contextualData);
                                    }
                                    userMessage.append(userMessageEnding);
                                } else if (imageUrls.size() > 1) {
                                    userMessage.append(" but above all in the " + imageUrls.size() + " images attached to the request");
                                    if (contextualData != null) {
                                        userMessage.append(" " + contextualData);
                                    }
                                    userMessage.append(userMessageEnding);
                                }
                            } else {
                                // A blank text still produces a question when pictures exist, so a
                                // message with only photos is analysed.
                                if (!imageUrls.isEmpty()) {
                                    if (imageUrls.size() == 1) {
                                        userMessage.append("Assuming the context is under high tension, do you detect if there is a danger and risks in the image attached to the request");
                                        if (contextualData != null) {
                                            userMessage.append(" " + contextualData);
                                        }
                                        userMessage.append(userMessageEnding);
                                    } else if (imageUrls.size() > 1) {
                                        userMessage.append("Assuming the context is under high tension, do you detect if there is a danger and risks in the " + imageUrls.size() + " images attached to the request");
                                        if (contextualData != null) {
                                            userMessage.append(" " + contextualData);
                                        }
                                        userMessage.append(userMessageEnding);
                                    }
                                }
                            }
                            // The system message is set only once at least one user message
                            // exists. Setting it again for each text writes the same value.
                            if (!userMessage.isEmpty()) {
                                queryTextsAndPictures.getUserMessage().add(userMessage.toString());
                                LOG.trace("userMessage: {}", userMessage);
                                queryTextsAndPictures.setSystemMessage(systemMessage);
                            }
                        }
                    }
                } else {
                    // With no "texts" property at all, a single image-only question is built, and
                    // only when images exist.
                    StringBuffer userMessage = new StringBuffer();
                    if (!imageUrls.isEmpty()) {
                        if (imageUrls.size() == 1) {
                            userMessage.append("Assuming the context is under high tension, do you detect if there is a danger and risks in the image attached to the request");
                            if (contextualData != null) {
                                userMessage.append(" " + contextualData);
                            }
                            userMessage.append(userMessageEnding);
                        } else if (imageUrls.size() > 1) {
                            userMessage.append("Assuming the context is under high tension, do you detect if there is a danger and risks in the " + imageUrls.size() + " images attached to the request");
                            if (contextualData != null) {
                                userMessage.append(" " + contextualData);
                            }
                            userMessage.append(userMessageEnding);
                        }
                    }
                    if (!userMessage.isEmpty()) {
                        queryTextsAndPictures.setSystemMessage(systemMessage);
                        queryTextsAndPictures.getUserMessage().add(userMessage.toString());
                        LOG.trace("userMessage: {}", userMessage);
                    }
                }
                // The retry loop ends when the chatbot returns a non-empty problems list, when it
                // returns a none_problem explanation (stored as the none-prediction result), or
                // after eight counted attempts.
                JSONArray textAnalysisTable = null;
                int cpt = 0;
                Exception lastFailure = null;
                // An attempt is counted both for an exception and for an answer that has neither
                // problems nor an explanation.
                while (textAnalysisTable == null & !resp.getPredictOutputs().isSetNonePredictionResult() & cpt < 8) {
                    try {
                        LOG.trace("systemMessage: {}", systemMessage);
                        GJaxbQueryOnPicturesResponse textQueryResp = aiChatBot.queryOnPictures(queryTextsAndPictures);
                        LOG.trace("JSON Response: {}", textQueryResp.getResponse());
                        JSONObject jsonResponse = new JSONObject(textQueryResp.getResponse());
                        JSONArray problems = null;
                        if (jsonResponse.has("problems")) {
                            problems = jsonResponse.getJSONArray("problems");
                        }
                        String noProblem = null;
                        if (jsonResponse.has("none_problem")) {
                            Object noProblemObj = jsonResponse.get("none_problem");
                            if (noProblemObj != null) {
                                noProblem = noProblemObj.toString();
                            }
                        }
                        // A non-empty problems list wins over an explanation sent with it. An
                        // empty list together with none_problem ends the loop as a "no problem"
                        // result.
                        if (problems != null && problems.length() > 0) {
                            textAnalysisTable = problems;
                        } else if (noProblem != null) {
                            resp.getPredictOutputs().setNonePredictionResult(noProblem);
                        } else {
                            // Answer without problems nor explanation: counts as an attempt
                            cpt++;
                        }
                    } catch (Exception e) {
                        LOG.warn(e.getMessage());
                        lastFailure = e;
                        cpt++;
                        // An authentication error will not clear up on retry, so the loop stops at
                        // once instead of using all eight attempts.
                        if (isAuthenticationFailure(e)) {
                            break;
                        }
                    }
                }
                // The call fails only when no result was obtained and at least one attempt threw.
                // For example, three exceptions followed by five empty answers throw after 8
                // attempts, while eight empty answers fall through and return a model with no
                // problem nodes.
                if (textAnalysisTable == null && !resp.getPredictOutputs().isSetNonePredictionResult() && lastFailure != null) {
                    throw new Exception("ML prediction failed with " + context.getSelectedAiChatBot() + " after " + cpt + " attempt(s): " + lastFailure.getMessage(), lastFailure);
                }

                GJaxbNode parentActuality = null;
                // A non-blank "parentActualityId" property causes the existing node to be fetched
                // from the core service in the same collaboration and knowledge space. It is only
                // used for linking below.
                GJaxbProperty parentActualityIdProp = findProperty("parentActualityId", properties);
                if (parentActualityIdProp != null && parentActualityIdProp.getValue() != null && !parentActualityIdProp.getValue().isBlank()) {
                    String parentActualityId = parentActualityIdProp.getValue();
                    GJaxbGetNode reqNode = new GJaxbGetNode();
                    reqNode.setId(parentActualityId);
                    reqNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                    reqNode.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                    reqNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                    GJaxbGetNodeResponse respNode = coreClient.getNode(reqNode);
                    parentActuality = respNode.getNode();
                }
                GJaxbNode actuality = null;
                // Images are uploaded once, before any node is built, so every generated node
                // refers to the same shared URLs, kept in the order of imageUrls.
                if (textAnalysisTable != null && textAnalysisTable.length() > 0) {
                    List<String> imageRioUrls = uploadAllImages(collaborationName, knowledgeSpaceName, imageUrls);
                    for (int i = 0; i < textAnalysisTable.length(); i++) {
                        JSONObject textAnalysis = textAnalysisTable.getJSONObject(i);
                        LOG.trace("textAnalysis: {}", textAnalysis);
                        // Dangers are handled in a first pass. The type comparison ignores case,
                        // and a missing "type", "name" or "details" key throws a JSONException
                        // that aborts the whole prediction.
                        if (textAnalysis.getString("type").toLowerCase().equals("danger")) {
                            // Clone Actuality Concept
                            actuality = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Actuality"));
                            actuality.getStatus().add(GJaxbStatusType.NOT_VALIDATED);
                            actuality.setModeling(new GJaxbNode.Modeling());
                            actuality.setBrokenEdges(new GJaxbNode.BrokenEdges());
                            findProperty("name", actuality.getProperty(), true).setValue(textAnalysis.getString("name"));
                            findProperty("description", actuality.getProperty(), true).setValue(textAnalysis.getString("details"));
                            // The id is built from the event id and the name's hash, so the same
                            // danger name in the same event gives the same id. With a null event
                            // id the text "null" is embedded.
                            actuality.setId("node_actuality_" + eventId + "_" + findProperty("name", actuality.getProperty()).getValue().hashCode());
                            // Set Actuality type to "Damage"
                            findProperty("type", actuality.getProperty(), true).setValue("Damage");
                            String actDamageUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/actuality_damage.png";
                            // Add Impacts on / between concepts
                            List<GJaxbEdge> impactsEdges = addImpactsOnNode(actuality, impactedAssets);
                            if (!impactsEdges.isEmpty()) model.getEdge().addAll(impactsEdges);
                            // Add default ItemView
                            actuality.setModeling(new Modeling());
                            // The view's position is set at the origin with a 48 by 48 icon that
                            // shows the damage image, unless setImages later replaces it with the
                            // first uploaded picture.
                            ItemView iv = new ItemView();
                            iv.setViewId("view_" + UUID.randomUUID().toString());
                            iv.setPackageName("Objectives");
                            iv.setPosition(new GJaxbPosition());
                            iv.getPosition().setX(0f);
                            iv.getPosition().setY(0f);
                            iv.setSpecificModeling(new ItemView.SpecificModeling());
                            iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
                            iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new View());
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48f);
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48f);
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(actDamageUrl);
                            actuality.getModeling().getItemView().add(iv);
                            // Add default Geolocation
                            actuality.setGeolocation(new GJaxbNode.Geolocation());
                            GJaxbNode.Geolocation.ItemView ivAct = new GJaxbNode.Geolocation.ItemView();
                            ivAct.setPoint(new GJaxbPointType());
                            // Without an event location the point stays empty, but the node still
                            // receives its geolocation item view, which setImages needs.
                            if (point != null) {
                                ivAct.getPoint().setLatitude(point.getLatitude());
                                ivAct.getPoint().setLongitude(point.getLongitude());
                            }
                            ivAct.getPoint().setPointDefinition(new GJaxbPointDefinition());
                            ivAct.getPoint().getPointDefinition().setImage(actDamageUrl);
                            actuality.getGeolocation().getItemView().add(ivAct);
                            // Add Images
                            setImages(imageRioUrls, actuality);
                            model.getNode().add(actuality);
                            if (parentActuality != null) {
                                GJaxbEdge generates = createEdgeBetweenNodes(parentActuality, actuality, collab("Generates"), GJaxbRelationModeType.ASSOCIATION);
                                // The parent node is added again for each danger so that the
                                // Generates edge has both ends in the returned model. Later
                                // deduplication collapses the copies.
                                model.getNode().add(parentActuality);
                                model.getEdge().add(generates);
                            }

                            // Clone Objective Concept
                            GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objective"));
                            objective.getStatus().add(GJaxbStatusType.NOT_VALIDATED);
                            objective.setBrokenEdges(new GJaxbNode.BrokenEdges());
                            // The objective's name derives from the danger's name, e.g. "Treat
                            // Flooding", and its id from that name's hash.
                            findProperty("name", objective.getProperty(), true).setValue("Treat " + findProperty("name", actuality.getProperty()).getValue());
                            objective.setId("node_objective_" + eventId + "_" + findProperty("name", objective.getProperty()).getValue().hashCode());
                            // Add "Infer By"
                            addInferByOnConcept(objective, eventId);
                            addInferByOnConcept(actuality, eventId);
                            // Create Edge
                            GJaxbEdge treats = createEdgeBetweenNodes(objective, actuality, collab("Treats"), GJaxbRelationModeType.ASSOCIATION);
                            // The edge id derives from the objective id, so repeated objectives
                            // produce the same edge id.
                            treats.setId("treats_" + objective.getId());
                            model.getEdge().add(treats);
                            model.getNode().add(objective);
                        }
                    }
                    // Risks are handled in a second pass, after all dangers, so each risk can be
                    // linked to the last Actuality created in this call.
                    for (int i = 0; i < textAnalysisTable.length(); i++) {
                        JSONObject textAnalysis = textAnalysisTable.getJSONObject(i);
                        if (textAnalysis.getString("type").toLowerCase().equals("risk")) {
                            // Clone Risk Concept
                            GJaxbNode risk = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Risk"));
                            risk.getStatus().add(GJaxbStatusType.NOT_VALIDATED);
                            risk.setBrokenEdges(new GJaxbNode.BrokenEdges());
                            findProperty("name", risk.getProperty(), true).setValue(textAnalysis.getString("name"));
                            findProperty("description", risk.getProperty(), true).setValue(textAnalysis.getString("details"));
                            // As with dangers, the id combines the event id with the hash of the
                            // risk name.
                            risk.setId("node_risk_" + eventId + "_" + findProperty("name", risk.getProperty()).getValue().hashCode());
                            findProperty("type", risk.getProperty(), true).setValue("Risk");
                            // The probability is stored as a JSON object in fixed precise mode,
                            // e.g. 0.3 becomes {"mode":"PRECISE_FIXED","precise":0.3}. A risk
                            // without probability_that_risk_occurs throws and fails the
                            // prediction.
                            findProperty("probability", risk.getProperty(), true).setValue("{\"mode\":\"PRECISE_FIXED\",\"precise\":" + textAnalysis.get("probability_that_risk_occurs").toString() + "}");
                            // Add Impacts on / between concepts
                            List<GJaxbEdge> impactsEdges = addImpactsOnNode(risk, impactedAssets);
                            if (!impactsEdges.isEmpty()) model.getEdge().addAll(impactsEdges);
                            String potRiskUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/potentiality_risk.png";
                            // Add default Modeling Views
                            risk.setModeling(new GJaxbNode.Modeling());
                            ItemView iv = new ItemView();
                            iv.setViewId("view_" + UUID.randomUUID().toString());
                            iv.setPackageName("Objectives");
                            iv.setPosition(new GJaxbPosition());
                            iv.getPosition().setX(0f);
                            iv.getPosition().setY(0f);
                            iv.setSpecificModeling(new ItemView.SpecificModeling());
                            iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
                            iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new View());
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48f);
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48f);
                            iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(potRiskUrl);
                            risk.getModeling().getItemView().add(iv);
                            // Add default Geolocation
                            risk.setGeolocation(new GJaxbNode.Geolocation());
                            GJaxbNode.Geolocation.ItemView ivRisk = new GJaxbNode.Geolocation.ItemView();
                            ivRisk.setPoint(new GJaxbPointType());
                            // Unlike the danger branch, the item view is attached before its point
                            // is filled. Both orders give the same node.
                            risk.getGeolocation().getItemView().add(ivRisk);
                            if (point != null) {
                                ivRisk.getPoint().setLatitude(point.getLatitude());
                                ivRisk.getPoint().setLongitude(point.getLongitude());
                            }
                            ivRisk.getPoint().setPointDefinition(new GJaxbPointDefinition());
                            ivRisk.getPoint().getPointDefinition().setImage(potRiskUrl);
                            // Add Images
                            setImages(imageRioUrls, risk);
                            model.getNode().add(risk);
                            // When this call produced a danger, every risk is linked to the last
                            // one by a Creates edge, also recorded as a broken edge on the risk
                            // with source and target ids. Otherwise the risk is linked to the
                            // fetched parent, if there is one.
                            if (actuality != null) {
                                GJaxbEdge creates = createEdgeBetweenNodes(risk, actuality, collab("Creates"), GJaxbRelationModeType.ASSOCIATION);
                                model.getEdge().add(creates);
                                GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
                                be.setEdge(creates);
                                be.setSourceId(risk.getId());
                                be.setTargetId(actuality.getId());
                                risk.getBrokenEdges().getBrokenEdge().add(be);
                                model.getEdge().add(creates);
                            } else {
                                if (parentActuality != null) {
                                    GJaxbEdge creates = createEdgeBetweenNodes(risk, parentActuality, collab("Creates"), GJaxbRelationModeType.ASSOCIATION);
                                    model.getNode().add(parentActuality);
                                    model.getEdge().add(creates);
                                }
                            }

                            // Clone Objective Concept
                            GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objective"));
                            objective.getStatus().add(GJaxbStatusType.NOT_VALIDATED);
                            // The objective's name derives from the risk's name, e.g. "Prevents
                            // Flooding", and so does its id.
                            findProperty("name", objective.getProperty(), true).setValue("Prevents " + findProperty("name", risk.getProperty()).getValue());
                            objective.setId("node_objective_" + eventId + "_" + findProperty("name", objective.getProperty()).getValue().hashCode());
                            model.getNode().add(objective);
                            // Create Edge
                            GJaxbEdge prevents = createEdgeBetweenNodes(objective, risk, collab("Prevents"), GJaxbRelationModeType.ASSOCIATION);
                            prevents.setId("prevents_" + objective.getId());
                            model.getEdge().add(prevents);

                            // this code line add the mandatory properties to deduct where information comes from
                            addInferByOnConcept(objective, eventId);
                            addInferByOnConcept(risk, eventId);
                        }
                    }
                }

                // removeDuplicateNodes
                GenericModelHelper.deleteDuplicateNodes(model.getNode());
                GenericModelHelper.deleteDuplicateEdges(model.getEdge());

                // Ask all Risk, Opportunity and Actuality nodes from the collaborative model
                GJaxbQuery queryReq = new GJaxbQuery();
                // A Cypher UNION query returns every Risk, Opportunity and Actuality node already
                // stored in the selected collaboration and knowledge space.
                queryReq.setQuery("MATCH (n:`" + GenericModelHelper.collab("Risk") + "`) RETURN n UNION MATCH (n:`" + GenericModelHelper.collab("Opportunity") + "`) RETURN n UNION MATCH (n:`" + GenericModelHelper.collab("Actuality") + "`) RETURN n");
                queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                queryReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                queryReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                GJaxbQueryResponse queryResp = coreClient.query(queryReq);
                List<TargetSentence> targetSentences = new ArrayList<>();
                // Each stored node becomes a target sentence keyed by its id and worded by its
                // name. Every new node is compared with this same list.
                for (GJaxbNode node : queryResp.getSingle().getGenericModel().getNode()) {
                    TargetSentence targetSentence = new TargetSentence();
                    targetSentence.setId(node.getId());
                    targetSentence.setSentence(GenericModelHelper.getName(node));
                    targetSentences.add(targetSentence);
                }

                // Compute similarityLevels in each nodes where needed
                for (GJaxbNode node : model.getNode()) {
                    if (node.getType().equals(GenericModelHelper.collab("Risk")) || node.getType().equals(GenericModelHelper.collab("Opportunity")) || node.getType().equals(GenericModelHelper.collab("Actuality"))) {
                        GJaxbSimilarityLevel request = new GJaxbSimilarityLevel();
                        SimilarityLevelInput input = new SimilarityLevelInput();
                        input.setSimilarityId("similar_" + UUID.randomUUID().toString());
                        input.setSimilarAnalysisTypeSelected(GJaxbSimilarAnalysisType.SEMANTIC);
                        input.setSemanticMethodSelected(GJaxbSemanticMethodType.IA);
                        SourceSentence sourceSentence = new SourceSentence();
                        sourceSentence.setId(node.getId());
                        sourceSentence.setSentence(GenericModelHelper.getName(node));
                        input.setSourceSentence(sourceSentence);
                        input.getTargetSentence().addAll(targetSentences);
                        request.getSimilarityLevelInput().add(input);
                        request.setContext(context);
                        GJaxbSimilarityLevelResponse response = aiChatBot.similarityLevel(request);
                        findProperty("similarityLevel", node.getProperty(), true).setValue(JSONJAXBContext.getInstance().marshallAnyElement(response));
                    }
                }
            } else {
                // Nothing is queried or built for a repeat, and the returned response has no
                // outputs.
                LOG.trace("Event already treated: {}", eventId);
            }
            return resp;
        } catch (Exception e) {
            throw new PredictFault(e.getMessage(), null, e);
        }
    }

    /**
     * Accepts only http and https URLs, in any letter case. A "file" or "ftp" URL gets an
     * IOException, a URL with no scheme is rejected too, and malformed syntax makes URI.create
     * throw IllegalArgumentException.
     */
    private static URL toRemoteImageUrl(String imageUrl) throws IOException {
        URI uri = URI.create(imageUrl);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new IOException("Unsupported image URL scheme: " + imageUrl);
        }
        return uri.toURL();
    }

    /**
     * Splits on forward and back slashes and rejects a path if any segment is exactly "..". For
     * example, "a/../b" and "a\..\b" fail, while "a..b" passes because the dots are not a whole
     * segment.
     */
    private static void checkResourcePath(String path) throws IOException {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                throw new IOException("Invalid resource path: " + path);
            }
        }
    }

    /**
     * Looks for "api key", "api_key" or "unauthorized" in the lower-cased message, so "Invalid API
     * Key" matches. A null message is treated as empty and never matches.
     */
    private static boolean isAuthenticationFailure(Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
        return message.contains("api key") || message.contains("api_key") || message.contains("unauthorized");
    }

    /**
     * With no URLs the node keeps its default icon. The node must already have at least one
     * modeling item view and one geolocation item view, otherwise getFirst throws
     * NoSuchElementException.
     */
    private void setImages(List<String> imageRioUrls, GJaxbNode node) {
        if (!imageRioUrls.isEmpty()) {
            // Copy the imageUrl on NodeModeling url and GeoData pointDefinition image
            GJaxbNode.Modeling.ItemView ivModeling = node.getModeling().getItemView().getFirst();
            // The first uploaded picture becomes both the modeling icon and the map point image,
            // replacing the default damage or risk image.
            ivModeling.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(imageRioUrls.getFirst());
            GJaxbNode.Geolocation.ItemView ivGeoloc = node.getGeolocation().getItemView().getFirst();
            ivGeoloc.getPoint().setPointDefinition(new GJaxbPointDefinition());
            ivGeoloc.getPoint().getPointDefinition().setImage(imageRioUrls.getFirst());
            // Store in the property "**other resources**" all other images
            if (imageRioUrls.size() > 1) {
                List<List<GJaxbProperty>> propsArray = new ArrayList<>();
                // Remaining pictures are numbered from 1. With three URLs the table holds the rows
                // {resource: second, description: "image 1"} and {resource: third, description:
                // "image 2"}.
                for (int j = 1; j < imageRioUrls.size(); j++) {
                    List<GJaxbProperty> propsRow = new ArrayList<>();
                    propsRow.add(createProperty("resource", imageRioUrls.get(j)));
                    propsRow.add(createProperty("description", ("image " + j)));
                    propsArray.add(propsRow);
                }
                findProperty("other resources", node.getProperty(), true).setValue(convertTableToJSONArray(propsArray).toString());
            }
        }
    }

    /**
     * Returns one URL per input, in input order. URLs containing "/r-io" are kept as they are, and
     * every other picture is uploaded as a shared resource of the collaboration and its URL is
     * returned.
     */
    private static List<String> uploadAllImages(String collaborationName, String knowledgeSpaceName, List<String> imageUrls) throws Exception {
        List<String> sharedRioImages = new ArrayList<>();
        for (String imageUrl : imageUrls) {
            if (imageUrl.contains("/r-io")) {
                sharedRioImages.add(imageUrl);
            } else {
                // Download the picture from the URL or decode it from the data URI
                InputStream imgInputStream = null;
                String fileName = null;
                if (imageUrl.startsWith("data:")) {
                    // Infer the file extension from the data URI mime type (e.g. data:image/svg+xml -> .svg)
                    String extension = "";
                    // The extension comes from the MIME subtype and ends at the first ';', or at
                    // the first ',' when there is none. "data:image/png;base64,..." gives ".png"
                    // and "data:image/svg+xml;..." gives ".svg". A non-image data URI, or an empty
                    // subtype, gets no extension.
                    if (imageUrl.startsWith("data:image/")) {
                        int end = imageUrl.indexOf(';');
                        if (end < 0) {
                            end = imageUrl.indexOf(',');
                        }
                        if (end > "data:image/".length()) {
                            String subtype = imageUrl.substring("data:image/".length(), end).toLowerCase();
                            if (subtype.startsWith("svg")) {
                                subtype = "svg";
                            }
                            extension = "." + subtype;
                        }
                    }
                    fileName = "img_" + UUID.randomUUID().toString() + extension;
                    imgInputStream = new ByteArrayInputStream(PhotosHelper.decodeImageFromBase64ToFile(imageUrl));
                } else {
                    URL inputUrl = toRemoteImageUrl(imageUrl);
                    // The name is cut at the last '/' and keeps that slash, so a path
                    // "/imgs/a.jpg" gives "/a.jpg". Any query string returned by getFile stays in
                    // the name.
                    fileName = inputUrl.getFile().substring(inputUrl.getFile().lastIndexOf("/"), inputUrl.getFile().length());
                    imgInputStream = inputUrl.openStream();
                }
                JSONObject data = new JSONObject();
                // Every upload is tagged with the "shared" category. The collaboration name is
                // passed twice, in two separate argument positions of UploadUtil.upload.
                data.put("category", "shared");
                // Upload files to Shared Resource Engine
                String outputUrl = UploadUtil.upload(fileName, imgInputStream, data, collaborationName, knowledgeSpaceName, collaborationName, null);
                sharedRioImages.add(outputUrl);
            }
        }
        return sharedRioImages;
    }

    /**
     * Makes one Impacts association from the given node to each impacted asset, in list order. A
     * null list gives an empty list, so the caller adds nothing.
     */
    private List<GJaxbEdge> addImpactsOnNode(GJaxbNode node, List<GJaxbNode> impactedAssets) {
        List<GJaxbEdge> edges = new ArrayList<>();
        if (impactedAssets != null) {
            for (GJaxbNode asset : impactedAssets) {
                GJaxbEdge edge = createEdgeBetweenNodes(node, asset, collab("Impacts"), GJaxbRelationModeType.ASSOCIATION);
                edges.add(edge);
            }
        }
        return edges;
    }

    /**
     * Builds a one-row table with two cells. "ref" holds a JSON table of {type: PRIMITIVE_EVENT,
     * event_id}, and "Realized by" holds {name: this engine's name, type: ML_RULE}. Both are
     * nested as JSON strings inside the outer table.
     */
    private void addInferByOnConcept(GJaxbNode instance, String eventId) {
        // Create the "infer by" table
        List<List<GJaxbProperty>> inferByTable = new ArrayList<>();
        List<GJaxbProperty> inferByRow = new ArrayList<>();
        inferByTable.add(inferByRow);
        List<List<GJaxbProperty>> refTable = new ArrayList<>();
        List<GJaxbProperty> refRow = new ArrayList<>();
        refTable.add(refRow);
        refRow.add(createProperty("type", "PRIMITIVE_EVENT"));
        refRow.add(createProperty("event_id", eventId));
        inferByRow.add(createProperty("ref", convertTableToJSONArray(refTable).toString()));
        List<List<GJaxbProperty>> realizedByTable = new ArrayList<>();
        List<GJaxbProperty> realizedByRow = new ArrayList<>();
        realizedByTable.add(realizedByRow);
        realizedByRow.add(createProperty("name", this.getName()));
        realizedByRow.add(createProperty("type", "ML_RULE"));
        inferByRow.add(createProperty("Realized by", convertTableToJSONArray(realizedByTable).toString()));
        // Find and set it as the "infer by" property
        GJaxbProperty inferByProp = findProperty("infer by", instance.getProperty(), true);
        inferByProp.setValue(convertTableToJSONArray(inferByTable).toString());
    }

    /**
     * Reads the whole stream into memory and returns plain Base64 with no data: prefix. The
     * try-with-resources closes the stream even when reading fails.
     */
    public static String encodeImageToBase64(URL imageUrl) throws IOException {
        try (InputStream imageStream = imageUrl.openStream()) {
            byte[] imageBytes = IOUtils.toByteArray(imageStream);
            return Base64.getEncoder().encodeToString(imageBytes);
        }
    }
}
