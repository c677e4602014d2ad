// Stands in for the ID-card recognition service (detectidcard). It does no OCR: an uploaded "photo" that is
// JSON text of the card's fields, e.g. {"姓名":"张三","民族":"汉","住址":"…","公民身份号码":"…","出生":"19900102",
// "性别":"男"}, is read as those fields; anything else is not recognised.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static java.nio.charset.StandardCharsets.UTF_8;

class IdCardReader {
    static final String[] FIELDS = {"姓名", "民族", "住址", "公民身份号码", "出生", "性别"};

    /** The recognition result text {"words_result":{"姓名":{"words":…},…},"words_result_num":6}, or null. */
    static String read(byte[] file) {
        try {
            JsonObject card = new JsonParser().parse(new String(file, UTF_8)).getAsJsonObject(), words = new JsonObject();
            for (String f : FIELDS) {
                JsonElement v = card.get(f);
                if (v == null || !v.isJsonPrimitive() || v.getAsString().isEmpty()) return null;
                words.add(f, StubServer.obj("words", v.getAsString()));
            }
            return StubServer.obj("words_result", words, "words_result_num", FIELDS.length).toString();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
