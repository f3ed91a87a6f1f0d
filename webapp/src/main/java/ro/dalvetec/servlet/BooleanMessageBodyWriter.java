/*
 * Writes Boolean entities of REST responses as the text true or false in UTF-8, for whatever media
 * type is asked; the REST runtime asks isWriteable before it calls writeTo.
 */
package ro.dalvetec.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes a {@link Boolean} entity as the text <code>true</code> or <code>false</code>.
 */
@Provider
@Produces("*/*")
public class BooleanMessageBodyWriter implements MessageBodyWriter<Boolean> {

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // The primitive boolean is accepted too, since a resource method that returns boolean reports
    // that class rather than Boolean.
    return type == Boolean.class || type == boolean.class;
  }

  @Override
  public void writeTo(Boolean value, Class<?> type, Type genericType, Annotation[] annotations,
      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
      throws IOException {
    // String.valueOf turns true into the four bytes of "true"; a null value would become the text
    // "null".
    entityStream.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
  }
}
