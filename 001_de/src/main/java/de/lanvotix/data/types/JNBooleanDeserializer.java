/*
 * Maps a JSON token to a Boolean for Jackson: true only when its whole text is J, in either case;
 * any other text gives false.
 */
package de.lanvotix.data.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class JNBooleanDeserializer extends StdDeserializer<Boolean> {
	private static final long serialVersionUID = -3686276070158637432L;

	public JNBooleanDeserializer() { 
        this(null); 
    } 

    public JNBooleanDeserializer(Class<?> vc) { 
        super(vc); 
    }

    @Override 
    public Boolean deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // For example, "j" yields true, while "N" or "Ja" yield false.
        return jp.getText().equalsIgnoreCase("J");
    }
}
