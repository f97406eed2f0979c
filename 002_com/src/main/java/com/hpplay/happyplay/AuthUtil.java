/*
 * Builds and parses HTTP Digest authentication headers with MD5. parseDigestHeader turns a
 * challenge header into a map of its quoted fields. Either make method takes a map holding
 * username, realm and nonce, plus a password, request method and URI, hashes them through md5Hex
 * and returns the Authorization value. The two make methods produce identical output and differ
 * only in what they log.
 */
package com.hpplay.happyplay;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class AuthUtil
{
  /**
   * Returns 32 lowercase hex characters of the MD5 of the text's UTF-8 bytes, or null if getting
   * the MD5 digest fails; a null text throws.
   */
  public static String md5Hex(String text)
  {
    byte[] bytes;
    try
    {
      bytes = text.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      bytes = text.getBytes();
    }
    String result = null;
    char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    try
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(bytes);
      byte[] hash = digest.digest();
      char[] hexOut = new char[32];
      int i = 0;
      for (int j = 0; j < 16; j++)
      {
        // k is sign-extended, but both nibbles are masked to 0..15: byte 0xFF gives k = -1, (k >>>
        // 4) & 0xF = 15 and k & 0xF = 15, so "ff".
        int k = hash[j];
        hexOut[i++] = hexChars[(0xF & k >>> 4)];
        hexOut[i++] = hexChars[(k & 0xF)];
      }
      return new String(hexOut);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }

  public static String makeRaopAuthorization(Map params, String password, String method, String uri)
  {
    Logger.info("HTTPMessageDigestAlg", "makeAuthorizationRaop username=" + params.get("username") + ",method=" + method);
    String username = (String)params.get("username");
    String realm = (String)params.get("realm");
    String nonce = (String)params.get("nonce");
    // Digest without qop: response = MD5(HA1:nonce:HA2), with HA1 = MD5(username:realm:password)
    // and HA2 = MD5(method:uri); a missing map key is concatenated as "null".
    String ha1 = md5Hex(username + ":" + realm + ":" + password);
    String ha2 = md5Hex(method + ":" + uri);
    String response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
    Logger.info("makeAuthorizationRaop", "response=" + response);
    String authorization = "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
    Logger.info("HTTPMessageDigestAlg", "makeAuthorizationRaop authorization=" + authorization);
    return authorization;
  }

  public static String makeAuthorization(Map params, String password, String method, String uri)
  {
    Logger.info("HTTPMessageDigestAlg", "makeAuthorization username=" + params.get("username") + ",method=" + method + ",uri=" + uri);
    String username = (String)params.get("username");
    String realm = (String)params.get("realm");
    String nonce = (String)params.get("nonce");
    String ha1 = md5Hex(username + ":" + realm + ":" + password);
    String ha2 = md5Hex(method + ":" + uri);
    String response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
    String authorization = "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
    Logger.info("HTTPMessageDigestAlg", "makeAuthorization authorization=" + authorization);
    return authorization;
  }

  /**
   * Expects a scheme, one space, then key="value" parameters joined by a quote, comma and space.
   * For example, Digest realm="r", nonce="n" splits into realm="r and nonce="n"; once the last
   * part's trailing quote is cut, the map is {realm=r, nonce=n}. The scheme is not stored, and an
   * unquoted parameter or a header without a space makes an index -1, so substring throws.
   */
  public static Map parseDigestHeader(String header)
  {
    HashMap values = new HashMap();
    int i = header.indexOf(' ');
    String scheme = header.substring(0, i);
    String body = header.substring(i + 1).replaceAll("\r\n", " ");
    String[] parts = body.split("\", ");
    for (int j = 0; j < parts.length; j++)
    {
      int m = parts[j].indexOf("=\"");
      String key = parts[j].substring(0, m);
      String value = parts[j].substring(m + 2);
      if (value.charAt(-1 + value.length()) == '"')
        value = value.substring(0, -1 + value.length());
      values.put(key, value);
    }
    return values;
  }
}
