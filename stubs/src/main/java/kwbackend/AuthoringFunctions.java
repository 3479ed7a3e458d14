/*
 * Part of the backend stand-in (see Backend): the function modules of attribute display and web
 * authoring: properties and access info of an info object, check-out and its end, saving
 * properties and content, the classes and templates for new objects, creating and deleting
 * objects.
 */
package kwbackend;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AuthoringFunctions {

  /** ERROR_MSG.NO of an object that another user has checked out. */
  static final String LOCKED = "605";
  /** ERROR_MSG.NO of a change the object's state refuses: not checked out, not in the structure. */
  static final String REFUSED = "606";

  private static final String ERROR_MSG = "ERROR_MSG(NO,ID,TYPE,V1,V2,V3,V4)";

  static void register(final Backend backend) {
    // The property definitions of the object's class with the values of the object (MODE ATTR,
    // EDIT) or without values for a new object (MODE QUERY): one PROP_META row per value. A
    // value of the version that fits the context (the released one with IWB_STATE RELEASED)
    // comes before one of the logical object.
    backend.register("SIW_INFO_OBJECT_PROP_REQUEST", "I: LOIO_PHIO(LOIO_CLASS,LOIO_ID,PHIO_CLASS,PHIO_ID) MODE "
        + "E: " + ERROR_MSG + " T: CONTEXT(NAME,VALUE) PROP_META(PROP_NAME,SORTING,PROP_VALUE,X_UNIQUE,FIELD_TEXT,"
        + "X_MAINTAIN,X_HIDDEN,X_INDEX,X_TSTMP,X_OBLIGAT,X_LOIO,PROP_LENG) PROP_VALUERANGE(NAME,VALUE,DESCR)",
        new Backend.Handler() {
          public void call(Call call) {
            Map context = call.pairs("CONTEXT");
            String language = ContentFunctions.language(call, context);
            String objClass = call.in("LOIO_PHIO", "LOIO_CLASS");
            Element loio = null;
            Element phio = null;
            if (!"QUERY".equals(call.in("MODE"))) {
              loio = ContentFunctions.loio(backend, objClass, call.in("LOIO_PHIO", "LOIO_ID"));
              if (loio == null) {
                call.error(StartFunctions.NOT_EXISTING, "SDOK", objClass, call.in("LOIO_PHIO", "LOIO_ID"));
                return;
              }
              phio = ContentFunctions.phio(backend, loio, context);
            }
            for (String name : attributes(backend, objClass)) {
              Element def = backend.element("/backend/attribute[@name=$v1]", name);
              if (def == null) {
                continue;
              }
              List values = loio == null ? new ArrayList() : values(loio, phio, name, language);
              if (values.isEmpty()) {
                values.add("");
              }
              for (Object value : values) {
                call.add("PROP_META", "PROP_NAME", name, "SORTING", def.getAttribute("SORTING"), "PROP_VALUE", value,
                    "X_UNIQUE", def.getAttribute("X_UNIQUE"), "FIELD_TEXT", Backend.text(def, language),
                    "X_MAINTAIN", def.getAttribute("X_MAINTAIN"), "X_HIDDEN", def.getAttribute("X_HIDDEN"),
                    "X_INDEX", def.getAttribute("X_INDEX"), "X_TSTMP", def.getAttribute("X_TSTMP"),
                    "X_OBLIGAT", def.getAttribute("X_OBLIGAT"), "X_LOIO", def.getAttribute("X_LOIO"),
                    "PROP_LENG", def.getAttribute("PROP_LENG"));
              }
              for (Object o : backend.elements("/backend/attribute[@name=$v1]/value", name)) {
                Element value = (Element) o;
                call.add("PROP_VALUERANGE", "NAME", name, "VALUE", value.getAttribute("id"),
                    "DESCR", Backend.text(value, language));
              }
            }
          }
        });

    // Title, the feedback address of the object's area and the links to the object.
    backend.register("SIW_FEEDBACK_EMAIL_GET", "I: INFO_OBJECT(CLASS,OBJID) E: " + ERROR_MSG
        + " TITLE SMTPADR KWLINK_URL RELATIVE_URL T: CONTEXT(NAME,VALUE)", new Backend.Handler() {
          public void call(Call call) {
            Map context = call.pairs("CONTEXT");
            String objClass = call.in("INFO_OBJECT", "CLASS");
            String objId = call.in("INFO_OBJECT", "OBJID");
            Element loio = ContentFunctions.loio(backend, objClass, objId);
            if (loio == null) {
              call.error(StartFunctions.NOT_EXISTING, "SDOK", objClass, objId);
              return;
            }
            Element phio = ContentFunctions.phio(backend, loio, context);
            List title = values(loio, phio, "DESCRIPTION", ContentFunctions.language(call, context));
            Element area = backend.element("/backend/area[@id=$v1]", StartFunctions.area(backend, objClass));
            call.out("TITLE", title.isEmpty() ? "" : title.get(0));
            call.out("SMTPADR", area == null ? "" : area.getAttribute("feedback"));
            call.out("KWLINK_URL", "/KW/" + objClass + "~" + objId);
            call.out("RELATIVE_URL", "../../KW/" + objClass + "~" + objId);
          }
        });

    // MODE EDIT checks the object out for the user (properties CHECKED_OUT, CHECKOUT_USER) and
    // names the version that fits the context; another MODE only lists that version's components
    // with their download URLs (as the content access does, from the global variable DOWNLOAD_URL).
    backend.register("SIW_INFO_OBJECT_EDIT_REQUEST", "I: INFO_OBJECT(CLASS,OBJID) MODE E: " + ERROR_MSG
        + " LOCKED_PHIO(OBJID,CLASS) T: CONTEXT(NAME,VALUE) PHIO_COMPURLS(COMPONENT,URL)", new Backend.Handler() {
          public void call(Call call) {
            Map context = call.pairs("CONTEXT");
            String objClass = call.in("INFO_OBJECT", "CLASS");
            String objId = call.in("INFO_OBJECT", "OBJID");
            Element loio = ContentFunctions.loio(backend, objClass, objId);
            Element phio = loio == null ? null : ContentFunctions.phio(backend, loio, context);
            if (loio == null || phio == null && "EDIT".equals(call.in("MODE"))) {
              call.error(StartFunctions.NOT_EXISTING, "SDOK", objClass, objId);
              return;
            }
            if (!"EDIT".equals(call.in("MODE"))) {
              for (Element component : children(phio, "component")) {
                String name = component.getAttribute("name");
                String url = ContentFunctions.downloadUrl(backend, objClass, objId, name);
                call.add("PHIO_COMPURLS", "COMPONENT", name, "URL", url == null ? "" : url);
              }
              return;
            }
            String user = user(backend, call, context);
            String owner = checkoutUser(loio);
            if (owner != null && !owner.equals(user)) {
              call.error(LOCKED, "SIW", owner);
              return;
            }
            set(loio, "CHECKED_OUT", "X", null);
            set(loio, "CHECKOUT_USER", user, null);
            call.out("LOCKED_PHIO", "CLASS", phio.getAttribute("class"));
            call.out("LOCKED_PHIO", "OBJID", phio.getAttribute("id"));
          }
        });

    // Marks versions as checked out by the client's user (attribute checkout); one BAD_OBJECTS
    // row for each that does not exist or that another user holds.
    backend.register("SDOK_PHIOS_CHECKOUT", "I: SUPPRESS_TRANSFER T: COMPONENTS(CLASS,OBJID) "
        + "BAD_OBJECTS(CLASS,OBJID)", new Backend.Handler() {
          public void call(Call call) {
            for (Object o : call.rows("COMPONENTS")) {
              Map row = (Map) o;
              Element phio = version(backend, (String) row.get("CLASS"), (String) row.get("OBJID"));
              if (phio == null || !holds(phio, call.user(), false)) {
                call.add("BAD_OBJECTS", "CLASS", row.get("CLASS"), "OBJID", row.get("OBJID"));
              } else {
                phio.setAttribute("checkout", call.user());
              }
            }
          }
        });

    backend.register("SDOK_PHIOS_CHECKOUT_CANCEL", "I: FORCE_FLAG T: OBJECT_LIST(CLASS,OBJID) "
        + "BAD_OBJECTS(CLASS,OBJID)", new Backend.Handler() {
          public void call(Call call) {
            for (Object o : call.rows("OBJECT_LIST")) {
              Map row = (Map) o;
              Element phio = version(backend, (String) row.get("CLASS"), (String) row.get("OBJID"));
              if (phio == null || !holds(phio, call.user(), call.flag("FORCE_FLAG"))) {
                call.add("BAD_OBJECTS", "CLASS", row.get("CLASS"), "OBJID", row.get("OBJID"));
              } else {
                phio.removeAttribute("checkout");
              }
            }
          }
        });

    // Ends the edit session of the client's user (BLN_END_EDIT): the object is no longer checked
    // out. What was saved stays saved, BLN_SAVE_OK or not.
    backend.register("SIW_INFO_OBJECT_CLOSE_REQUEST", "I: LOIO(CLASS,OBJID) SRC_PHIO(CLASS,OBJID) BLN_END_EDIT "
        + "BLN_SAVE_OK E: " + ERROR_MSG, new Backend.Handler() {
          public void call(Call call) {
            Element loio = ContentFunctions.loio(backend, call.in("LOIO", "CLASS"), call.in("LOIO", "OBJID"));
            if (loio == null) {
              call.error(StartFunctions.NOT_EXISTING, "SDOK", call.in("LOIO", "CLASS"), call.in("LOIO", "OBJID"));
              return;
            }
            String owner = checkoutUser(loio);
            if (owner != null && !owner.equals(call.user())) {
              call.error(LOCKED, "SIW", owner);
              return;
            }
            if (call.flag("BLN_END_EDIT")) {
              set(loio, "CHECKED_OUT", "", null);
              set(loio, "CHECKOUT_USER", "", null);
            }
          }
        });

    // MODE EDIT: changes the properties of an object that the user has checked out, in the given
    // version where that holds the property, else in the logical object. MODE CREATE: a new
    // object of the template's class with one version (of the template's version class, in the
    // context language) at the end of the structure, folder or directory STRUCT_OR_FOLDER.
    // Values of a property that objects hold per language are written for the context language.
    backend.register("SIW_INFO_OBJECT_SAVE_REQUEST", "I: LOIO(CLASS,OBJID) PHIO(CLASS,OBJID) "
        + "STRUCT_OR_FOLDER(CLASS,OBJID) MODE E: " + ERROR_MSG + " NEW_LOIO(OBJID,CLASS) SRC_PHIO(OBJID,CLASS) "
        + "T: CONTEXT(NAME,VALUE) PROPS_TO_CHANGE(NAME,VALUE) PROPS_TO_DELETE(NAME,VALUE)", new Backend.Handler() {
          public void call(Call call) {
            Map context = call.pairs("CONTEXT");
            String language = ContentFunctions.language(call, context);
            String objClass = call.in("LOIO", "CLASS");
            Element loio;
            Element phio;
            if ("CREATE".equals(call.in("MODE"))) {
              String parentClass = call.in("STRUCT_OR_FOLDER", "CLASS");
              String parentId = call.in("STRUCT_OR_FOLDER", "OBJID");
              Element parent = ContentFunctions.loio(backend, parentClass, parentId);
              if (parent == null) {
                call.error(StartFunctions.NOT_EXISTING, "SDOK", parentClass, parentId);
                return;
              }
              loio = newObject(backend, "loio", objClass);
              backend.getData().getDocumentElement().appendChild(loio);
              phio = (Element) loio.appendChild(newObject(backend, "phio", call.in("PHIO", "CLASS")));
              phio.setAttribute("language", language);
              Element root = backend.element("/backend/loio[@class=$v1 and @id=$v2]/structure/node", parentClass,
                  parentId);
              Element entry = backend.getData().createElement(root != null ? "node" : "member");
              entry.setAttribute("class", objClass);
              entry.setAttribute("id", loio.getAttribute("id"));
              (root != null ? root : parent).appendChild(entry);
              call.out("NEW_LOIO", "CLASS", objClass);
              call.out("NEW_LOIO", "OBJID", loio.getAttribute("id"));
            } else {
              loio = ContentFunctions.loio(backend, objClass, call.in("LOIO", "OBJID"));
              phio = backend.element("/backend/loio[@class=$v1 and @id=$v2]/phio[@class=$v3 and @id=$v4]", objClass,
                  call.in("LOIO", "OBJID"), call.in("PHIO", "CLASS"), call.in("PHIO", "OBJID"));
              if (phio == null) {
                call.error(StartFunctions.NOT_EXISTING, "SDOK", objClass, call.in("LOIO", "OBJID"));
                return;
              }
              if (!user(backend, call, context).equals(checkoutUser(loio))) {
                call.error(REFUSED, "SIW", objClass, call.in("LOIO", "OBJID"));
                return;
              }
            }
            for (Object o : call.rows("PROPS_TO_DELETE")) {
              Map row = (Map) o;
              String name = (String) row.get("NAME");
              remove(holder(loio, phio, name), name, (String) row.get("VALUE"));
            }
            for (Object o : call.rows("PROPS_TO_CHANGE")) {
              Map row = (Map) o;
              String name = (String) row.get("NAME");
              String value = (String) row.get("VALUE");
              Element holder = holder(loio, phio, name);
              boolean perLanguage = backend.element("/backend/loio/property[@name=$v1 and @lang]", name) != null;
              String lang = perLanguage ? language : null;
              Element def = backend.element("/backend/attribute[@name=$v1]", name);
              if (def != null && "X".equals(def.getAttribute("X_UNIQUE"))) {
                set(holder, name, value, lang);
              } else if (value.length() > 0 && !values(holder, null, name, language).contains(value)) {
                add(holder, name, value, lang);
              }
            }
            call.out("SRC_PHIO", "CLASS", phio.getAttribute("class"));
            call.out("SRC_PHIO", "OBJID", phio.getAttribute("id"));
          }
        });

    // Replaces the components of a version: FILE_ACCESS_INFO names each one with its size and
    // lines in FILE_CONTENT_BINARY. The content is kept base64 coded in the component's data.
    backend.register("SDOK_PHIO_STORE_CONTENT", "I: RAW_MODE OBJECT_ID(CLASS,OBJID) T: FILE_ACCESS_INFO(FILE_SIZE,"
        + "BINARY_FLG,FIRST_LINE,LAST_LINE,FILE_NAME,MIMETYPE,PROPERTY) FILE_CONTENT_BINARY(LINE:1022)",
        new Backend.Handler() {
          public void call(Call call) {
            Element phio = version(backend, call.in("OBJECT_ID", "CLASS"), call.in("OBJECT_ID", "OBJID"));
            if (phio == null) {
              throw call.exception("NOT_EXISTING", "no version " + call.in("OBJECT_ID", "OBJID"));
            }
            for (Element component : children(phio, "component")) {
              phio.removeChild(component);
            }
            List lines = call.rows("FILE_CONTENT_BINARY");
            for (Object o : call.rows("FILE_ACCESS_INFO")) {
              Map info = (Map) o;
              ByteArrayOutputStream content = new ByteArrayOutputStream();
              for (int i = number(info.get("FIRST_LINE")); i > 0 && i <= number(info.get("LAST_LINE")); i++) {
                byte[] line = (byte[]) ((Map) lines.get(i - 1)).get("LINE");
                content.write(line, 0, line.length);
              }
              Element component = backend.getData().createElement("component");
              component.setAttribute("name", (String) info.get("FILE_NAME"));
              component.setAttribute("mimetype", (String) info.get("MIMETYPE"));
              if ("prim".equalsIgnoreCase((String) info.get("PROPERTY"))) {
                component.setAttribute("prim", "X");
              }
              byte[] bytes = Arrays.copyOf(content.toByteArray(), number(info.get("FILE_SIZE")));
              component.setAttribute("data", Base64.getEncoder().encodeToString(bytes));
              phio.appendChild(component);
            }
          }
        });

    // The classes that may be created in a structure or folder: the web authoring classes of its
    // area.
    backend.register("SIW_MODE_CLASSES_GET", "I: MODE STRUCT_OR_FOLDER(CLASS,OBJID) E: " + ERROR_MSG
        + " T: CONTEXT(NAME,VALUE) TOPIC_CLASSES(CLASS,DESCR,SRC_FORMAT)", new Backend.Handler() {
          public void call(Call call) {
            String language = ContentFunctions.language(call, call.pairs("CONTEXT"));
            String area = StartFunctions.area(backend, call.in("STRUCT_OR_FOLDER", "CLASS"));
            for (Object o : backend.elements("/backend/class[property[@name='DOCUMENT_SPACE' and @value=$v1] "
                + "and property[@name='IWB_WEB_AUTHORING' and @value='X']]", area)) {
              Element objClass = (Element) o;
              String name = objClass.getAttribute("name");
              call.add("TOPIC_CLASSES", "CLASS", name, "DESCR", Backend.text(objClass, language),
                  "SRC_FORMAT", StartFunctions.classProperty(backend, name, "SRC_FORMAT"));
            }
          }
        });

    // The templates of an area, each with its version for the context and its title.
    backend.register("SIW_AREA_TEMPLATES_GET", "I: AREA E: " + ERROR_MSG + " T: CONTEXT(NAME,VALUE) "
        + "TEMPLATES(LOIO_CLASS,LOIO_ID,PHIO_CLASS,PHIO_ID,NAME,VALUE)", new Backend.Handler() {
          public void call(Call call) {
            Map context = call.pairs("CONTEXT");
            for (Object o : backend.elements("/backend/area[@id=$v1]/template", call.in("AREA"))) {
              Element template = (Element) o;
              Element loio = ContentFunctions.loio(backend, template.getAttribute("class"), template.getAttribute("id"));
              if (loio == null) {
                continue;
              }
              Element phio = ContentFunctions.phio(backend, loio, context);
              List title = values(loio, phio, "DESCRIPTION", ContentFunctions.language(call, context));
              call.add("TEMPLATES", "LOIO_CLASS", loio.getAttribute("class"), "LOIO_ID", loio.getAttribute("id"),
                  "PHIO_CLASS", phio == null ? "" : phio.getAttribute("class"),
                  "PHIO_ID", phio == null ? "" : phio.getAttribute("id"), "NAME", "DESCRIPTION",
                  "VALUE", title.isEmpty() ? "" : title.get(0));
            }
          }
        });

    // The classes related to TO_CLASS by RELATION_CLASS (LOGOBJECT: the version classes of a
    // logical class).
    backend.register("SDOK_CLASS_PARTNERS_GET", "I: RELATION_CLASS TO_CLASS "
        + "T: CLASS_COMBINATIONS(FROM_CLASS,TO_CLASS)", new Backend.Handler() {
          public void call(Call call) {
            for (Object o : backend.elements("/backend/class[relation[@class=$v1 and @to=$v2]]",
                call.in("RELATION_CLASS"), call.in("TO_CLASS"))) {
              call.add("CLASS_COMBINATIONS", "FROM_CLASS", ((Element) o).getAttribute("name"),
                  "TO_CLASS", call.in("TO_CLASS"));
            }
          }
        });

    // Takes the object out of the structure, folder or directory STRUCT (the nodes below it move
    // up) and deletes it when nothing else holds it.
    backend.register("SIW_INFO_OBJECT_DEL_REQUEST", "I: LOIO(CLASS,OBJID) STRUCT(CLASS,OBJID) E: " + ERROR_MSG
        + " T: CONTEXT(NAME,VALUE)", new Backend.Handler() {
          public void call(Call call) {
            String objClass = call.in("LOIO", "CLASS");
            String objId = call.in("LOIO", "OBJID");
            List entries = backend.elements("/backend/loio[@class=$v1 and @id=$v2]/structure//node[@class=$v3 "
                + "and @id=$v4] | /backend/loio[@class=$v1 and @id=$v2]/member[@class=$v3 and @id=$v4]",
                call.in("STRUCT", "CLASS"), call.in("STRUCT", "OBJID"), objClass, objId);
            if (entries.isEmpty()) {
              call.error(REFUSED, "SIW", objClass, objId);
              return;
            }
            for (Object o : entries) {
              Element entry = (Element) o;
              while (entry.getFirstChild() != null) {
                entry.getParentNode().insertBefore(entry.getFirstChild(), entry);
              }
              entry.getParentNode().removeChild(entry);
            }
            if (backend.elements("/backend/loio/structure//node[@class=$v1 and @id=$v2] "
                + "| /backend/loio/member[@class=$v1 and @id=$v2]", objClass, objId).isEmpty()) {
              Element loio = ContentFunctions.loio(backend, objClass, objId);
              if (loio != null) {
                loio.getParentNode().removeChild(loio);
              }
            }
          }
        });
  }

  /** The user named in the context (TMP_USER, TMP_IWB_USER) when the data knows it, else the logon user. */
  static String user(Backend backend, Call call, Map context) {
    String user = call.user();
    for (String name : new String[] { "TMP_USER", "TMP_IWB_USER" }) {
      String value = context.get(name) == null ? "" : ((String) context.get(name)).toUpperCase();
      if (backend.element("/backend/user[@name=$v1]", value) != null) {
        user = value;
      }
    }
    return user;
  }

  /** A version of any object. */
  static Element version(Backend backend, String phioClass, String phioId) {
    return backend.element("/backend/loio/phio[@class=$v1 and @id=$v2]", phioClass, phioId);
  }

  /** The names of a class's attributes. */
  static List<String> attributes(Backend backend, String objClass) {
    Element element = backend.element("/backend/class[@name=$v1]", objClass);
    String names = element == null ? "" : element.getAttribute("attributes").trim();
    return names.length() == 0 ? new ArrayList<String>() : Arrays.asList(names.split("\\s+"));
  }

  /** The values of a property: those of the version when it holds any, else those of the logical object. */
  static List values(Element loio, Element phio, String name, String language) {
    List values = phio == null ? new ArrayList() : ContentFunctions.values(phio, name, language);
    return values.isEmpty() ? ContentFunctions.values(loio, name, language) : values;
  }

  /** The version when it holds the property, else the logical object. */
  private static Element holder(Element loio, Element phio, String name) {
    for (Element property : children(phio, "property")) {
      if (property.getAttribute("name").equals(name)) {
        return phio;
      }
    }
    return loio;
  }

  /** Sets the one value of a property (for a language, or without one); "" removes it. */
  static void set(Element holder, String name, String value, String lang) {
    for (Element property : children(holder, "property")) {
      String own = property.getAttribute("lang");
      if (property.getAttribute("name").equals(name) && (lang == null || lang.equalsIgnoreCase(own))) {
        holder.removeChild(property);
      }
    }
    if (value.length() > 0) {
      add(holder, name, value, lang);
    }
  }

  private static void add(Element holder, String name, String value, String lang) {
    Element property = holder.getOwnerDocument().createElement("property");
    property.setAttribute("name", name);
    if (lang != null) {
      property.setAttribute("lang", lang);
    }
    property.setAttribute("value", value);
    Node next = holder.getFirstChild();
    while (next != null && (!(next instanceof Element) || "property".equals(next.getNodeName()))) {
      next = next.getNextSibling();
    }
    holder.insertBefore(property, next);
  }

  private static void remove(Element holder, String name, String value) {
    for (Element property : children(holder, "property")) {
      if (property.getAttribute("name").equals(name) && property.getAttribute("value").equals(value)) {
        holder.removeChild(property);
      }
    }
  }

  /** The user who has checked the object out, or null. */
  static String checkoutUser(Element loio) {
    List checkedOut = values(loio, null, "CHECKED_OUT", "");
    List user = values(loio, null, "CHECKOUT_USER", "");
    return checkedOut.contains("X") && !user.isEmpty() ? (String) user.get(0) : null;
  }

  /** The version is free or held by the user (or force). */
  private static boolean holds(Element phio, String user, boolean force) {
    String owner = phio.getAttribute("checkout");
    return force || owner.length() == 0 || owner.equals(user);
  }

  /** A new element with the class and a new 32 character id. */
  private static Element newObject(Backend backend, String tag, String objClass) {
    Element element = backend.getData().createElement(tag);
    element.setAttribute("class", objClass);
    element.setAttribute("id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
    return element;
  }

  private static int number(Object value) {
    return Integer.parseInt(String.valueOf(value).trim());
  }

  /** The child elements of an element with a tag name; none for null. */
  static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<Element>();
    for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && tag.equals(node.getNodeName())) {
        result.add((Element) node);
      }
    }
    return result;
  }
}
