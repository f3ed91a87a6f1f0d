/*
 * Static helpers that find the rooms manager wrapper, which is stored in the servlet context under
 * its class name. They look rooms up through it and read the room and peer identifiers kept as
 * attributes of a document's editing context.
 */
package ro.dalvetec.servlet.collaboration;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomProxyCouldNotBeCreatedException;

public class RoomsManagerUtil {

  private RoomsManagerUtil() {
  }

  public static RoomsManagerWrapper getRoomsManager(HttpServletRequest request) {
    return (RoomsManagerWrapper) request.getServletContext().getAttribute(
        RoomsManagerWrapper.class.getName());
  }

  /**
   * A null room id gives an empty result without touching the servlet context. An id the wrapper
   * does not know is also empty.
   */
  public static Optional<RoomBundle> getRoomWithoutVerification(String roomId,
      HttpServletRequest request) {
    RoomBundle roomBundle = null;
    if (roomId != null) {
      RoomsManagerWrapper roomsManager = getRoomsManager(request);
      roomBundle = roomsManager.getRoom(roomId).orElse(null);
    }
    return Optional.ofNullable(roomBundle);
  }
  
  /**
   * Unlike the lookup above, this may create a proxy room when none is registered, and it throws
   * if that creation fails.
   */
  public static Optional<RoomBundle> getRoomTryCreateProxy(String roomId, HttpServletRequest request) throws RoomProxyCouldNotBeCreatedException {
    RoomBundle roomBundle = null;
    if (roomId != null) {
      RoomsManagerWrapper roomsManager = getRoomsManager(request);
      roomBundle = roomsManager.getRoomTryCreateProxy(roomId).orElse(null);
    }
    return Optional.ofNullable(roomBundle);
  }

  public static Optional<String> getRoomId(AuthorDocumentModel adm) {
    EditingSessionContext editingContext = adm.getAuthorAccess().getEditorAccess().getEditingContext();
    return Optional.ofNullable((String) editingContext.getAttribute("room-id"));
  }

  /**
   * Returns null when the editing context has no peer-id attribute, whereas getRoomId wraps its
   * value in an Optional.
   */
  public static Integer getPeerId(AuthorDocumentModel adm) {
    EditingSessionContext editingContext = adm.getAuthorAccess().getEditorAccess().getEditingContext();
    return (Integer) editingContext.getAttribute("peer-id");
  }
}
