/*
 * Shared constants: the UTF-8 charset, date patterns running from month down to full timestamp,
 * one-letter dot-ended Redis key prefixes, expiry intervals given as second counts (86400 is one
 * day), and an HTTP timeout that is 120 seconds when read as milliseconds.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.Charset;

/**
 * 一些常量
 */
public class Const {
  // 编码
  public final static String UTF8 = "UTF-8";
  /**
   * Resolved once from UTF8 so callers can pass a Charset object instead of looking up the charset
   * name on each call.
   */
  public final static Charset CHARSET = Charset.forName(UTF8);
  public final static String JSON_STR = "jsonstr";

  // 日期格式
  public final static String MON = "yyyyMM";
  public final static String DAY = "yyyyMMdd";
  public final static String SDF = "yyyy-MM-dd";
  public final static String DTF = "yyyy-MM-dd HH:mm:ss";

  // REDIS存储的前缀
  public final static String RDS_APPID = "a.";
  public final static String RDS_TOKEN = "t.";
  public final static String RDS_DENY = "d.";
  public final static String RDS_LOSS = "l.";
  public final static String RDS_META = "m.";
  public final static String RDS_USER = "u.";
  public final static String RDS_BASE = "b.";
  public final static String RDS_ORGN = "o.";
  public final static String RDS_COMP = "c.";
  public final static String RDS_FLAG = "f.";
  public final static String RDS_CERT = "k.";
  public final static String RDS_CODE = "v.";

  // REDIS时间间隔
  public final static int TEN_DD = 864000;
  /**
   * The intervals step down from ten days to one minute, each value being its span in seconds,
   * e.g. 7200 is two hours.
   */
  public final static int TWO_DD = 172800;
  public final static int ONE_DD = 86400;
  public final static int TEN_HH = 36000;
  public final static int TWO_HH = 7200;
  public final static int ONE_HH = 3600;
  public final static int TEN_MM = 600;
  public final static int TWO_MM = 120;
  public final static int ONE_MM = 60;

  // HTTP请求超时
  public final static int TIMEOUT = 120 * 1000;
}
