/*
 * Spring service holding helpers for request handlers. It builds parameter maps from a "jsonstr"
 * JSON parameter or from plain form fields, converts between JSON, Maps and Lists with Jackson,
 * and builds status/info result maps. It also issues tokens as cookies and reads, writes and
 * expires cookies on a domain taken from the Referer or the server name. It resolves client IPs,
 * counts requests per IP in Redis, and checks and shifts date and number strings. Settings come
 * from the injected ConfService, and a conversion failure is logged and gives an empty map or null
 * instead of an exception.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class  UtilsService {

    static Logger LOG = LoggerFactory.getLogger(UtilsService.class);
    /**
     * One mapper is shared by every JSON helper here, so any setting changed on it affects all of
     * them.
     */
    static ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * The inline instance exists only until Spring's field injection replaces it with the
     * container's ConfService bean.
     */
    @Autowired
    private ConfService confSvc = new ConfService();



    /**
     * The comma-separated setting is split without trimming, so "zh, en" yields " en" with a
     * leading space.
     */
    public final String[] locales(){
        return getConf("i18n.locales").split(",");
    }

    /**
     * Each character is parsed as one digit and the running total is stored, so "123" gives [1, 3,
     * 6]; any non-digit, or an empty string (split gives [""]), throws NumberFormatException.
     */
    public int[] intArray(String str){
        String[] arr = str.split("");
        int[] array = new int[arr.length];
        int n = 0;
        for (int i=0;i<arr.length;i++){
            n += Integer.parseInt(arr[i]);
            array[i] = n;
        }
        return array;
    }

    public String getConf(String key) {
        return confSvc.getConf(key);
    }

    public String getArgs(String key) {
        return confSvc.getParam(key);
    }

    // 根据域id，获取域名称
    public String getBase(Map<String, String> map) {
        // JSON参数中的baseid可能是数值
        return getBase(Objects.toString(map.get("baseid"), null));
    }

    /**
     * A null id gives the configured base name alone; otherwise the id is appended directly, e.g.
     * base name "db" and id "3" give "db3".
     */
    public String getBase(String  id) {
        return getConf("base.name") + (id == null ? "" : id);
    }


    /**
     * Elements are joined with no separator, so ["a","b"] gives "ab".
     */
    public String toString(String[] arr) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<arr.length; i++) sb.append(arr[i]);
        return sb.toString();
    }

    /**
     * When "jsonstr" is present, the other request parameters are ignored; a parse failure leaves
     * an empty map that still gets i18n and base. "i18n" is kept when the caller supplied it,
     * while "base" is always overwritten with the computed name.
     */
    public Map<String, String> jsonParams(HttpServletRequest req) {
        Map<String, String> params = new HashMap<>();

        // 参数以JSON传输
        String jsonstr = req.getParameter("jsonstr");
        if (jsonstr == null) {
            // 参数以键值对传输
            Enumeration<String> names = req.getParameterNames();
            while (names.hasMoreElements()) {
                String key = names.nextElement();
                String val = req.getParameter(key);
                // 忽略空参数
                if (val.length() != 0) params.put(key, val);
            }
        }
        else {
            // 解析JSON参数
            params = json2Map(jsonstr);
        }
        // 设置国际化信息
        if (!params.containsKey("i18n")) params.put("i18n",getLocale(req));
        // 将域名称写到参数中
        params.put("base", getBase(params));
        return params;
    }

    public Map<String, String> certParams(HttpServletRequest req) {
        // Reads a map stored under the "json" request attribute by earlier request handling and
        // adds i18n to that same map in place; unlike jsonParams it does not add "base".
        Map<String, String> params = (Map<String, String>)req.getAttribute("json");

        // 设置国际化信息
        if (!params.containsKey("i18n")) params.put("i18n",getLocale(req));
        return params;
    }

    // 验证参数合法性
    public <T> boolean availParams(Map<String, T> map, String[] keys) {
        // An empty key list passes even for an empty map; only key presence is checked, so a key
        // mapped to null still counts as present.
        if (keys.length == 0) return true;
        else if (map.isEmpty()) return false;

        for(int i=0; i<keys.length; i++) {
            if (!map.containsKey(keys[i])) return false;
        }
        return true;
    }

    // 取出info节点为Map
    @SuppressWarnings("unchecked")
    public Map<String, Object> obj2Map(Object data) {
        // Expects data shaped like {"info": {...}}; a value of another type fails with
        // ClassCastException.
        Map<String, Object> temp = (Map<String, Object>)data;
        return (Map<String, Object>)temp.get("info");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> obj2List(Object data) {
        Map<String, Object> temp = (Map<String, Object>)data;
        return (List<Map<String, Object>>)temp.get("info");
    }

    // 转换对象为JSON
    public String obj2Json(Object obj) {
        // Returns null when serialization fails, so callers must handle a null string.
        String jsonStr = null;
        try {
            jsonStr = jsonMapper.writeValueAsString(obj);
        }
        catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return jsonStr;
    }

    // 转换JSON为Map
    public <T> Map<String, T> json2Map(String jsonStr) {
        // Null or empty input, and also unparsable input, both return an empty map; the debug log
        // shows at most the first 200 characters.
        Map<String, T> map = new HashMap<>();
        if (isEmpty(jsonStr)) return map;

        try {
            map = jsonMapper.readValue(jsonStr, new TypeReference<Map<String, T>>(){});
        }
        catch (Exception e) {
            LOG.error("-> json2Map..." + jsonStr);
        }


        if (jsonStr.length() > 200) LOG.debug("-> json2Map..." + jsonStr.substring(0,200) + "...");
        else LOG.debug("-> json2Map..." + jsonStr);

        return map;
    }

    /**
     * Same contract as json2Map but for a JSON array of objects: empty or unparsable input gives
     * an empty list.
     */
    public <T> List<Map<String, T>> json2List(String jsonStr) {
        List<Map<String, T>> list = new ArrayList<>();
        if (isEmpty(jsonStr)) return list;

        try {
            list = jsonMapper.readValue(jsonStr, new TypeReference<List<Map<String, T>>>(){});
        }
        catch (Exception e) {
            LOG.error("-> json2List..." + e.getMessage());
        }

        if (jsonStr.length() > 200) LOG.debug("-> json2List..." + jsonStr.substring(0,200) + "...");
        else LOG.debug("-> json2List..." + jsonStr);

        return list;
    }

    // 根据指定属性转换列表为MAP
    public Map<String, Map<String, String>> list2Map(List<Map<String, String>> list, String key){

        // Items are indexed by their value under key; with duplicate values the later item wins,
        // and items lacking the key land under the null key.
        Map<String, Map<String, String>> map = new HashMap<>();
        if (list == null || key == null) return map;

        for(int i=0; i<list.size(); i++) {
            Map<String, String> item = list.get(i);
            map.put(item.get(key), item);
        }

        return map;
    }

    /**
     * Builds a lookup from one column to another, e.g. [{id:"1",name:"a"}] with key "id", val
     * "name" gives {"1":"a"}; duplicate keys keep the last value.
     */
    public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val){

        Map<String, String> map = new HashMap<>();
        if(list == null || key == null || val == null) return map;

        for(int i=0; i<list.size(); i++) {
            Map<String, String> item = list.get(i);
            map.put(item.get(key), item.get(val));
        }

        return map;
    }

    // 嵌套的JSON转换为Map
    public Map<String, Object> node2Obj(JsonNode jsonNode) {

        // The "" key marks a wrapped scalar or array so the parent can unwrap it.
        // {"a":1,"b":[2,{"c":3}]} becomes {a:"1", b:["2",{c:"3"}]}, and all scalars become text
        // via asText. An object whose only key is literally "" is unwrapped the same way.
        Map<String, Object> map = new HashMap<>();
        if (jsonNode.isValueNode()) {
            // 值节点以空键保存
            map.put("", jsonNode.asText());
        }
        // []节点
        else if (jsonNode.isArray()) {
            List<Object> list = new ArrayList<>();
            Iterator<JsonNode> it = jsonNode.iterator();
            while (it.hasNext()) {
                Map<String, Object> child = node2Obj(it.next());
                // 子节点只有空键时取出其值
                if (child.keySet().size() == 1 && child.keySet().contains(""))
                    list.add(child.get(""));
                else
                    list.add(child);
            }

            // A top-level array is returned wrapped as {"": list}; likewise a top-level scalar as
            // {"": text}.
            map.put("", list);
        }
        // {}节点
        else {
            Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                Map<String, Object> child = node2Obj(entry.getValue());

                // 子节点为值或[]类型，去掉[""]键
                if (child.keySet().size() == 1 && child.keySet().contains(""))
                    map.put(entry.getKey(), child.get(""));
                else
                    map.put(entry.getKey(), child);
            }
        }

        return map;
    }

    public Map<String, Object> json2Obj(String jsonStr, String path) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (!isEmpty(jsonStr)) {
                JsonNode node = jsonMapper.readTree(jsonStr);
                // path selects one field name below the root; null means the whole document.
                map = node2Obj(path == null ? node : node.path(path));
            }
        }
        catch (Exception e) {
            LOG.error("-> json2Obj...");
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Unlike json2Map, values keep Jackson's native types, no debug log is written, and failures
     * print a stack trace.
     */
    public <T> Map<String, T> json2Obj(String jsonStr) {
        Map<String, T> map = new HashMap<>();
        try {
            if (!isEmpty(jsonStr))
                map = jsonMapper.readValue(jsonStr, new TypeReference<Map<String, T>>(){});
        }
        catch (Exception e) {
            LOG.error("-> json2Obj...");
            e.printStackTrace();
        }

        return map;
    }

    public Map<String, String> result(String status) {
        Map<String, String> result = new HashMap<>();
        // Status "1" means success and "0" failure, as used by result(boolean), success and
        // failed.
        result.put("status", status);
        return result;
    }

    public Map<String, String> result(boolean status) {
        return result(status ? "1" : "0");
    }

    public Map<String, String> result(String status, String info) {
        Map<String, String> result = result(status);
        // A null info is left out entirely instead of being stored as null.
        if (info != null) result.put("info",info);

        return result;
    }

    public Map<String, String> failed(String msg) {
        Map<String, String> result = result("0");
        result.put("info", msg);
        return result;
    }

    public Map<String, String> success() {
        return result("1");
    }

    public Map<String, String> success(Object obj) {
        // If serialization fails, obj2Json gives null and the result carries only status "1".
        return result("1", obj2Json(obj));
    }

    public Map<String, String> success(Object obj, HttpServletRequest req) {
        String cert = getAttr(req, "cert");
        // The JSON text is encrypted with the request's "cert" attribute before being returned as
        // info.
        String info = Digest.encrypt(obj2Json(obj), cert);
        return result("1", info);
    }

    public String getAttr(HttpServletRequest req, String key) {
        // String.valueOf turns a missing attribute into the text "null" rather than a null
        // reference.
        return String.valueOf(req.getAttribute(key));
    }


    public Map<String, String> newToken(HttpServletRequest req, HttpServletResponse rsp, String userid) {
        Map<String, String> token = new HashMap<>();
        token.put("userid", userid);
        // The same generated value is stored under both "token" and "uuid".
        token.put("token", Digest.uuid8());
        token.put("certid", Digest.randKey());
        token.put("uuid", token.get("token"));
        // Cookies are written before "ip" is added, so the IP is returned to the caller but never
        // sent as a cookie.
        setCookies(req, rsp, token);

        token.put("ip", getClientIp(req));
        LOG.info("-> newToken..." + userid);
        return token;
    }


    // 根据指定键值定位子项
    public Map<String, String> findIn(List<Map<String, String>> list, String key, String val) {
        // Returns the first item whose value under key equals val, or null when none does.
        for (int i=0; i<list.size(); i++)
            if (val.equals(list.get(i).get(key))) return list.get(i);

        // 无匹配项
        return null;
    }

    public boolean findIn(List<String> list, String str) {
        for (int i=0; i<list.size(); i++)
            if (list.get(i).equals(str)) return true;

        return false;
    }

    public boolean findIn(String[] arr, String str) {
        for (int i=0; i<arr.length; i++)
            if (arr[i].equals(str)) return true;

        return false;
    }


    // 查找数值
    public int matcher(String str, String regex) {
        // The first regex match is parsed as an int, e.g. "abc42def" with "\\d+" gives 42; no
        // match gives 0, and a non-numeric match throws NumberFormatException.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        if (m.find())
            return Integer.valueOf(m.group());
        else return 0;
    }

    // 判断是否是整数类型
    public boolean isInteger(String str) {
        // Accepts an optional leading minus only; there is no range check, so digit strings beyond
        // int range still match.
        Pattern p = Pattern.compile("^-?\\d+$");
        return str == null ? false : p.matcher(str).matches();
    }

    // 判断是否是数值类型
    public boolean isNumeric(String str) {
        // "1.5" and "-3" match, while ".5", "1." and "+2" do not.
        Pattern p = Pattern.compile("^(-?\\d+)(\\.\\d+)?$");
        return str == null ? false : p.matcher(str).matches();
    }


    // 判断是否是日期时间
    public boolean isDatetime(String str) {
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over and still count as valid.
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
            return true;
        }
        catch (ParseException e) {
            return false;
        }
    }


    // 两个日期相差的毫秒数
    public long timeDiff(Date begin, Date end) {
        long sec = 0;
        Calendar cal = Calendar.getInstance();

        cal.setTime(end);
        sec = cal.getTimeInMillis();

        cal.setTime(begin);
        // Returns end minus begin in milliseconds, negative when end is earlier.
        sec -= cal.getTimeInMillis();

        return sec;
    }

    public long timeDiff(String begin, String end) {
        long sec = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Null input and parse failure both return 0, which looks the same as two equal times.
            if (begin == null || end == null)
                return sec;
            else {
                return timeDiff(sdf.parse(begin), sdf.parse(end));
            }
        }
        catch (ParseException e) {
            LOG.error("-> timeDiff...");
            e.printStackTrace();
        }

        return sec;
    }

    // 格式化日期
    public String today(String pattern) {
        return today(pattern, Calendar.getInstance());
    }

    private String today(String pattern, Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(cal.getTime());
    }

    // y年后同期
    public String nextYear(String pattern, int y) {
        Calendar cal = Calendar.getInstance();

        // y is added to the current year, and the shifted time is then formatted with the given
        // pattern.
        cal.add(Calendar.YEAR, y);
        return today(pattern, cal);
    }

    // 月之后m个月同期
    public String nextMonth(String month, int m) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Calendar cal = Calendar.getInstance();
        try {
            // On a parse failure the calendar stays at the current time, so the shift is applied
            // to the current month.
            cal.setTime(sdf.parse(month));
        }
        catch (ParseException e) {
            LOG.error("-> nextMonth...");
            e.printStackTrace();
        }

        // Calendar carries across years, so month 12 shifted by 1 becomes month 01 of the
        // following year.
        cal.add(Calendar.MONTH, m);
        return sdf.format(cal.getTime());
    }

    // 下个月同期
    public String nextMonth(String month) {
        return nextMonth(month, 1);
    }


    // m月之前同期
    public String prevMonth(String month, int m) {
        // A backward shift is done by passing a negative count to nextMonth.
        return nextMonth(month, -m);
    }

    // 上个月同期
    public String prevMonth(String month) {
        return prevMonth(month, 1);
    }


    // src=//ip:port/xx.js
    public String[] getHost(String uri) {
        int idx = uri.indexOf("://");
        uri = idx > 0 ? uri.substring(idx + 3) : uri;

        idx = uri.indexOf('/');
        uri = idx > 0 ? uri.substring(0, idx) : uri;

        return uri.split(":");
    }

    public String getRequestURI(HttpServletRequest req) {
        LOG.debug("-> HttpRequest..." + req.getHeader("Referer"));
        String uri = req.getRequestURI();
        LOG.debug("-> HttpRequest..." + uri);

        // Only the last path segment is kept, e.g. "/api/login" gives "login".
        uri = uri.substring(uri.lastIndexOf('/') + 1);
        return uri;
    }

    private String getDomain(HttpServletRequest req) {
        String ref = req.getHeader("Referer");

        LOG.info("-> host..." + ref);
        String host = ref == null ? req.getServerName() : getHost(ref)[0];

        LOG.debug("-> getDomain..." + host);
        String[] arr = host.split("\\.");
        return arr.length == 3 ? arr[1] + "." + arr[2] : host;
    }


    // 设置cookie信息
    public void setCookies(HttpServletRequest req, HttpServletResponse rsp,
                            Map<String, String> map) {
        // Each entry becomes one escaped cookie on the shared domain with path "/", so every
        // helper here reads, expires and clears the same cookies.
        if(map == null) return ;

        String domain = getDomain(req);

        for(Map.Entry<String, String> e : map.entrySet() ) {
            Cookie c = new Cookie(e.getKey(), Digest.escape(e.getValue()));

            c.setDomain(domain);
            c.setPath("/");
            rsp.addCookie(c);
        }
    }

    // 获取cookie信息
    public Map<String, String> getCookies(HttpServletRequest req){
        Map<String, String> map = new HashMap<>();

        Cookie[] cookies = req.getCookies();
        if(cookies == null) return map;

        for(Cookie c: cookies) {
            // Values are unescaped to undo setCookies; with duplicate names the later cookie wins.
            map.put(c.getName(), Digest.unescape(c.getValue()));
        }

        return map;
    }

    // 根据名称获取cookie的值
    public String getCookie(HttpServletRequest req, String key) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (c.getName().equals(key)) return Digest.unescape(c.getValue());
            }
        }

        // 不存在指定名称的cookie
        return null;
    }

    // 根据名称修改cookie为无效
    public void delCookie(HttpServletRequest req, HttpServletResponse rsp, String key) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                // Only the first cookie with that name is expired; domain and path are set to
                // match setCookies so the browser replaces the stored cookie.
                if (c.getName().equals(key)) {
                    c.setDomain(getDomain(req));
                    c.setPath("/");

                    // 使cookie失效
                    c.setMaxAge(0);
                    rsp.addCookie(c);
                    return;
                }
            }
        }
    }


    // 清除全部cookies信息
    public void clearCookies(HttpServletRequest req, HttpServletResponse rsp){
        Cookie[] cookies = req.getCookies();
        if(cookies != null) {
            String domain = getDomain(req);

            // Every cookie the request carried is resent on the same domain and path with max age
            // 0.
            for(Cookie c: cookies) {
                c.setDomain(domain);
                c.setPath("/");

                // 使cookie失效
                c.setMaxAge(0);
                rsp.addCookie(c);
            }
        }
    }

    // 限制同一IP的访问次数
    public boolean denyIp(HttpServletRequest req, RedisService rds) {
        // IP前缀添加d编码
        String ip = "d." + getClientIp(req);
        // The "d." prefix keeps these counter keys separate from other Redis keys built from an
        // IP.
        String val = rds.get(ip);

        // 尚无访问记录
        if (val == null) rds.set(ip, "1", Const.ONE_HH);
        else {
            int count = Integer.parseInt(val) + 1;
            // With 1000 stored, the next call computes 1001 and is denied without writing, so the
            // count stays at 1000 and denial continues until the key is gone.
            if (count > 1000) return true;
            else if (count < 1000000) rds.set(ip, String.valueOf(count));
        }

        return false;
    }


    // 返回网络IP
    public String getClientIp(HttpServletRequest req){
        String ip = req.getHeader("X-Forwarded-For");
        LOG.info("-> X-Forwarded-For..." + ip);

        // 只信任代理（proxy.ips）转来的X-Forwarded-For，取代理所加的最后一项
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)
                || !findIn(String.valueOf(getConf("proxy.ips")).split(","), req.getRemoteAddr()))
            ip = req.getRemoteAddr();

        // From "a, b" the last entry "b" is kept after trimming.
        if (ip != null && ip.indexOf(',') > 0)
            ip = ip.substring(ip.lastIndexOf(',') + 1).trim();

        return ip;
    }


    // 获取国际化信息
    public String getLocale(HttpServletRequest req) {
        // Only the language part of the request locale is used, upper-cased, e.g. "zh" becomes
        // "ZH".
        return req.getLocale().getLanguage().toUpperCase();
    }

    // 将Map拼接为表单字串
    public String buildQuery(Map<String, String> params) {
        if (params == null || params.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        boolean isJoint = false;
        for (Map.Entry<String,String> e : params.entrySet()) {
            String key = e.getKey();
            String val = e.getValue();
            // 空键或空值不拼接，也不加分隔符
            if (isNotEmpty(key, val)) {
                if (isJoint) sb.append("&");
                else isJoint = true;

                // Keys are appended as given and only values are URL-encoded; the order follows
                // the map's iteration order.
                sb.append(key)
                  .append("=")
                  .append(Digest.urlEncode(val));
            }
        }

        return sb.toString();
    }

    public boolean isNotEmpty(String... values) {
        // A call with no arguments returns false, not true.
        if(values == null || values.length == 0) return false;

        for (int i=0; i<values.length; i++)
            if(isEmpty(values[i])) return false;

        return true;
    }

    public boolean isEmpty(String str) {
        return (null == str || str.length() == 0);
    }


    public <T> boolean isEmpty(Map<String, T> map) {
        return (null == map || map.isEmpty());
    }


    // 按步长递增，不超过上限
    public int toStep(int min, int max, int step) {
        // Adds step to min and caps the result at max, e.g. (8, 10, 5) gives 10; int overflow can
        // wrap to a negative value below max.
        int num = min + step;
        if(num > max) num = max;

        return num;
    }

    public void close(Closeable... closeables) {
        if(closeables != null && closeables.length >0) {
            // Each closeable is closed on its own, and a failure is printed while the loop goes
            // on, so one bad resource does not leave the others open.
            for(Closeable closeable: closeables) {
                if(closeable != null) {
                    try {
                        closeable.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
