package fr.belmerix.gind.event.interpretation.predict;

import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Stand-in for the host platform that loads the predict modules: finds ChatGPTPredictEngine
 * through ServiceLoader, inits it with the governance URL and prints its answer to each predict file.
 */
public class PredictHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PredictHost <governanceUrl> <predict.xml>...");
            System.exit(2);
        }
        SPIAbstractPredictModule module = load(args[0]);
        for (int i = 1; i < args.length; i++) {
            try (InputStream in = new FileInputStream(args[i])) {
                System.out.println(XMLJAXBContext.getInstance().marshallAnyElement(module.predict((GJaxbPredict) XMLJAXBContext.getInstance().unmarshall(in))));
            }
        }
    }

    /**
     * The module ChatGPTPredictEngine, found through ServiceLoader and inited with the governance URL.
     */
    public static SPIAbstractPredictModule load(String governanceUrl) throws Exception {
        SPIAbstractPredictModule module = ServiceLoader.load(SPIAbstractPredictModule.class).stream().map(ServiceLoader.Provider::get)
                .filter(m -> m.getName().equals("ChatGPTPredictEngine")).findFirst().orElseThrow(() -> new Exception("No module ChatGPTPredictEngine"));
        Map<String, Object> context = new HashMap<>();
        context.put("governance", governanceUrl);
        module.init(context);
        return module;
    }
}
