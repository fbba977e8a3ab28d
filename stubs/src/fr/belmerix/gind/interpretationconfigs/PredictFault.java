package fr.belmerix.gind.interpretationconfigs;

/**
 * Stand-in for the host platform's fault of a predict module.
 */
public class PredictFault extends Exception {

    public PredictFault(String message, Object faultInfo, Throwable cause) {
        super(message, cause);
    }
}
