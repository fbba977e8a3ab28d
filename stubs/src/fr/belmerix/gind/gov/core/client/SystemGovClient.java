package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.GovServer;
import fr.belmerix.gind.gov.system_gov.SystemGov;

/**
 * Stand-in for the host platform's client of the system governance service.
 */
public class SystemGovClient {

    public static SystemGov createClient(String url) {
        return GovServer.createClient(SystemGov.class, url);
    }
}
