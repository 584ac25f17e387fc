package br.com.talbenex.safersend.web.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Escreve datas no JSON como texto no formato dd/MM/yyyy HH:mm:ss.
 */
public class JsonDateSerializer extends JsonSerializer<Date> {

	/**
	 * SimpleDateFormat uses the JVM default time zone. The text carries no zone and no
	 * milliseconds.
	 */
	@Override
	public void serialize(Date date, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// SimpleDateFormat is not thread-safe, so one is made per call.
		gen.writeString(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date));
	}
}
