/*
 * The codecs the access server stand-in shares with the app (their rules, written again on the
 * server's side): AES text of encrypted fields, the keystream of key system data, and the
 * 10-digit code of a BLE lock's password.
 */
package standin.server;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Codec {

    static final byte[] KEY = "AcsysMobileKey25".getBytes(StandardCharsets.US_ASCII);

    /** A field as the server sends it encrypted: AES of the UTF-8 text, in Base64. */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key system data masked with the keystream that both random numbers seed. */
    public static JSONArray mask(int rand1, int rand2, byte[] data) throws Exception {
        Random keystream = new Random(((long) rand1 << 32) | (rand2 & 0xffffffffL));
        JSONArray array = new JSONArray();
        for (byte b : data) {
            array.put((b ^ keystream.nextInt(256)) & 0xFF);
        }
        return array;
    }

    /**
     * The 10-digit code of a BLE lock's 9-digit password for the account: each digit shifted by
     * the account id's digit (nine, zero-padded), then a check digit, the sum modulo 10.
     */
    public static String cgsCode(String password, int accountId) {
        String account = String.format("%09d", accountId % 1000000000);
        StringBuilder code = new StringBuilder();
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            int digit = (password.charAt(i) - '0' + account.charAt(i) - '0') % 10;
            sum += digit;
            code.append(digit);
        }
        return code.append(sum % 10).toString();
    }
}
