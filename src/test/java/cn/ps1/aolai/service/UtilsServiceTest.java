/*
 * Unit tests for UtilsService helpers: request parameters, client address, result maps, JSON
 * conversion, cookies, dates, numbers and strings. Most tests use mock requests from request(),
 * which carry an English locale and a Referer. denyIp also talks directly to the configured Redis.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.Digest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

public class UtilsServiceTest {

    private UtilsService utils = new UtilsService();

    /**
     * The path ends in getUser, which getRequestURI must return.
     */
    private MockHttpServletRequest request() {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/w/getUser");
        req.addPreferredLocale(Locale.ENGLISH);
        req.addHeader("Referer", "http://www.ps1.cn:8080/index.html");
        return req;
    }

    @Test
    public void denyIp() {
        MockHttpServletRequest req = request();
        req.setRemoteAddr("127.0.0.2");
        ConfService conf = new ConfService();
        try (Jedis jedis = new Jedis(conf.getConf("redis.host"), Integer.parseInt(conf.getConf("redis.port")))) {
            // Clearing the counter key first makes the count start from zero on every run.
            jedis.del("d.127.0.0.2");
            RedisService rds = new RedisService();
            for (int i = 0; i < 1000; i++) assertFalse(utils.denyIp(req, rds));
            // 1000 calls from this address are allowed and the 1001st is denied, with the stored
            // count staying at 1000.
            assertTrue(utils.denyIp(req, rds));
            assertEquals("1000", jedis.get("d.127.0.0.2"));
            long ttl = jedis.ttl("d.127.0.0.2");
            // The counter expires within an hour of its first use.
            assertTrue(ttl > 3500 && ttl <= 3600);
        }
    }

    @Test
    public void params() {
        MockHttpServletRequest req = request();
        req.addParameter("name", "a");
        req.addParameter("empty", "");
        req.addParameter("baseid", "7");
        Map<String, String> params = utils.jsonParams(req);
        assertEquals("a", params.get("name"));
        assertFalse(params.containsKey("empty"));
        // Empty values are dropped, and i18n defaults from the request locale, English giving EN.
        // baseid 7 is appended to "aolai" to name the base.
        assertEquals("EN", params.get("i18n"));
        assertEquals("aolai7", params.get("base"));

        req = request();
        // A jsonstr parameter is parsed as the parameter set. Its own i18n overrides the locale,
        // and without baseid the base is plain "aolai". A numeric baseid works as well.
        req.addParameter("jsonstr", "{\"name\":\"b\",\"i18n\":\"ZH\"}");
        params = utils.jsonParams(req);
        assertEquals("b", params.get("name"));
        assertEquals("ZH", params.get("i18n"));
        assertEquals("aolai", params.get("base"));
        req = request();
        req.addParameter("jsonstr", "{\"baseid\":3}");
        assertEquals("aolai3", utils.jsonParams(req).get("base"));

        req = request();
        // certParams reads the map stored in the json attribute instead of request parameters,
        // still filling i18n from the locale.
        req.setAttribute("json", new HashMap<>(utils.json2Map("{\"name\":\"c\"}")));
        params = utils.certParams(req);
        assertEquals("c", params.get("name"));
        assertEquals("EN", params.get("i18n"));

        assertTrue(utils.availParams(params, new String[] {"name", "i18n"}));
        assertFalse(utils.availParams(params, new String[] {"name", "id"}));
        assertFalse(utils.availParams(new HashMap<String, String>(), new String[] {"name"}));
        // Every listed key must be present, so an empty key list is satisfied by any map.
        assertTrue(utils.availParams(new HashMap<String, String>(), new String[0]));
    }

    @Test
    public void clientIpAndUri() {
        MockHttpServletRequest req = request();
        req.setRemoteAddr("127.0.0.3");
        assertEquals("127.0.0.3", utils.getClientIp(req));
        req.addHeader("X-Forwarded-For", "127.0.0.4, 127.0.0.5");
        // 只信任代理（proxy.ips）转来的地址，取代理所加的最后一项
        assertEquals("127.0.0.3", utils.getClientIp(req));
        req.setRemoteAddr("127.0.0.1");
        assertEquals("127.0.0.5", utils.getClientIp(req));
        assertEquals("getUser", utils.getRequestURI(req));
    }

    @Test
    public void results() {
        // A string argument becomes the status, and false maps to "0".
        assertEquals("2", utils.result("2").get("status"));
        assertEquals("0", utils.result(false).get("status"));
        Map<String, String> failed = utils.failed("no");
        assertEquals("0", failed.get("status"));
        assertEquals("no", failed.get("info"));
        assertNull(utils.success().get("info"));
        assertEquals("[1,2]", utils.success(Arrays.asList(1, 2)).get("info"));

        MockHttpServletRequest req = request();
        String cert = Digest.randStr();
        req.setAttribute("cert", cert);
        Map<String, String> obj = new HashMap<>();
        obj.put("name", "中文");
        // With a cert attribute on the request, success encrypts the JSON of obj with it, and
        // Digest.decrypt reverses that.
        Map<String, String> result = utils.success(obj, req);
        assertEquals("1", result.get("status"));
        assertEquals("{\"name\":\"中文\"}", Digest.decrypt(result.get("info"), cert));
    }

    @Test
    public void json() {
        Map<String, Object> map = utils.json2Map("{\"a\":\"1\",\"b\":{\"c\":2}}");
        assertEquals("1", map.get("a"));
        // Malformed or null JSON yields an empty map rather than an exception.
        assertTrue(utils.json2Map("{bad").isEmpty());
        assertTrue(utils.json2Map(null).isEmpty());
        List<Map<String, String>> list = utils.json2List("[{\"k\":\"x\",\"v\":\"1\"},{\"k\":\"y\",\"v\":\"2\"}]");
        assertEquals(2, list.size());
        assertEquals("2", utils.list2Map(list, "k", "v").get("y"));
        // With two keys, list2Map maps each key value to its value value. With one key, it maps
        // each key value to its whole row.
        assertEquals("1", utils.list2Map(list, "k").get("x").get("v"));
        assertEquals(list.get(1), utils.findIn(list, "k", "y"));
        assertNull(utils.findIn(list, "k", "z"));

        Map<String, Object> obj = utils.json2Obj("{\"info\":{\"list\":[1,{\"n\":\"a\"}],\"m\":{\"x\":true}}}", "info");
        // Under the info key, nested lists and maps are rebuilt with scalars turned into strings,
        // so 1 becomes "1" and true becomes "true".
        assertEquals(Arrays.asList("1", mapOf("n", "a")), obj.get("list"));
        assertEquals(mapOf("x", "true"), obj.get("m"));
        assertTrue(utils.json2Obj("{bad", null).isEmpty());
        // Without a key, the top-level number stays an Integer.
        assertEquals(1, utils.json2Obj("{\"a\":1}").get("a"));
    }

    private static Map<String, Object> mapOf(String key, Object val) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, val);
        return map;
    }

    @Test
    public void cookies() {
        MockHttpServletRequest req = request();
        req.setRemoteAddr("127.0.0.3");
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        Map<String, String> token = utils.newToken(req, rsp, "张三");
        assertEquals("127.0.0.3", token.get("ip"));
        assertEquals(token.get("token"), token.get("uuid"));
        Cookie user = rsp.getCookie("userid");
        // Non-ASCII characters are written as %uXXXX escapes, one per character, and getCookie
        // undoes this.
        assertEquals("%u5F20%u4E09", user.getValue());
        // The domain is the Referer host with its first label removed.
        assertEquals("ps1.cn", user.getDomain());
        assertEquals("/", user.getPath());
        assertEquals(4, rsp.getCookies().length);

        req.setCookies(rsp.getCookies());
        assertEquals("张三", utils.getCookies(req).get("userid"));
        assertEquals("张三", utils.getCookie(req, "userid"));
        assertNull(utils.getCookie(req, "none"));

        rsp = new MockHttpServletResponse();
        utils.delCookie(req, rsp, "token");
        assertEquals(1, rsp.getCookies().length);
        // Deleting a cookie sends it back with max age 0, which tells the browser to drop it.
        // clearCookies does the same for every cookie the request carried.
        assertEquals(0, rsp.getCookie("token").getMaxAge());
        rsp = new MockHttpServletResponse();
        utils.clearCookies(req, rsp);
        assertEquals(4, rsp.getCookies().length);
        assertEquals(0, rsp.getCookie("userid").getMaxAge());

        // 没有Referer时用请求的主机名
        req = new MockHttpServletRequest();
        rsp = new MockHttpServletResponse();
        utils.newToken(req, rsp, "u");
        assertEquals("localhost", rsp.getCookie("userid").getDomain());
    }

    @Test
    public void dates() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        assertEquals(today, utils.today("yyyy-MM-dd"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(String.valueOf(year + 2), utils.nextYear("yyyy", 2));
        assertEquals("202701", utils.nextMonth("202612"));
        assertEquals("202612", utils.prevMonth("202701"));
        // Fifteen months back from the first month of a year lands on the tenth month two years
        // earlier.
        assertEquals("202510", utils.prevMonth("202701", 15));
        // timeDiff returns milliseconds: 90 seconds across midnight give 90000, and a null start
        // gives 0.
        assertEquals(90000L, utils.timeDiff("2026-12-31 23:59:00", "2027-01-01 00:00:30"));
        assertEquals(0L, utils.timeDiff(null, "2027-01-01 00:00:30"));
        assertTrue(utils.isDatetime("2026-12-12 10:00:00"));
        assertFalse(utils.isDatetime("2026-12-12"));
    }

    @Test
    public void numbersAndStrings() {
        assertTrue(utils.isInteger("-12"));
        assertFalse(utils.isInteger("1.5"));
        assertFalse(utils.isInteger(null));
        assertTrue(utils.isNumeric("-1.5"));
        assertFalse(utils.isNumeric("1."));
        // matcher returns the first match as an int, so 42 rather than 7, and 0 when nothing
        // matches.
        assertEquals(42, utils.matcher("abc42def7", "\\d+"));
        assertEquals(0, utils.matcher("abc", "\\d+"));
        // Each entry is the running sum of the digits so far: 1, 1+2, 1+2+3.
        assertArrayEquals(new int[] {1, 3, 6}, utils.intArray("123"));
        // toStep adds the step but caps at the maximum, so 10+5 gives 15 and 18+5 gives 20.
        assertEquals(15, utils.toStep(10, 20, 5));
        assertEquals(20, utils.toStep(18, 20, 5));
        Map<String, String> params = new HashMap<>();
        params.put("q", "a b&中");
        // Values are form-encoded in UTF-8, space to + and & to %26, and null parameters give an
        // empty string.
        assertEquals("q=a+b%26%E4%B8%AD", utils.buildQuery(params));
        assertEquals("", utils.buildQuery(null));
        assertArrayEquals(new String[] {"127.0.0.1", "8080"}, utils.getHost("http://127.0.0.1:8080/a/b.js"));
        // getHost strips scheme and path and splits off the port only when one is present.
        assertArrayEquals(new String[] {"ps1.cn"}, utils.getHost("ps1.cn/x.js"));
        List<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        assertTrue(utils.findIn(list, "b"));
        assertFalse(utils.findIn(new String[] {"a"}, "b"));
    }
}
