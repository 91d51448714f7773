/*
 * Stand-in for the app-messages server (SdkConfig.serverUrl), which can't be had: a small HTTP
 * server on this machine's loopback. It takes the client's POSTed request JSON and answers from it
 * and from its campaign file (campaigns.json beside this file, or another one given):
 * - "getCampaigns": {"campaigns": [...]}, the file's campaigns whose "app" is the request's
 *   applicationCode and whose "minVersion" is not above its applicationVersion;
 * - "trackCampaign": {"campaign": the request's campaign};
 * anything else is answered 400. Tests and tries point SdkConfig.serverUrl at url().
 */
package messagesserver;

import com.brivirel.appmessages.support.VersionComparator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesServer {

    public static final File CAMPAIGNS = new File("stubs/messagesserver/campaigns.json");

    private final File campaignFile;
    private final HttpServer server;
    /** The requests received, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    /** Starts on a free loopback port. */
    public MessagesServer(File campaignFile) throws IOException {
        this.campaignFile = campaignFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                MessagesServer.this.handle(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/messages";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            reply = answer(request).toString();
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException, IOException {
        String method = request.getString("method");
        if ("trackCampaign".equals(method)) {
            return new JSONObject().put("campaign", request.getString("campaign"));
        }
        if (!"getCampaigns".equals(method)) {
            throw new IllegalArgumentException("unknown method " + method);
        }
        VersionComparator version = new VersionComparator(request.getString("applicationVersion"));
        JSONArray all = new JSONArray(new String(Files.readAllBytes(campaignFile.toPath()), StandardCharsets.UTF_8));
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject campaign = all.getJSONObject(i);
            if (campaign.getString("app").equals(request.getString("applicationCode"))
                    && new VersionComparator(campaign.optString("minVersion", "0")).compareTo(version) <= 0) {
                found.put(campaign);
            }
        }
        return new JSONObject().put("campaigns", found);
    }
}
