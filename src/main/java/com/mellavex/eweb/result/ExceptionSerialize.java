/*
 * Writes a Throwable as a single JSON string built by StrFunc.exception2str. A null value writes
 * nothing here.
 */
package com.mellavex.eweb.result;

import com.mellavex.util.StrFunc;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ExceptionSerialize extends JsonSerializer<Throwable> {

    @Override
    public void serialize(Throwable value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if(value!=null) {
            gen.writeString(StrFunc.exception2str(value));
        }
    }
}
