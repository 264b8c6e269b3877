/*
 * Provides random codes, a Base64-style codec with a swappable 65-character alphabet,
 * script-engine escaping, file/Base64 and URL conversions, and UUID/MD5 identifiers. randStr()
 * yields a 26-character letter key, certStr turns it into an alphabet, and encrypt/decrypt use
 * that alphabet when given a 26-character cert, falling back to CHARS64 otherwise. The random
 * helpers share one SecureRandom. escape and unescape share one script engine.
 */
package cn.ps1.aolai.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 一些常见的摘要工具
 */
public class Digest {

  // BASE64码表
  final static String CHARS64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
  /**
   * Eleven characters; randKey shuffles all of them.
   */
  final static String KEY = "DFJKMQSVWXZ";

  static ScriptEngineManager sem = new ScriptEngineManager();
  /**
   * getEngineByExtension returns null when no JavaScript engine is present; escape and unescape
   * then catch the exception and hand back their input.
   */
  static ScriptEngine se = sem.getEngineByExtension("js");
  public static Random rand = new SecureRandom();

  // 纯数字随机码
  public static String randInt(int bit) {
    // Each of the bit positions gets one digit 0-9, so leading zeros are kept; bit <= 0 gives an
    // empty string.
    String str = "";
    for (int i = 0; i < bit; i++) {
      str += String.valueOf(rand.nextInt(10));
    }
    return str;
  }

  // 随机码表，大写字母随机小写化
  public static String randStr(String cert, int bit) {
    char[] charArr = cert.toCharArray();
    for (int i = 0; i < bit; i++) {
      // idx is drawn only from the first bit positions, so bit must not exceed cert.length(), and
      // characters after that prefix are never used.
      int idx = rand.nextInt(bit);
      if (idx != i) {
        char chr = charArr[idx];
        // Characters below '[' moved from an index divisible by 3 get 32 added, turning an
        // uppercase letter into its lowercase form.
        if (idx % 3 == 0 && chr < '[') chr += 32;
        charArr[idx] = charArr[i];
        charArr[i] = chr;
      }
    }

    return new String(Arrays.copyOf(charArr, bit));
  }

  public static String randKey() {
    return randStr(KEY, KEY.length());
  }

  public static String randStr() {
    // Draws from the first 26 entries of CHARS64, the uppercase letters, giving a 26-character key
    // that matches the length encrypt and decrypt require for cert.
    return randStr(CHARS64, 26);
  }

  // 生成密钥码表
  public static String certStr(String certId, String certKey) {
    String certStr = certId + certKey;
    certStr = certStr.toUpperCase() + certStr.toLowerCase();
    // For a 26-letter cert and empty certKey this yields 26 uppercase, 26 lowercase, then
    // "0123456789+/=", a 65-character alphabet whose last character pads. Decoding relies on
    // indexOf, so the letters must be distinct ignoring case.
    return certStr + CHARS64.substring(52);
  }

  public static String certStr(String certId) {
    return certStr(certId, "uncopyrightable");
  }

  public static String encrypt(String str) {
    return encrypt(str, null);
  }

  public static String encrypt(byte[] bytes) {
    return encrypt(bytes, null);
  }

  public static String encrypt(String str, String cert) {
    return encrypt(str.getBytes(Const.CHARSET), cert);
  }

  // BASE64加密实现
  public static String encrypt(byte[] bytes, String cert) {
    if (cert != null && cert.length() == 26) {
      cert = certStr(cert, "");
    } else {
      cert = CHARS64;
    }

    int idx = 0;
    byte[] keys = cert.getBytes(Const.CHARSET);
    // Each 3-byte group, including a partial last one, becomes 4 characters; 1 byte gives 4, 4
    // bytes give 8.
    byte[] out = new byte[((bytes.length + 2) / 3) * 4];

    for (int i = 0; i < bytes.length; i += 3, idx += 4) {
      boolean[] trip = {true, false, false};
      int bit = 0xff & bytes[i];
      for (int b = 1; b < 3; b++) {
        bit <<= 8;
        if (i < bytes.length - b) {
          bit |= (0xff & bytes[i + b]);
          trip[b] = true;
        }
      }

      for (int b = 0; b < 3; b++) {
        // Missing bytes take index 0x40, the padding character. With the default alphabet, byte
        // 0x4D gives bit 0x4D0000, whose 6-bit groups 19 and 16 yield "TQ==".
        out[idx + 3 - b] = keys[trip[2 - b] ? bit & 0x3f : 0x40];
        bit >>= 6;
      }
      out[idx] = keys[bit & 0x3f];
    }

    return new String(out);
  }

  public static String decrypt(String str) {
    return decrypt(str, null);
  }

  public static byte[] decrypt(char[] arr) {
    return decrypt(arr, null);
  }

  public static String decrypt(String str, String cert) {
    byte[] bytes = decrypt(str.toCharArray(), cert);
    return new String(bytes, Const.CHARSET);
  }

  // BASE64反解实现
  public static byte[] decrypt(char[] arr, String cert) {
    if (cert != null && cert.length() == 26) {
      cert = certStr(cert, "");
    } else {
      cert = CHARS64;
    }

    // 去除'='的长度
    char end = cert.charAt(cert.length() - 1);
    // Each full group of 4 characters yields 3 bytes; each trailing pad character removes one, so
    // "TQ==" gives 3 - 2 = 1 byte.
    int len = (arr.length * 6 / 8);
    for (int i = arr.length - 1; len > 0 && arr[i] == end; i--) {
      len--;
    }
    byte[] raw = new byte[len];

    int idx = 0;
    int[] quad = new int[4];
    // Reads 4 characters per step, so the input length must be a multiple of 4; padding counts as
    // 0.
    for (int i = 0; i < arr.length; i += 4) {
      int block = 0;
      for (int b = 0; b < 4; b++) {
        char chr = arr[i + b];
        quad[b] = (chr == end) ? 0 : cert.indexOf(chr);
        block += quad[b] << (6 * (3 - b));
      }
      for (int b = 0; b < 3 && idx + b < raw.length; b++) {
        raw[idx + b] = (byte) ((block >> (8 * (2 - b))) & 0xff);
      }
      idx += 3;
    }
    return raw;
  }

  // 通过脚本变量传参，避免拼接脚本；共用一个引擎，逐个调用
  public static synchronized String escape(String src) {
    try {
      // Passing the text as a binding instead of splicing it into the script means quotes in src
      // cannot change the evaluated code.
      se.put("src", src);
      return String.valueOf(se.eval("escape(src)"));
    } catch (Exception e) {
      return src;
    }
  }

  public static synchronized String unescape(String src) {
    try {
      se.put("src", src);
      return String.valueOf(se.eval("unescape(src)"));
    } catch (Exception e) {
      return src;
    }
  }

  /**
   * BASE64图片编码
   */
  public static String imgEncode(String imgFile) {
    byte[] buf = null;
    try {
      InputStream in = new FileInputStream(imgFile);
      // Sizes the buffer from available() and reads once; any IOException yields "".
      buf = new byte[in.available()];
      in.read(buf);
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
      return "";
    }
    return Base64.getEncoder().encodeToString(buf);
  }

  /**
   * BASE64图片解码
   */
  public static boolean imgDecode(String imgStr, String imgFile) {
    try {
      // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
      byte[] buf = Base64.getMimeDecoder().decode(imgStr);
      OutputStream out = new FileOutputStream(imgFile);
      out.write(buf);
      out.flush();
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public static String urlEncode(String url) {
    try {
      return URLEncoder.encode(url, Const.UTF8);
    } catch (Exception e) {
      e.printStackTrace();
      return url;
    }
  }

  public static String urlDecode(String url) {
    try {
      return URLDecoder.decode(url, Const.UTF8);
    } catch (Exception e) {
      e.printStackTrace();
      return url;
    }
  }

  // 生产UUID
  public static String uuid() {
    return UUID.randomUUID().toString();
  }

  private static String uuid8(String uuid) {
    StringBuffer shortBuffer = new StringBuffer();
    for (int i = 0; i < 8; i++) {
      String str = uuid.substring(i * 4, i * 4 + 4);
      // Each 4-hex-digit group (0 to 65535) is reduced mod 36 to pick from "A".."Z","a".."j";
      // "ffff" is 65535 % 36 = 15, giving 'P'.
      int x = Integer.parseInt(str, 16);
      shortBuffer.append(CHARS64.charAt(x % 36));
    }
    return shortBuffer.toString();
  }

  public static String uuid8() {
    return uuid8(uuid().replace("-", ""));
  }

  public static String md5id(String str) {
    // Returns the digest as 32 lowercase hex characters.
    return DigestUtils.md5Hex(str);
  }
}
