/*
 * Only the first start in a JVM creates the server. Later starts read its address back from the
 * system property material.server and write it into the new application's preferences, so every
 * start in the run reaches the same server.
 */
package com.cydelor.host;

import android.content.Context;

import com.cydelor.makeup.data.MakeupMaterialManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the makeup material server (a server that can't be had): a JDK HTTP server on
 * 127.0.0.1, on a free port, started once per JVM. GET /catalogue gives stubs/material/catalogue.json
 * (a JSON array of pack names); GET /packs/NAME.zip gives the folder stubs/material/NAME zipped as
 * NAME/ and NAME/...; anything else is 404. start() writes the address into the app's "material_server"
 * setting (config_pref).
 */
public class MaterialServer {
    private static final File ROOT = new File(System.getProperty("user.dir"), "stubs/material");

    public static synchronized void start(Context context) {
        String url = System.getProperty("material.server");
        if (url == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange exchange) throws IOException {
                        serve(exchange);
                    }
                });
                server.start();
                url = "http://127.0.0.1:" + server.getAddress().getPort();
                System.setProperty("material.server", url);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        context.getSharedPreferences("config_pref", Context.MODE_PRIVATE).edit()
                .putString(MakeupMaterialManager.SERVER_KEY, url).commit();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/catalogue")) {
            body = Files.readAllBytes(new File(ROOT, "catalogue.json").toPath());
        } else if (path.startsWith("/packs/") && path.endsWith(".zip")) {
            // Cuts off the "/packs/" prefix and the ".zip" suffix, so "/packs/rose.zip" gives the
            // pack name "rose".
            String name = path.substring(7, path.length() - 4);
            File dir = new File(ROOT, name);
            if (!name.contains("/") && !name.contains("..") && dir.isDirectory()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                zip.putNextEntry(new ZipEntry(name + "/"));
                for (File file : dir.listFiles()) {
                    zip.putNextEntry(new ZipEntry(name + "/" + file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
                zip.close();
                body = bytes.toByteArray();
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
