package fr.belmerix.gind.gov;

import static java.nio.charset.StandardCharsets.UTF_8;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotService;
import fr.belmerix.gind.gov.core.service.CoreGovService;
import fr.belmerix.gind.gov.core.service.SystemGovService;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Stand-in for the host platform's governance server, on this machine: /GovAIChatbot, /GovCore
 * and /GovSystem on one port. Each call is a POST of the request's XML, answered by the
 * response's XML, or by an HTTP error whose body is the service's message. createClient is
 * the client side of that wire.
 */
public class GovServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: GovServer <port> <collaborationName> <knowledgeSpaceName> <model.xml>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Governance at http://localhost:" + server.getAddress().getPort() + "/gov");
    }

    public static HttpServer start(int port, String collaborationName, String knowledgeSpaceName, File model) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve(server, "/GovAIChatbot", new AIChatbotService());
        serve(server, "/GovCore", new CoreGovService(collaborationName, knowledgeSpaceName, model));
        serve(server, "/GovSystem", new SystemGovService(collaborationName));
        server.start();
        return server;
    }

    private static void serve(HttpServer server, String path, Object service) {
        server.createContext(path, exchange -> {
            int status = 500;
            String answer;
            try {
                Object request = XMLJAXBContext.getInstance().unmarshall(exchange.getRequestBody());
                answer = "No operation for " + request.getClass().getSimpleName();
                for (Method method : service.getClass().getMethods()) {
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == request.getClass()) {
                        answer = XMLJAXBContext.getInstance().marshallAnyElement(method.invoke(service, request));
                        status = 200;
                    }
                }
            } catch (InvocationTargetException e) {
                answer = String.valueOf(e.getCause().getMessage());
            } catch (Exception e) {
                answer = String.valueOf(e.getMessage());
            }
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * A client of the service at that URL: each call of the interface goes over the wire.
     */
    public static <T> T createClient(Class<T> api, String url) {
        HttpClient http = HttpClient.newHttpClient();
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/xml")
                    .POST(HttpRequest.BodyPublishers.ofString(XMLJAXBContext.getInstance().marshallAnyElement(args[0]))).build();
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) {
                    throw new Exception(new String(body.readAllBytes(), UTF_8));
                }
                return XMLJAXBContext.getInstance().unmarshall(body);
            }
        }));
    }
}
