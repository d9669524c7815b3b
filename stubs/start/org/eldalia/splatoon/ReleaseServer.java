/*
 * Stand-in for the runtime release server. It serves a signed release manifest at /release.json
 * and the runtime library at /runtime.so over HTTPS on loopback, with the self-signed localhost
 * certificate in stubs/localhost.p12. The manifest is computed from its input: the release's plain
 * fields (channel, version, version_code, min_launcher_version_code, runtime.abi,
 * runtime.codegen_ids, launcher.sha256, sdk.sha256), to which it adds the library's sha256, its
 * own URL for it and an Ed25519 signature by the development key in stubs/release-key.pk8.
 *
 * Usage: ReleaseServer LIBRARY FIELDS.json [PORT], port 8443 by default.
 */
package org.eldalia.splatoon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleaseServer {
    final JSONObject manifest;
    private final HttpsServer server;

    ReleaseServer(int port, File library, JSONObject fields) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/localhost.p12")) {
            store.load(input, password);
        }
        KeyManagerFactory keys =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));

        byte[] runtime = Files.readAllBytes(library.toPath());
        manifest = new JSONObject(fields.toString());
        JSONObject description = manifest.getJSONObject("runtime");
        description.put("sha256", LauncherFiles.digest(library));
        description.put("url", "https://localhost:" + server.getAddress().getPort() + "/runtime.so");
        JSONArray codegen = description.getJSONArray("codegen_ids");
        List<String> identifiers = new ArrayList<>();
        for (int index = 0; index < codegen.length(); index++) {
            identifiers.add(codegen.getString(index));
        }
        String message = String.join("\n",
                "SplatPC-Quest-release-v1",
                manifest.getString("channel"),
                manifest.getString("version"),
                manifest.get("version_code").toString(),
                manifest.get("min_launcher_version_code").toString(),
                description.getString("abi"),
                description.getString("sha256"),
                String.join(",", identifiers),
                manifest.getJSONObject("launcher").getString("sha256"),
                manifest.getJSONObject("sdk").getString("sha256")) + "\n";
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Files.readAllBytes(new File("stubs/release-key.pk8").toPath())))));
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        description.put("sig", Base64.getEncoder().encodeToString(signer.sign()));

        server.createContext("/release.json", exchange -> send(exchange,
                manifest.toString().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/runtime.so", exchange -> send(exchange, runtime));
        server.start();
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/release.json";
    }

    void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ReleaseServer server = new ReleaseServer(args.length > 2 ? Integer.parseInt(args[2]) : 8443,
                new File(args[0]), new JSONObject(Files.readString(new File(args[1]).toPath())));
        System.out.println("Serving " + server.url() + " until stopped (Ctrl-C)");
        System.out.println(server.manifest.toString(2));
    }
}
