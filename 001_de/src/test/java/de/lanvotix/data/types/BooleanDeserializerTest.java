/*
 * Reads JSON flags with two custom deserializers. The J/N reader turns "J" or "j" into true, the
 * S/N reader does the same for "S" or "s", and "N" gives false for both.
 */
package de.lanvotix.data.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

class BooleanDeserializerTest {

	record Flags(@JsonDeserialize(using = JNBooleanDeserializer.class) Boolean yesNo,
			@JsonDeserialize(using = SNBooleanDeserializer.class) Boolean siNo) {
	}

	@ParameterizedTest
	@CsvSource({ "J, S, true, true", "j, s, true, true", "N, N, false, false", "true, J, false, false" })
	void readsFlagsInsideAnObject(String yesNo, String siNo, boolean expectedYesNo, boolean expectedSiNo) throws Exception {
		Flags flags = new ObjectMapper().readValue("{\"yesNo\": \"" + yesNo + "\", \"siNo\": \"" + siNo + "\"}", Flags.class);
		assertEquals(expectedYesNo, flags.yesNo());
		assertEquals(expectedSiNo, flags.siNo());
	}
}
