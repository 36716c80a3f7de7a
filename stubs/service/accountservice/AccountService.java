// Stand-in for the account service (the ASMX SOAP service at appstate.service_url), on 127.0.0.1.
package accountservice;

import com.pelrinix.vpn.core.EncryptionWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AccountService {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final long DAY = Duration.ofDays(1).toMillis();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Instant> expiry = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();
    private final List<String> mails = new ArrayList<>();
    private final List<String[]> servers = new ArrayList<>();
    private final Map<String, String> replies = new HashMap<>();
    private String checksum;
    private HttpServer server;

    // Binds 127.0.0.1 on a free port; servers come from stubs/service/servers.txt.
    public void start() throws IOException {
        byte[] list = Files.readAllBytes(Paths.get("stubs/service/servers.txt"));
        for (String line : new String(list, StandardCharsets.UTF_8).split("\n")) {
            servers.add(line.split(","));
        }
        CRC32 crc = new CRC32();
        crc.update(list);
        checksum = Long.toHexString(crc.getValue());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Service.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user, String password, int daysLeft) {
        passwords.put(user, password);
        expiry.put(user, Instant.now().plus(Duration.ofDays(daysLeft)));
    }

    // Whole days to the expiry, rounded up; negative once past.
    public synchronized int remainingDays(String user) {
        long left = expiry.get(user).toEpochMilli() - System.currentTimeMillis();
        return (int) -Math.floorDiv(-left, DAY);
    }

    public synchronized boolean isAccountValid(String user, String password) {
        return user != null && password != null && password.equals(passwords.get(user));
    }

    public synchronized List<String> sentMails() {
        return new ArrayList<>(mails);
    }

    // From now on the method answers with this result content, in place of its own answer.
    public synchronized void reply(String method, String result) {
        replies.put(method, result);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Element call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(SOAP, "Body").item(0);
            call = children(body).get(0);
        } catch (Exception e) {
            throw new IOException(e);
        }
        Map<String, String> params = new HashMap<>();
        for (Element param : children(call)) {
            params.put(param.getLocalName(), EncryptionWrapper.decryptData(param.getTextContent()));
        }
        String method = call.getLocalName();
        String result = replies.containsKey(method) ? replies.get(method) : answer(method, params);
        String xml = result == null
                ? "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server was unable to process "
                        + method + ".</faultstring></soap:Fault>"
                : "<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + method + "Result>"
                        + result + "</" + method + "Result></" + method + "Response>";
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP
                + "\"><soap:Body>" + xml + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(result == null ? 500 : 200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    // The result element's content, or null for a fault (unknown method, bad login where a value is due).
    private String answer(String method, Map<String, String> p) {
        String user = p.get("Username");
        boolean valid = isAccountValid(user, p.get("Password"));
        switch (method) {
            case "IsServiceWorking":
                return "true";
            case "GetServiceURLs":
                return rows(List.<String[]>of(new String[] {"1", url()}));
            case "GetServersCheckSum":
                return checksum;
            case "IsAccountValid":
                return "" + valid;
            case "ForgotPassword":
                if (!passwords.containsKey(user)) return "false";
                mails.add("Password reminder to " + user);
                return "true";
            case "ChangePassword":
                if (!p.get("strCurrentPassword").equals(passwords.get(user))) return "false";
                passwords.put(user, p.get("strNewPassword"));
                return "true";
            case "GetRemainingDays":
                return valid ? "" + remainingDays(user) : null;
            case "GetServers":
                return valid ? rows(servers) : null;
            case "SignUp":
                if (user.isEmpty() || passwords.containsKey(user)) return "false";
                addAccount(user, p.get("Password"), 3);
                return "true";
            case "VerifyPurchase":
                if (!valid || !usedTokens.add(p.get("PurchaseToken"))) return "false";
                expiry.put(user, expiry.get(user).plus(Duration.ofDays(30)));
                return "true";
            case "SendInvoice":
                if (!valid) return "false";
                mails.add("Invoice to " + user);
                return "true";
            default:
                return null;
        }
    }

    // ASMX rows: one ArrayOfString per row, each field encrypted.
    private static String rows(List<String[]> rows) {
        StringBuilder xml = new StringBuilder();
        for (String[] row : rows) {
            xml.append("<ArrayOfString>");
            for (String field : row) {
                xml.append("<string>").append(EncryptionWrapper.encryptData(field)).append("</string>");
            }
            xml.append("</ArrayOfString>");
        }
        return xml.toString();
    }

    private static List<Element> children(Node node) {
        List<Element> elements = new ArrayList<>();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) elements.add((Element) n);
        }
        return elements;
    }
}
