// Part of the stand-in host: the JSON reader/writer shared by metadata, the data file and
// SerializationUtils (whole numbers as Long, decimals as BigDecimal, dates as text).
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class Json {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private Json() {
    }

    /** A JSON object from the class path, or null when there is no such resource. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readResource(String path) {
        try (InputStream in = Json.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : MAPPER.readValue(in, Map.class);
        } catch (IOException ex) {
            throw new IllegalStateException(path + ": " + ex.getMessage(), ex);
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("not a date: " + text, ex);
        }
    }
}
