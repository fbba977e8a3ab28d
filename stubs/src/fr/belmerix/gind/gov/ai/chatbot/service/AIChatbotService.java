package fr.belmerix.gind.gov.ai.chatbot.service;

import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput.TargetSentence;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse.SimilarityLevelOutput;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the AI chatbot behind the governance, an LLM that no package here can be.
 * It reads the sentence quoted in each user message, part by part (split at . ; ! ?): a part
 * with may, might, could or risk is a risk, else a part with a danger word is a danger. It
 * reads no picture. Its similarity level is the words that two sentences share over all their words.
 */
public class AIChatbotService implements AiChatbot {
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Set<String> RISK_WORDS = Set.of("may", "might", "could", "risk");
    private static final Set<String> DANGER_WORDS = Set.of("fire", "flood", "flooded", "smoke", "explosion", "collapse", "collapsed", "injured", "leak", "blocked", "accident");

    @Override
    public GJaxbQueryOnPicturesResponse queryOnPictures(GJaxbQueryOnPictures request) {
        JSONArray problems = new JSONArray();
        Set<String> names = new HashSet<>();
        for (String userMessage : request.getUserMessage()) {
            Matcher quoted = QUOTED.matcher(userMessage);
            if (quoted.find()) {
                for (String part : quoted.group(1).split("[.;!?]")) {
                    String name = part.trim();
                    JSONObject problem = problemOf(name);
                    if (problem != null && names.add(name)) {
                        problems.put(problem);
                    }
                }
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("problems", problems);
        answer.put("none_problem", problems.isEmpty() ? "No danger or risk is stated in the text (pictures are not read)" : JSONObject.NULL);
        GJaxbQueryOnPicturesResponse response = new GJaxbQueryOnPicturesResponse();
        response.setResponse(answer.toString());
        return response;
    }

    private static JSONObject problemOf(String part) {
        Set<String> words = wordsOf(part);
        String riskWord = words.stream().filter(RISK_WORDS::contains).findFirst().orElse(null);
        String dangerWord = words.stream().filter(DANGER_WORDS::contains).findFirst().orElse(null);
        JSONObject problem = new JSONObject().put("name", part).put("certainty_index", 0.5);
        if (riskWord != null) {
            return problem.put("type", "risk").put("probability_that_risk_occurs", 0.5).put("details", "The text says \"" + riskWord + "\": it may occur");
        } else if (dangerWord != null) {
            return problem.put("type", "danger").put("details", "The text names \"" + dangerWord + "\"");
        }
        return null;
    }

    @Override
    public GJaxbSimilarityLevelResponse similarityLevel(GJaxbSimilarityLevel request) {
        GJaxbSimilarityLevelResponse response = new GJaxbSimilarityLevelResponse();
        for (SimilarityLevelInput input : request.getSimilarityLevelInput()) {
            Set<String> source = wordsOf(input.getSourceSentence().getSentence());
            for (TargetSentence target : input.getTargetSentence()) {
                Set<String> shared = wordsOf(target.getSentence());
                Set<String> all = new HashSet<>(shared);
                all.addAll(source);
                shared.retainAll(source);
                SimilarityLevelOutput output = new SimilarityLevelOutput();
                output.setSimilarityId(input.getSimilarityId());
                output.setTargetSentenceId(target.getId());
                output.setLevel(all.isEmpty() ? 0 : (double) shared.size() / all.size());
                response.getSimilarityLevelOutput().add(output);
            }
        }
        return response;
    }

    /**
     * The lower-case words of the sentence, in their order.
     */
    private static Set<String> wordsOf(String sentence) {
        Set<String> words = new LinkedHashSet<>();
        if (sentence != null) {
            words.addAll(Arrays.asList(sentence.toLowerCase().split("\\W+")));
            words.remove("");
        }
        return words;
    }
}
