package com.zenvebex.proximity.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StringUtils {

    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };

    private StringUtils() {
        // Hide constructor
    }

    /**
     * Read http input stream into a string
     *
     * @param in      http input stream.
     * @param charset charset
     * @return decoded string
     * @throws IOException Failed to read content from inputStream.
     */
    public static String fromInputStream(InputStream in, String charset) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, charset));
        try {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
        } finally {
            in.close();
        }
        return sb.toString();
    }

    private static String urlEncode(String str) {
        String result = "";
        // UTF-8 is always supported by the Java platform. The catch only satisfies the checked
        // exception, and if it ran the value would be empty.
        try {
            result = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // Skip this exception.
        }
        return result;
    }

    /**
     * Construct query string from key-value pairs.
     *
     * @param args query arguments
     * @return constructed query string
     */
    public static String buildQueryString(Map<String, String> args) {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String key : args.keySet()) {
            if (!first) {
                builder.append('&');
            }
            builder.append(key);
            builder.append('=');
            builder.append(urlEncode(args.get(key)));
            first = false;
        }
        return builder.toString();
    }

    /**
     * Two hex chars per byte, high nibble first. For byte 0xAB (-85 as a signed byte), masking
     * before the shift gives indexes 10 and 11, so the output is "ab".
     */
    private static char[] toHex(final byte[] d, final char[] digits) {
        final int l = d.length;
        final char[] hex = new char[l << 1];
        for (int i = 0, j = 0; i < l; i++) {
            hex[j++] = digits[(0xF0 & d[i]) >>> 4];
            hex[j++] = digits[0x0F & d[i]];
        }
        return hex;
    }

    /**
     * HMAC-SHA256 of the data, as a lowercase hex string.
     *
     * @param key  hmac key
     * @param data hmac data
     * @return hmac string
     * @throws Exception may throw NoSuchAlgorithmException or InvalidKeyException
     */
    public static String hmacSha256(String key, String data) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        final SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        mac.init(secret);
        final byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
        return new String(toHex(digest, hexDigits));
    }

}
