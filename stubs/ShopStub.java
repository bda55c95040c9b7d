/*
 * A small stand-in for the shop server, for trying the agent without a shop: run it with
 * `java stubs/ShopStub.java [port]`, pair with code 123456, and it offers one sample job, sent to
 * the first printer the agent's heartbeat names. Tickets are signed with a key made at start.
 * JDK only, so its JSON is written and read by hand.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopStub {
    public static final String CODE = "123456";
    static final String TOKEN = "stub-token";
    static final String SAMPLE_PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
        + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
        + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
        + "trailer<</Root 1 0 R>>\n%%EOF\n";

    static class Job {
        final String id, pickupCode;
        final byte[] pdf;
        String status = "QUEUED", leaseId, printerName;
        int attempt;
        Job(String id, String pickupCode, byte[] pdf) { this.id = id; this.pickupCode = pickupCode; this.pdf = pdf; }
    }

    private final HttpServer server;
    private final KeyPair key;
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /** "jobId TYPE" for every event posted, in order. */
    public final List<String> events = new ArrayList<>();
    private String printer = "";

    public ShopStub(int port) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        key = gen.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
        server.createContext("/agent/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        ShopStub stub = new ShopStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.addJob("J1", "A-100", SAMPLE_PDF.getBytes(StandardCharsets.US_ASCII));
        stub.start();
        System.out.println("Shop stub on port " + stub.port() + "; pairing code " + CODE);
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }

    public synchronized void addJob(String id, String pickupCode, byte[] pdf) { jobs.put(id, new Job(id, pickupCode, pdf)); }

    public synchronized String status(String jobId) { return jobs.get(jobId).status; }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/agent/pair")) {
                if (!CODE.equals(field(body, "code"))) { send(ex, 400, "{\"code\":\"BAD_CODE\",\"message\":\"Unknown pairing code\"}"); return; }
                send(ex, 200, "{\"agentId\":\"agent-1\",\"agentToken\":\"" + TOKEN + "\",\"outlet\":{\"id\":\"outlet-1\",\"name\":\"Stub shop\"},"
                    + "\"ticketPublicKey\":\"" + Base64.getEncoder().encodeToString(key.getPublic().getEncoded()) + "\",\"heartbeatSeconds\":30}");
                return;
            }
            if (!("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"code\":\"AGENT_REVOKED\",\"message\":\"Unknown agent\"}");
                return;
            }
            String[] p = path.split("/");
            Job job = p.length > 3 ? jobs.get(p[3]) : null;
            if (path.equals("/agent/heartbeat")) {
                String name = field(body, "name");
                if (name != null) printer = name;
                send(ex, 200, "{}");
            } else if (path.equals("/agent/jobs")) {
                StringBuilder out = new StringBuilder("{\"jobs\":[");
                for (Job j : jobs.values()) {
                    if (!j.status.equals("QUEUED") && !j.status.equals("LEASED")) continue;
                    if (out.charAt(out.length() - 1) == '}') out.append(',');
                    out.append("{\"jobId\":\"").append(j.id).append("\",\"status\":\"").append(j.status)
                        .append("\",\"pickupCode\":\"").append(j.pickupCode).append('"');
                    if (j.leaseId != null) out.append(",\"leaseId\":\"").append(j.leaseId).append('"');
                    out.append('}');
                }
                send(ex, 200, out.append("]}").toString());
            } else if (job == null) {
                send(ex, 404, "{\"code\":\"NOT_FOUND\",\"message\":\"No such job\"}");
            } else if (p.length == 4 && p[2].equals("assets")) {
                ex.sendResponseHeaders(200, job.pdf.length);
                ex.getResponseBody().write(job.pdf);
                ex.close();
            } else if (p.length == 5 && p[4].equals("lease")) {
                String attemptId = field(body, "attemptId");
                if (!job.status.equals("QUEUED") && !attemptId.equals(job.leaseId)) {
                    send(ex, 409, "{\"code\":\"ALREADY_LEASED\",\"message\":\"Leased elsewhere\"}");
                    return;
                }
                job.status = "LEASED";
                job.leaseId = attemptId;
                job.printerName = printer;
                job.attempt++;
                send(ex, 200, "{\"jobId\":\"" + job.id + "\",\"leaseId\":\"" + attemptId + "\",\"ticket\":\"" + ticket(job)
                    + "\",\"assetPath\":\"/agent/assets/" + job.id + "\"}");
            } else if (p.length == 5 && p[4].equals("events")) {
                String type = field(body, "type");
                if (!job.id.equals(p[3]) || !String.valueOf(field(body, "leaseId")).equals(job.leaseId)) {
                    send(ex, 409, "{\"code\":\"NOT_LEASED\",\"message\":\"Not your lease\"}");
                    return;
                }
                events.add(job.id + " " + type);
                if (type.equals("RELEASED")) { job.status = "QUEUED"; job.leaseId = null; }
                else job.status = type.equals("SPOOLER_SUBMITTED") ? "SUBMITTED" : type;
                send(ex, 200, "{}");
            } else {
                send(ex, 404, "{\"code\":\"NOT_FOUND\",\"message\":\"No such call\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"code\":\"STUB_ERROR\",\"message\":\"" + e + "\"}");
        }
    }

    private String ticket(Job job) throws Exception {
        Instant now = Instant.now();
        String json = "{\"v\":1,\"jobId\":\"" + job.id + "\",\"orderId\":\"order-" + job.id + "\",\"outletId\":\"outlet-1\","
            + "\"agentId\":\"agent-1\",\"leaseId\":\"" + job.leaseId + "\",\"attempt\":" + job.attempt
            + ",\"printerName\":\"" + job.printerName + "\",\"settings\":{\"colorMode\":\"BW\",\"duplex\":false,\"copies\":1,\"mediaSize\":\"A4\"},"
            + "\"asset\":{\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(job.pdf))
            + "\",\"pages\":1,\"bytes\":" + job.pdf.length + "},\"issuedAt\":\"" + now + "\",\"expiresAt\":\"" + now.plusSeconds(120) + "\"}";
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(key.getPrivate());
        sign.update(payload);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(payload) + "." + b64.encodeToString(sign.sign());
    }

    /** The first string value of [name] in a JSON text. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
