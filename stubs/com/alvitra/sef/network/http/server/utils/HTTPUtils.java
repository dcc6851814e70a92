// Stand-in for the event fabric's HTTP utilities: the JSON serializer of the REST interface, through Jackson.
package com.alvitra.sef.network.http.server.utils;

import com.alvitra.sdo.EventDatagram;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class HTTPUtils {

    private static final JsonSerializer JSON_SERIALIZER_FOR_REST = new JsonSerializer();

    public static JsonSerializer getJsonSerializerForRest() {
        return JSON_SERIALIZER_FOR_REST;
    }

    public static final class JsonSerializer {

        private final ObjectMapper objectMapper = new ObjectMapper();

        public byte[] serialize(Object object) throws IOException {
            return objectMapper.writeValueAsBytes(object);
        }

        public Object deserialize(String json) throws IOException {
            return objectMapper.readValue(json, EventDatagram.class);
        }
    }
}
