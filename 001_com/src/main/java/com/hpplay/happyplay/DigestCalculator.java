/*
 * Computes HTTP Digest values with MD5. md5Hex produces lowercase hex, parseDigestHeader turns a
 * Digest header into a key/value map, and the two builders use that map's username, realm and
 * nonce together with a password, method and uri to form a Digest header.
 */
package com.hpplay.happyplay;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class DigestCalculator
{
	private static final char[] HEXADECIMAL = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Hashes the UTF-8 bytes and turns each of the 16 digest bytes into two hex characters, high
	 * nibble first. The & 0x0F mask removes the sign extension from promoting the byte to int, so
	 * byte 0xA3 yields 'a' then '3'. It returns null if MD5 cannot be obtained.
	 */
	public static String md5Hex(String string) {
		byte[] bytes;
		try {
			bytes = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			bytes = string.getBytes();
		}

		try {
			MessageDigest msgDgt = MessageDigest.getInstance("MD5");
			msgDgt.update(bytes);
			byte[] res = msgDgt.digest();
			char data[] = new char[32];
			int index = 0;
			for (int i = 0; i < 16; ++i) {
				data[index++] = HEXADECIMAL[res[i] >>> 4 & 0X0F];
				data[index++] = HEXADECIMAL[res[i] & 0X0F];
			}
			return new String(data);

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Computes response = MD5(HA1:nonce:HA2), where HA1 = MD5(username:realm:password) and HA2 =
	 * MD5(method:uri), with no qop or cnonce. A key missing from params enters the hashes as the
	 * text "null".
	 */
	public static String buildDigestHeader(
		Map         params,
		String		password,
		String		method,
		String		uri)
	{
		String username	= (String)params.get("username");
		String realm	= (String)params.get("realm");
		String nonce	= (String)params.get("nonce");

		String ha1 = md5Hex(username + ':' + realm + ':' + password);
		String ha2 = md5Hex(method + ':' + uri);
		String response =  md5Hex(ha1 + ':' + nonce + ':' + ha2);

		String result = "Digest username=\""+ username +"\", realm=\"" + realm + "\", " +
						"nonce=\"" + nonce + "\", " +
						"uri=\"" + uri + "\", " +
						"response=\""+ response + "\"";

		return result;
	}

	/**
	 * Produces the same hashes and the same header text as buildDigestHeader.
	 */
	public static String buildDigestResponse(
			Map         params,
			String		password,
			String		method,
			String		uri)
		{
			String username	= (String)params.get("username");
			String realm	= (String)params.get("realm");
			String nonce	= (String)params.get("nonce");

			String ha1 = md5Hex(username + ':' + realm + ':' + password);
			String ha2 = md5Hex(method + ':' + uri);
			String response =  md5Hex(ha1 + ':' + nonce + ':' + ha2);

			String result = "Digest username=\""+ username +"\", realm=\"" + realm + "\", " +
							"nonce=\"" + nonce + "\", " +
							"uri=\"" + uri + "\", " +
							"response=\""+ response + "\"";

			return result;
		}

	/**
	 * Drops the scheme word before the first space, turns CRLFs into spaces and splits on the text
	 * ", (a quote, a comma and a space). In each piece, the key is the text before =" and the
	 * value is the text after it, with a trailing quote removed. For example, Digest realm="r",
	 * nonce="n" gives realm=r and nonce=n. The input needs a space, and every parameter must be in
	 * key="value" form, or substring throws.
	 */
	static public Map parseDigestHeader(String digest)
	{
		Map			pars	 = new HashMap();
		int			cx		 = digest.indexOf(' ');
		String		cnt		 = digest.substring(0, cx);
		digest				 = digest.substring(cx+1).replaceAll("\r\n"," ");
		String[]	blocks	 = digest.split("\", ");
		for (int i=0;i<blocks.length;i++) {
			int idx = blocks[i].indexOf("=\"");
			String key = blocks[i].substring(0, idx);
			String value = blocks[i].substring(idx+2);
			if (value.charAt(value.length()-1) == '\"')
				value = value.substring(0, value.length()-1);

			pars.put(key, value);
		}

		return pars;
	}
}
