// Stands in for the SMS gateway: instead of texting the verification code it prints it and keeps it in an
// outbox that a test (or the person at the start command) reads.
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmsGateway {
    private static final Map<String, String> outbox = new ConcurrentHashMap<>();

    static void send(String mobile, int type, String code) {
        outbox.put(mobile + "/" + type, code);
        System.out.println("[SMS to " + mobile + "] 您的验证码是 " + code + " (type " + type + ")");
    }

    /** The last code sent to that mobile for that type (1 register, 2 password), or null. */
    public static String lastCode(String mobile, int type) {
        return outbox.get(mobile + "/" + type);
    }
}
