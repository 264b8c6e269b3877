/*
 * Tests HttpService against an in-process HTTP server on the loopback interface. The server starts
 * once per class. Its address is published as the sso.url and app.core system properties, which
 * ConfService resolves ahead of config.properties, so SSO and core calls reach it too. echo's JSON
 * reply lets each test check what the client sent.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.Digest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * 本机回环上的测试服务器：回答收到的方法、路径、正文与Cookie；
 * /err回答500，/digest下要求Digest认证（user/pass）；请求接受gzip时压缩回答
 */
public class HttpServiceTest {

    private static HttpServer server;
    private static String url;
    private static UtilsService utils = new UtilsService();
    private HttpService http = new HttpService();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS pick a free port, and the real port is read back after start to build
        // url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpServiceTest::echo);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("sso.url", url + "/sso/");
        System.setProperty("app.core", url + "/");
    }

    @AfterClass
    public static void stop() {
        System.clearProperty("sso.url");
        System.clearProperty("app.core");
        server.stop(0);
    }

    private static void echo(HttpExchange ex) throws java.io.IOException {
        String method = ex.getRequestMethod();
        String uri = ex.getRequestURI().toString();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) body.write(b);
        int code = 200;
        byte[] out;
        if (uri.startsWith("/err")) {
            code = 500;
            out = "bad".getBytes();
        } else if (uri.startsWith("/digest") && !authorized(method, ex.getRequestHeaders().getFirst("Authorization"))) {
            // Missing or wrong credentials get a 401 with a Digest challenge naming realm t and a
            // fixed nonce. The client must answer it on a retry.
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"t\", qop=\"auth\", nonce=\"n0nce\"");
            code = 401;
            out = new byte[0];
        } else {
            Map<String, String> echo = new HashMap<>();
            echo.put("method", method);
            echo.put("uri", uri);
            echo.put("body", body.toString("UTF-8"));
            echo.put("cookie", ex.getRequestHeaders().getFirst("Cookie"));
            out = utils.obj2Json(echo).getBytes(StandardCharsets.UTF_8);
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            // The reply is compressed only when the client advertised gzip, so such a client must
            // inflate it.
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
                    zip.write(out);
                }
                out = gz.toByteArray();
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
            }
        }
        // A length of -1 tells HttpServer there is no body, which covers the empty 401 reply.
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // RFC 2617，qop=auth
    private static boolean authorized(String method, String auth) {
        if (auth == null) return false;
        Map<String, String> arg = new HashMap<>();
        // Collects name=value pairs from the header, with optional quotes. Each value ends at a
        // quote or comma.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth);
        while (m.find()) arg.put(m.group(1), m.group(2));
        // Recomputes the expected answer. HA1 covers user:realm:password and HA2 covers
        // method:uri, and the final hash covers HA1, nonce, nc, cnonce, qop and HA2 joined by
        // colons. That result is compared with the client's response.
        String ha1 = Digest.md5id("user:t:pass");
        String ha2 = Digest.md5id(method + ":" + arg.get("uri"));
        return Digest.md5id(ha1 + ":n0nce:" + arg.get("nc") + ":" + arg.get("cnonce") + ":auth:" + ha2)
                .equals(arg.get("response"));
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    private static Map<String, String> echoed(String json) {
        return utils.json2Map(json);
    }

    @Test
    public void doGetAndPost() {
        // Query parameters are form-encoded, so the space becomes "+". A URL that already has a
        // query gets the new ones appended with "&".
        Map<String, String> rsp = echoed(http.doGet(url + "/path", params("a", "1 2")));
        assertEquals("GET", rsp.get("method"));
        assertEquals("/path?a=1+2", rsp.get("uri"));
        assertEquals("/path?x=0&a=1", echoed(http.doGet(url + "/path?x=0", params("a", "1"))).get("uri"));

        // The second argument travels as the Cookie header. "中" is percent-encoded as UTF-8, and
        // the empty-valued b is left out of the body.
        rsp = echoed(http.doPost(url + "/form", "sid=1", params("a", "中", "b", "")));
        assertEquals("POST", rsp.get("method"));
        assertEquals("a=%E4%B8%AD", rsp.get("body"));
        assertEquals("sid=1", rsp.get("cookie"));

        rsp = http.jsonPost(url + "/json", params("a", "1"));
        assertEquals("/json", rsp.get("uri"));
        // jsonPost sends the JSON as a form-encoded jsonstr field and returns the parsed echo.
        assertEquals("jsonstr={\"a\":\"1\"}", Digest.urlDecode(rsp.get("body")));

        // A 500 reply makes doGet return null.
        assertNull(http.doGet(url + "/err", null));
    }

    @Test
    public void urlConnect() {
        Map<String, String> rsp = echoed(http.urlConnect(url + "/conn", params("a", "1")));
        assertEquals("GET", rsp.get("method"));
        assertEquals("/conn?a=1", rsp.get("uri"));
        // Given a body and a method, the string is sent as the request body and arrives intact in
        // UTF-8.
        rsp = echoed(http.urlConnect(url + "/conn", "中文", "PUT"));
        assertEquals("PUT", rsp.get("method"));
        assertEquals("中文", rsp.get("body"));
        // Unlike doGet, urlConnect still returns the body of a 500 reply.
        assertEquals("bad", http.urlConnect(url + "/err", "x", "POST"));
    }

    @Test
    public void digest() throws Exception {
        String json = "{\"a\":\"中\"}";
        Map<String, String> rsp = echoed(http.digestJsonRequest("user", "pass", url + "/digest/put", json, "PUT"));
        assertEquals("PUT", rsp.get("method"));
        assertEquals(json, rsp.get("body"));
        // A wrong password fails the challenge, and the call returns null.
        assertNull(http.digestJsonRequest("user", "wrong", url + "/digest/put", json, "POST"));

        File file = File.createTempFile("down", ".json");
        // On success the body is written to the file and true is returned. A 500 reply returns
        // false.
        assertTrue(http.digestDownload("user", "pass", url + "/digest/file", file.getPath()));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals("/digest/file", echoed(text).get("uri"));
        assertFalse(http.digestDownload("user", "pass", url + "/err", file.getPath()));
        file.delete();
    }

    @Test
    public void remote() {
        String key = utils.getConf("app.key");
        Map<String, String> args = params("a", "1");
        Map<String, String> rsp = echoed(http.callRemote(url + "/remote", args));
        // callRemote adds the configured app.key to the caller's own map as k, then posts the map
        // form-encoded.
        assertEquals(key, args.get("k"));
        assertEquals(utils.buildQuery(args), rsp.get("body"));

        rsp = http.ssoPost("login", params("a", "1"));
        assertEquals("/sso/login", rsp.get("uri"));
        rsp = echoed(http.ssoGetData("user", params()));
        assertEquals("/sso/user", rsp.get("uri"));
        assertEquals("k=" + key, rsp.get("body"));

        rsp = echoed(http.getMaster("list", params()));
        // The path is app.main followed by "/w" and the action name, appended to app.core.
        assertEquals("/" + utils.getConf("app.main") + "/wlist", rsp.get("uri"));

        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setAttribute("json", params("i18n", "ZH"));
        // forward reads its parameters from the request's json attribute and posts them to the SSO
        // address under the given name.
        Map<String, Object> fwd = http.forward("info", req);
        assertEquals("/sso/info", fwd.get("uri"));
        assertTrue(String.valueOf(fwd.get("body")).contains("i18n=ZH"));
    }
}
