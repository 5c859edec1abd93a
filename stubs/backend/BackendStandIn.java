/*
 * Stand-in for the app's backend server (https://api.timeclock.example, which can't be had
 * here): a small HTTP server on 127.0.0.1 that reads its collaborators and companies from a JSON
 * data file (datos.json beside this file is one). It answers POST .../v1/colaboradores (PHOTO and
 * today's shift), .../v1/datosEmpresa (zona_horaria, marca_wifi, marca_ssid) and .../v1/enrolar
 * (keeps the photo, so later answers carry it), under any prefix, and keeps the app_id sent. An
 * unknown correo is a collaborator not yet enrolled, with no shift, of the defaults company.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class BackendStandIn implements HttpHandler {

    private final JSONObject colaboradores;
    private final JSONObject empresas;
    private final HttpServer server;

    private BackendStandIn(File dataFile, int port) throws IOException, JSONException {
        JSONObject datos = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        colaboradores = datos.getJSONObject("colaboradores");
        empresas = datos.getJSONObject("empresas");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server on the port (0 takes a free one). */
    public static BackendStandIn start(File dataFile, int port) throws IOException, JSONException {
        return new BackendStandIn(dataFile, port);
    }

    /** The address to give the app as the smartime.api setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server holds for a collaborator, with the app_id and photo it was sent. */
    public synchronized JSONObject colaborador(String correo) throws JSONException {
        if (!colaboradores.has(correo)) {
            colaboradores.put(correo, new JSONObject().put("PHOTO", JSONObject.NULL));
        }
        return colaboradores.getJSONObject(correo);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String correo = request.getString("correo");
            if (path.endsWith("/v1/colaboradores")) {
                answer = colaboradores(correo, request.optString("app_id")).toString();
            } else if (path.endsWith("/v1/datosEmpresa")) {
                answer = datosEmpresa(correo).toString();
            } else if (path.endsWith("/v1/enrolar")) {
                answer = enrolar(correo, request).toString();
            } else {
                status = 404;
                answer = "{\"error\":\"ruta desconocida\"}";
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        System.out.println("backend " + path + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject colaboradores(String correo, String appId) throws JSONException {
        JSONObject colaborador = colaborador(correo);
        colaborador.put("app_id", appId);
        JSONObject answer = new JSONObject().put("PHOTO", colaborador.get("PHOTO"));
        JSONObject turno = colaborador.optJSONObject("turno");
        if (turno != null) {
            // The shift is today's.
            answer.put("FECHA_TURNO", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            for (Iterator<String> keys = turno.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, turno.get(key));
            }
        }
        return answer;
    }

    private synchronized JSONObject datosEmpresa(String correo) throws JSONException {
        return empresas.getJSONObject(colaborador(correo).optString("empresa", "defaults"));
    }

    private synchronized JSONObject enrolar(String correo, JSONObject request) throws JSONException {
        JSONObject colaborador = colaborador(correo);
        colaborador.put("PHOTO", request.getString("foto"));
        colaborador.put("nombre", request.optString("nombre"));
        colaborador.put("apellido", request.optString("apellido"));
        colaborador.put("app_id", request.optString("app_id"));
        return new JSONObject().put("PHOTO", colaborador.get("PHOTO"));
    }
}
