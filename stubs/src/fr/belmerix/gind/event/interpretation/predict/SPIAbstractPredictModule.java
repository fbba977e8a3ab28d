package fr.belmerix.gind.event.interpretation.predict;

import fr.belmerix.gind.interpretationconfigs.PredictFault;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;

import java.util.Map;

/**
 * Stand-in for the host platform's predict module API: the host finds its
 * modules with java.util.ServiceLoader, calls init once, then predict.
 */
public abstract class SPIAbstractPredictModule {

    public abstract String getName();

    public abstract void init(Map<String, Object> context) throws Exception;

    public abstract GJaxbPredictResponse predict(GJaxbPredict input) throws PredictFault;
}
