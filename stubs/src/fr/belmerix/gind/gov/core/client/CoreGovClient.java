package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.GovServer;
import fr.belmerix.gind.gov.core_gov.CoreGov;

/**
 * Stand-in for the host platform's client of the core governance service.
 */
public class CoreGovClient {

    public static CoreGov createClient(String url) {
        return GovServer.createClient(CoreGov.class, url);
    }
}
