/*
 * Gson adapter that reads a ByteArrayImage from a base64 string and writes it back as one, without
 * line breaks (NO_WRAP).
 */
package com.galbevo.iot.http;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ByteArrayImageTypeAdapter implements JsonSerializer<ByteArrayImage>,
        JsonDeserializer<ByteArrayImage> {

    @Override
    public ByteArrayImage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String bytesStr = json.getAsString();
        // An empty string yields null instead of an image of zero bytes; otherwise the bytes are
        // decoded and wrapped, which computes their digest.
        if (!TextUtils.isEmpty(bytesStr)) {
            byte[] bytes = Base64.decode(bytesStr, Base64.NO_WRAP);
            return ByteArrayImage.of(bytes);
        } else {
            return null;
        }
    }

    @Override
    public JsonElement serialize(ByteArrayImage src, Type typeOfSrc, JsonSerializationContext context) {
        // Encodes the raw bytes, so equal images give the same text.
        return new JsonPrimitive(Base64.encodeToString(src.getBytes(), Base64.NO_WRAP));
    }
}
