// Stand-in for the host platform's JSON serialization, on jackson-databind.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;

import stub.Json;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        try {
            return Json.MAPPER.writer().without(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsString(value);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return Json.MAPPER.readValue(json, type);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
