/*
 * Loads config.properties from the classpath once, into a static table shared by all instances. A
 * missing or unreadable file is only logged, and the table stays empty.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 读取classpath中config.properties的配置，同名的系统属性优先
 */
@Service
public class ConfService {

    private static Logger LOG = LoggerFactory.getLogger(ConfService.class);
    private static Properties conf = new Properties();

    static {
        try (InputStream in = ConfService.class.getClassLoader()
                .getResourceAsStream("config.properties")) {
            conf.load(new InputStreamReader(in, Const.CHARSET));
        } catch (Exception e) {
            LOG.error("-> config.properties...");
        }
    }

    public String getConf(String key) {
        // The system property wins and the file value is only the fallback, so a property set at
        // runtime takes effect on the next call.
        return System.getProperty(key, conf.getProperty(key));
    }

    // 字段列表：alias|alias|…，没有时为空串
    public String getParam(String key) {
        String val = getConf(key);
        return val == null ? "" : val;
    }
}
