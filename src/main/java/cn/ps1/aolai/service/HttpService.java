/*
 * Sends outbound HTTP calls for the service layer and returns the reply body as text, or as a map
 * parsed by utilsSvc. Form and query calls go through doGet or doPost, which add the shared
 * browser-like headers and CONF; doRequest then runs them on a fresh Apache client, and
 * getResponse keeps only a 200 body. The digest methods build a client holding the given
 * credentials and use the same execute-and-read path, or stream a download to a file. urlConnect
 * uses HttpURLConnection instead. The sso, callRemote and getMaster helpers post to configured
 * base urls with the app key added.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean; the static headers and CONF are shared by every instance.
 */
@Service
public class HttpService {

    private static Logger LOG = LoggerFactory.getLogger(HttpService.class);

    /**
     * Default request headers, filled once in the static block and copied onto every doGet, doPost
     * and urlConnect request; nothing in this class changes them afterwards.
     */
    private static Map<String, String> headers = new HashMap<String, String>();
    /**
     * Request settings applied only by doGet and doPost; the digest and urlConnect paths do not
     * set it.
     */
    static RequestConfig CONF;

    /**
     * With Spring field injection, the injected bean replaces this inline instance after
     * construction.
     */
    @Autowired
    private UtilsService utilsSvc = new UtilsService();

    static {
        headers.put("Accept", "*/*");
        headers.put("Accept-Encoding", "gzip, deflate");
        headers.put("Accept-Language", "zh-CN, zh, en-US");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("User-Agent", "Chrome/79.0.3945.88");
        // Redirects are off so a 3xx response reaches getResponse and returns null. Both timeouts
        // are Const.TIMEOUT, two minutes.
        CONF = RequestConfig.custom().setRedirectsEnabled(false)
                .setConnectTimeout(Const.TIMEOUT)
                .setSocketTimeout(Const.TIMEOUT).build();
    }

    /**
     * Runs the request on a client built for this call alone and closes both client and response
     * in finally. Returns the 200 body, or null for any other status, a missing entity, or an
     * exception, which is logged and not rethrown.
     */
    public String doRequest(HttpUriRequest httpUri) {
        CloseableHttpClient http = HttpClientBuilder.create().build();
        CloseableHttpResponse rsp = null;
        String result = null;
        try {
            rsp = http.execute(httpUri);
            result = getResponse(rsp);
        } catch (Exception e) {
            LOG.error("-> doRequest...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(http, rsp);
        }
        return result;
    }

    /**
     * setUrl puts the params into the query with URL-encoded values, while Host is taken from the
     * url as passed in.
     */
    public String doGet(String url, Map<String, String> params) {
        HttpGet httpGet = new HttpGet(setUrl(url, params));
        httpGet.setConfig(CONF);
        setHeaders(httpGet, url);
        return doRequest(httpGet);
    }

    public String doPost(String url, Map<String, String> params) {
        return doPost(url, null, params);
    }

    /**
     * Sends params as a UTF-8 form body; setParams drops empty values first. When cookieHeader is
     * not null, it is added as a raw Cookie header after the shared ones.
     */
    public String doPost(String url, String cookieHeader,
                               Map<String, String> params) {
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(setParams(params), "UTF-8");
        } catch (Exception e) {
            LOG.error("-> doPost...");
            e.printStackTrace();
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(CONF);
        httpPost.setEntity(entity);
        setHeaders(httpPost, url);
        if (cookieHeader != null) {
            httpPost.addHeader("Cookie", cookieHeader);
        }
        return doRequest(httpPost);
    }

    /**
     * Referer is the configured app.core value and Host is the first element utilsSvc.getHost
     * returns for the url. The shared headers follow with addHeader, so they are appended rather
     * than replacing anything.
     */
    private void setHeaders(HttpMessage msg, String url) {
        msg.addHeader("Referer", utilsSvc.getConf("app.core"));
        msg.addHeader("Host", utilsSvc.getHost(url)[0]);
        for (Map.Entry<String, String> e: headers.entrySet()) {
            msg.addHeader(e.getKey(), e.getValue());
        }
    }

    /**
     * Serializes all params into one form field named jsonstr and parses the reply as JSON into a
     * map; a null reply from doPost goes to json2Map as is.
     */
    public Map<String, String> jsonPost(String url, Map<String, String> params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("jsonstr", this.utilsSvc.obj2Json(params));
        return this.utilsSvc.json2Map(doPost(url, map));
    }

    /**
     * Null params give an empty list, which still yields an empty form body.
     */
    private List<NameValuePair> setParams(Map<String, String> params) throws UnsupportedEncodingException {
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey();
                String val = e.getValue();
                // Entries whose value utilsSvc.isEmpty reports empty are dropped, so a field can
                // never be sent as an empty string.
                if (!this.utilsSvc.isEmpty(val)) {
                    nvpList.add(new BasicNameValuePair(key, val));
                }
            }
        }

        return nvpList;
    }

    /**
     * Builds a client whose credentials apply to any host, realm and scheme (AuthScope.ANY), so
     * the library can answer a digest or other auth challenge with them.
     */
    private CloseableHttpClient digestHttpClient(String userName, String password) {
        UsernamePasswordCredentials creds =
                new UsernamePasswordCredentials(userName, password);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, creds);
        HttpClientBuilder http = HttpClientBuilder.create();
        http.setDefaultCredentialsProvider(credsProvider);
        return http.build();
    }

    /**
     * Picks the builder by exact, case-sensitive method name among POST, GET, PUT and DELETE, and
     * attaches the entity.
     */
    private RequestBuilder setBuilder(HttpEntity entity, String method) {
        RequestBuilder request = null;
        if ("POST".equals(method)) {
            request = RequestBuilder.post();
        } else if ("GET".equals(method)) {
            request = RequestBuilder.get();
        } else if ("PUT".equals(method)) {
            request = RequestBuilder.put();
        } else if ("DELETE".equals(method)) {
            request = RequestBuilder.delete();
        }
        return request.setEntity(entity);
    }

    /**
     * The body is read only for status 200 with an entity; 204, 3xx and error codes all give null,
     * with the status line logged. The debug log keeps at most 200 characters: a 500-character
     * body logs characters 0 to 199.
     */
    private String getResponse(HttpResponse rsp) throws Exception {
        String result = null;
        HttpEntity entity = rsp.getEntity();
        int statusCode = rsp.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK && entity != null) {
            result = EntityUtils.toString(entity, "UTF-8");
            int len = result.length();
            LOG.debug(len > 200 ? result.substring(0, 200) : result);
        } else {
            LOG.error("-> getResponse..." + rsp.getStatusLine());
        }
        return result;
    }

    /**
     * Same execute, read and close path as doRequest, but on a client carrying the credentials;
     * CONF is not set on these requests.
     */
    public String digestRequest(String userName, String password,
                                HttpUriRequest uriRequest) {
        CloseableHttpClient http = digestHttpClient(userName, password);
        CloseableHttpResponse rsp = null;
        String result = null;
        try {
            rsp = http.execute(uriRequest);
            result = getResponse(rsp);
        } catch (Exception e) {
            LOG.error("-> digestRequest...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(http, rsp);
        }
        return result;
    }

    /**
     * Wraps json as a UTF-8 application/json body, builds the request for method and url, and
     * returns the reply from digestRequest, which is null on failure. Both the request and the
     * reply are logged at debug.
     */
    public String digestJsonRequest(String userName, String password,
                                    String url, String json, String method) {
        LOG.debug(json);
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType("application/json");
        entity.setContentEncoding("UTF-8");
        RequestBuilder builder = setBuilder(entity, method);
        HttpUriRequest request = builder.setUri(url).build();
        json = digestRequest(userName, password, request);
        LOG.debug(json);
        return json;
    }

    /**
     * The file is opened with append set to false, so an existing file is overwritten once a 200
     * arrives. Returns true only after the whole stream is copied and the entity is consumed; a
     * failure part way leaves a partial file and returns false.
     */
    public boolean digestDownload(String userName, String password,
                                  String url, String filePath) {
        CloseableHttpClient http = digestHttpClient(userName, password);
        CloseableHttpResponse rsp = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            HttpGet request = new HttpGet(url);
            rsp = http.execute(request);
            // Only a 200 answer is saved; any other status returns false and leaves the file as it was.
            if (rsp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return false;
            HttpEntity entity = rsp.getEntity();
            InputStream ins = entity.getContent();
            fos = new FileOutputStream(filePath, false);
            // Copies one byte per read call; the file is closed in finally as well.
            int data = ins.read();
            while(data != -1) {
                fos.write(data);
                data = ins.read();
            }
            fos.close();
            EntityUtils.consume(entity);
            result = true;
        } catch (Exception e) {
            LOG.error("-> digestDownload...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(fos, http, rsp);
        }
        return result;
    }

    /**
     * readLine strips line terminators, so the lines are joined with no separator: a body with
     * lines "a" and "b" comes back as "ab". A read error is logged, and the text read so far is
     * returned.
     */
    private String rspAsString(InputStream in) {
        StringBuilder strBuf = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                strBuf.append(line);
            }
        } catch (IOException e) {
            LOG.error("-> rspAsString...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(reader);
        }
        return strBuf.toString();
    }

    /**
     * Sets both timeouts to Const.TIMEOUT, copies the shared headers, then overrides
     * Accept-Encoding. That override must follow the loop, because setRequestProperty replaces the
     * gzip value the loop set.
     */
    private HttpURLConnection setProperty(HttpURLConnection conn) {
        conn.setConnectTimeout(Const.TIMEOUT);
        conn.setReadTimeout(Const.TIMEOUT);
        // 不使用缓存
        conn.setUseCaches(false);

        // 要发送数据
        conn.setDoOutput(true);
        conn.setDoInput(true);

        for (Map.Entry<String, String> e: headers.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        // HttpURLConnection不解压，只要原文
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * Writes bytes as the body for any method but GET. It then reads the body of a 200 or 204
     * reply, or reads and logs the error stream for other codes. Returns an empty string when an
     * exception is thrown before any body is read.
     */
    public String urlConnect(String url, byte[] bytes, String method) {
        String result = "";
        HttpURLConnection conn = null;
        try {
            LOG.debug("-> urlConnect..." + url);
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            setProperty(conn).setRequestMethod(method);
            // GET sends no body: with HttpURLConnection an output stream on GET makes it a POST.
            if (!"GET".equals(method)) conn.getOutputStream().write(bytes);
            if (conn.getResponseCode() == 200 ||
                    conn.getResponseCode() == 204) {
                result = rspAsString(conn.getInputStream());
            } else {
                result = rspAsString(conn.getErrorStream());
                LOG.error("-> urlConnect..." + result);
            }
        } catch (Exception e) {
            LOG.error("-> urlConnect...");
            e.printStackTrace();
        }
        return result;
    }

    public String urlConnect(String url,
                             Map<String, String> params) {
        // Builds a GET with the params in the query and no body.
        return urlConnect(setUrl(url, params),
                "".getBytes(), "GET");
    }

    /**
     * A null body sends nothing and returns an empty string; otherwise the body is encoded with
     * Const.CHARSET.
     */
    public String urlConnect(String url,
                             String body, String method) {
        String result = "";
        if (body != null) {
            result = urlConnect(url, body.getBytes(Const.CHARSET), method);
        }
        return result;
    }

    /**
     * Null or empty params return url unchanged.
     */
    private String setUrl(String url, Map<String, String> params) {
        if (params != null && params.size() > 0) {
            String args = "";
            for (Map.Entry<String, String> e: params.entrySet()) {
                args += "&" + e.getKey() + "="
                        + Digest.urlEncode(e.getValue());
            }
            if (args.length() > 0) {
                // args starts with "&", so substring(1) drops only the leading one; the pairs are
                // joined with "?", or "&" where the url already has a query. Example: {a=1,b=2}
                // gives "url?a=1&b=2". Keys are not encoded, only values.
                url = url + (url.indexOf('?') < 0 ? "?" : "&") + args.substring(1);
            }
        }
        return url;
    }


    /**
     * Turns the servlet request into params with utilsSvc.certParams, posts them to the sso
     * endpoint ws, and parses the JSON reply.
     */
    public Map<String, Object> forward(String ws, HttpServletRequest req) {
        String jsonStr = ssoGetData(ws, utilsSvc.certParams(req));
        return utilsSvc.json2Map(jsonStr);
    }

    /**
     * The endpoint is the sso.url setting with ws appended as is; no separator is added between
     * them.
     */
    public Map<String, String> ssoPost(String ws, Map<String, String> params) {
        String ssoUrl = utilsSvc.getConf("sso.url");
        return utilsSvc.json2Map(callRemote(ssoUrl + ws, params));
    }

    public String ssoGetData(String ws, Map<String, String> params) {
        String ssoUrl = utilsSvc.getConf("sso.url");
        return callRemote(ssoUrl + ws, params);
    }

    /**
     * Puts the app.key setting under key k into the caller's map before posting. The map must
     * therefore be mutable, the caller sees the added entry, and an existing k is replaced.
     */
    public String callRemote(String url, Map<String, String> params) {
        LOG.info("-> callRemote..." + url);
        String appKey = utilsSvc.getConf("app.key");
        params.put("k", appKey);
        return doPost(url, params);
    }

    /**
     * The url is app.core, then app.main, then "/w", then ws: a ws of "/x" ends the url with
     * "/w/x".
     */
    public String getMaster(String ws, Map<String, String> params) {
        String mstUri = utilsSvc.getConf("app.core")
                + utilsSvc.getConf("app.main") + "/w";
        return callRemote(mstUri + ws, params);
    }
}
