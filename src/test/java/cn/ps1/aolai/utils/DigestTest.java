/*
 * Tests for Digest's encoding helpers: keyed and keyless Base64, %u escaping (also under
 * concurrent calls), file-to-Base64 round trips, URL encoding, MD5 hex and short random ids. Each
 * test encodes, decodes back and checks edge outputs.
 */
package cn.ps1.aolai.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DigestTest {

  @Test
  public void keyedBase64() {
    // 无密钥时即标准BASE64，含补位
    String[] texts = {"a", "ab", "abc", "中文abcd"};
    for (String text : texts) {
      String code = Digest.encrypt(text);
      assertEquals(Base64.getEncoder().encodeToString(text.getBytes(Const.CHARSET)), code);
      assertEquals(text, Digest.decrypt(code));
    }
    String cert = Digest.randStr();
    String text = "{\"name\":\"中文 text\"}";
    String code = Digest.encrypt(text, cert);
    // With a key the output must differ from keyless encoding, and decoding needs the same key.
    assertNotEquals(Digest.encrypt(text), code);
    assertEquals(text, Digest.decrypt(code, cert));
    // Empty input and padding-only input both decode to an empty string.
    assertEquals("", Digest.decrypt(""));
    assertEquals("", Digest.decrypt("===="));
  }

  @Test
  public void escape() throws Exception {
    // Each non-ASCII character becomes %u plus four uppercase hex digits; a space becomes %20.
    assertEquals("%u4E2D%u6587%20a", Digest.escape("中文 a"));
    assertEquals("中文 a", Digest.unescape("%u4E2D%u6587%20a"));
    // 多线程同时转换，各得其值
    List<Future<Boolean>> list = new ArrayList<>();
    ExecutorService pool = Executors.newFixedThreadPool(4);
    // Four tasks each round-trip their own string 300 times, so state shared between threads would
    // surface as a false result.
    for (int t = 0; t < 4; t++) {
      String src = "线" + t;
      list.add(pool.submit(() -> {
        for (int i = 0; i < 300; i++)
          if (!src.equals(Digest.unescape(Digest.escape(src)))) return false;
        return true;
      }));
    }
    for (Future<Boolean> f : list) assertTrue(f.get());
    pool.shutdown();
  }

  @Test
  public void imgCode() throws Exception {
    File src = File.createTempFile("img", ".bin");
    File dst = File.createTempFile("img", ".bin");
    byte[] bytes = new byte[300];
    Digest.rand.nextBytes(bytes);
    Files.write(src.toPath(), bytes);
    String code = Digest.imgEncode(src.getPath());
    // 解码容许换行
    assertTrue(Digest.imgDecode(code.substring(0, 76) + "\r\n" + code.substring(76), dst.getPath()));
    assertArrayEquals(bytes, Files.readAllBytes(dst.toPath()));
    // A missing file yields an empty string, not an exception.
    assertEquals("", Digest.imgEncode(src.getPath() + ".none"));
    src.delete();
    dst.delete();
  }

  @Test
  public void codes() {
    assertEquals("a+b%26%E4%B8%AD", Digest.urlEncode("a b&中"));
    assertEquals("a b&中", Digest.urlDecode("a+b%26%E4%B8%AD"));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Digest.md5id("abc"));
    String id = Digest.uuid8();
    // The id has eight characters from A-Z and a-j only.
    assertTrue(id.matches("[A-Za-j]{8}"));
    assertNotEquals(id, Digest.uuid8());
  }
}
