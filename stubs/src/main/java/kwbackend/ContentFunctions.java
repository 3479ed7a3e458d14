/*
 * Part of the backend stand-in (see Backend): the function modules of navigation and content
 * display: the physical object access (structure export, components with their content, directory
 * export), folders and where-used lists, properties and descriptions of info objects, the XSLT
 * transformation of XML objects and the global variables.
 */
package kwbackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ContentFunctions {

  /** Length of a row of FILE_CONTENT_BINARY. */
  static final int LINE_LENGTH = 1022;
  /** ACCESS_MODE of stored content and of content that the backend generates (exports). */
  static final String STORED = "01";
  static final String GENERATED = "02";
  /** First field of the first line of a structure export and of a directory export. */
  static final String STRUCTURE_EXPORT = "IWB_STRUCTURE_EXPORT";
  static final String DIRECTORY_EXPORT = "IWB_DIRECTORY_EXPORT_FOR_DISPL";
  /** Tasks (TMP_IWB_TASK) that show released versions only. */
  static final List RELEASED_TASKS = Arrays.asList(new String[] { "PREVIEW", "PREVIEW2", "RELA", "DISP_RELA" });

  static void register(final Backend backend) {
    // The content of a logical object in the context: for a structure its export, for a directory
    // its listing (ACCESS_MODE 02, also as one text component), else the components of the version
    // that fits the context, with their bytes inline (FILE_SIZE is the byte count) and, when
    // the global variable DOWNLOAD_URL is set, their download URLs.
    backend.register("SDOK_GET_PHIO_ACCESS", "I: LOIO_OBJECT_ID(CLASS,OBJID) RAW_MODE CONTENT_ONLY "
        + "E: ACCESS_MODE PHIO_OBJECT_ID(CLASS,OBJID) COVER_LOIO(CLASS,OBJID) T: CONTEXT(NAME,VALUE) "
        + "COMPONENTS(FILE_NAME,PROPERTY,MIMETYPE,FILE_SIZE,FIRST_LINE,LAST_LINE,URI) "
        + "COMPONENT_ACCESS(FILE_NAME,HTTP_URI,HTTPS_URI) PHIO_PROPERTIES(NAME,VALUE) FILE_CONTENT_ASCII(LINE) "
        + "FILE_CONTENT_BINARY(LINE:" + LINE_LENGTH + ")", new Backend.Handler() {
          public void call(Call call) throws Exception {
            String objClass = call.in("LOIO_OBJECT_ID", "CLASS");
            String objId = call.in("LOIO_OBJECT_ID", "OBJID");
            Element loio = loio(backend, call, objClass, objId);
            Map context = call.pairs("CONTEXT");
            if (loio == null) {
              call.out("ACCESS_MODE", STORED);
              return;
            }
            String language = language(call, context);
            String type = StartFunctions.classProperty(backend, objClass, "IWB_CLASS_TYPE");
            List lines = null;
            if (("1".equals(type) || "2".equals(type)) && child(loio, "structure") != null) {
              lines = new ArrayList();
              lines.add(STRUCTURE_EXPORT + "\t\tUTF-8");
              exportNode(backend, child(child(loio, "structure"), "node"), 1, language, lines);
            } else if ("X".equals(StartFunctions.classProperty(backend, objClass, "IWB_DIRECTORY"))) {
              lines = directory(backend, loio, language);
            }
            if (lines != null) {
              call.out("ACCESS_MODE", GENERATED);
              StringBuilder text = new StringBuilder();
              for (Iterator i = lines.iterator(); i.hasNext();) {
                String line = (String) i.next();
                call.add("FILE_CONTENT_ASCII", "LINE", line);
                text.append(line).append('\n');
              }
              addComponent(call, objId + ".txt", "text/plain", true, text.toString().getBytes(StandardCharsets.UTF_8), 1,
                  null);
              return;
            }
            call.out("ACCESS_MODE", STORED);
            Element phio = phio(backend, loio, context);
            if (phio == null) {
              return;
            }
            call.out("PHIO_OBJECT_ID", "CLASS", phio.getAttribute("class"));
            call.out("PHIO_OBJECT_ID", "OBJID", phio.getAttribute("id"));
            int line = 1;
            for (Node n = phio.getFirstChild(); n != null; n = n.getNextSibling()) {
              if (n instanceof Element && "property".equals(n.getNodeName())) {
                call.add("PHIO_PROPERTIES", "NAME", ((Element) n).getAttribute("name"), "VALUE",
                    ((Element) n).getAttribute("value"));
              } else if (n instanceof Element && "component".equals(n.getNodeName())) {
                Element component = (Element) n;
                String name = component.getAttribute("name");
                line = addComponent(call, name, component.getAttribute("mimetype"), "X".equals(component.getAttribute("prim")),
                    content(backend, component), line, downloadUrl(backend, objClass, objId, name));
              }
            }
          }
        });

    // The structures filed in folders, in order (only structures when ONLY_STRUCTURES is set).
    backend.register("IWB_FOLDER_INFO_OBJECTS_GET", "I: ONLY_OBJECTS_FOR_CONTEXT ADD_DESCRIPTION_FOR_STRUCTURES "
        + "ONLY_STRUCTURES E: ERROR_MSG(NO,ID,TYPE,V1,V2,V3,V4) T: CONTEXT(NAME,VALUE) FOLDER(CLASS,OBJID) "
        + "REQUESTED_PROPERTIES(NAME) INFO_OBJECTS(CLASS,OBJID)", new Backend.Handler() {
          public void call(Call call) {
            for (Iterator f = call.rows("FOLDER").iterator(); f.hasNext();) {
              Map folder = (Map) f.next();
              for (Object o : backend.elements("/backend/loio[@class=$v1 and @id=$v2]/member", (String) folder.get("CLASS"),
                  (String) folder.get("OBJID"))) {
                Element member = (Element) o;
                String type = StartFunctions.classProperty(backend, member.getAttribute("class"), "IWB_CLASS_TYPE");
                if (!call.flag("ONLY_STRUCTURES") || "1".equals(type) || "2".equals(type)) {
                  call.add("INFO_OBJECTS", "CLASS", member.getAttribute("class"), "OBJID", member.getAttribute("id"));
                }
              }
            }
          }
        });

    // Property values of info objects: one row per object and requested property, in the order of
    // the request; several values joined by commas, "" when there is none.
    backend.register("IWB_IF_INFO_OBJECTS_PROPS_GET", "E: ERROR_MSG(NO,ID,TYPE,V1,V2,V3,V4) T: CONTEXT(NAME,VALUE) "
        + "REQUESTED_PROPERTIES(NAME) INFO_OBJECTS(CLASS,OBJID) PROPERTIES(OBJID,NAME,VALUE)", new Backend.Handler() {
          public void call(Call call) {
            String language = language(call, call.pairs("CONTEXT"));
            for (Iterator o = call.rows("INFO_OBJECTS").iterator(); o.hasNext();) {
              Map object = (Map) o.next();
              Element loio = loio(backend, (String) object.get("CLASS"), (String) object.get("OBJID"));
              for (Iterator p = call.rows("REQUESTED_PROPERTIES").iterator(); p.hasNext();) {
                String name = (String) ((Map) p.next()).get("NAME");
                List values = loio == null ? new ArrayList() : values(loio, name, language);
                call.add("PROPERTIES", "OBJID", object.get("OBJID"), "NAME", name, "VALUE", String.join(",", values));
              }
            }
          }
        });

    // The folder that each info object is filed in.
    backend.register("SIW_INFO_OBJECTS_FOLDERS_GET", "T: INFO_OBJECTS(CLASS,OBJID) RESULT(IO_ID,FLDR_ID,FLDR_CLASS)",
        new Backend.Handler() {
          public void call(Call call) {
            for (Iterator o = call.rows("INFO_OBJECTS").iterator(); o.hasNext();) {
              Map object = (Map) o.next();
              for (Object f : backend.elements("/backend/loio[member[@class=$v1 and @id=$v2]]", (String) object.get("CLASS"),
                  (String) object.get("OBJID"))) {
                Element folder = (Element) f;
                if ("3".equals(StartFunctions.classProperty(backend, folder.getAttribute("class"), "IWB_CLASS_TYPE"))) {
                  call.add("RESULT", "IO_ID", object.get("OBJID"), "FLDR_ID", folder.getAttribute("id"), "FLDR_CLASS",
                      folder.getAttribute("class"));
                }
              }
            }
          }
        });

    // Properties of one info object in the context language; DESCRIPTION of an area node is the
    // area text. No rows for an object the data does not hold.
    backend.register("SIW_INFO_OBJECT_PROPS_GET", "I: INFO_OBJECT(CLASS,OBJID) RETURN_STR_DESCR "
        + "E: ERROR_MSG(NO,ID,TYPE,V1,V2,V3,V4) T: CONTEXT(NAME,VALUE) REQUESTED_PROPERTIES(NAME) PROPERTIES(NAME,VALUE)",
        new Backend.Handler() {
          public void call(Call call) {
            String objClass = call.in("INFO_OBJECT", "CLASS");
            String objId = call.in("INFO_OBJECT", "OBJID");
            String language = language(call, call.pairs("CONTEXT"));
            Element loio = loio(backend, objClass, objId);
            Element area = area(backend, objClass, objId);
            for (Iterator p = call.rows("REQUESTED_PROPERTIES").iterator(); p.hasNext();) {
              String name = (String) ((Map) p.next()).get("NAME");
              if (loio != null) {
                for (Iterator v = values(loio, name, language).iterator(); v.hasNext();) {
                  call.add("PROPERTIES", "NAME", name, "VALUE", v.next());
                }
              } else if (area != null && "DESCRIPTION".equals(name)) {
                call.add("PROPERTIES", "NAME", name, "VALUE", Backend.text(area, language));
              }
            }
          }
        });

    // The transformations of an XML object (the default one only with DEFAULT_ONLY), one row per
    // property of the transformation object, e.g. XSLT_DEST_FORMAT.
    backend.register("IWB_IF_LOIOS_XSLT_GET", "I: XML_LOIO(CLASS,OBJID) DEFAULT_ONLY E: ERR_MSG(NO,ID,TYPE,V1,V2,V3,V4) "
        + "T: CONTEXT(NAME,VALUE) XSLT_LOIOS(CLASS,OBJID,NAME,VALUE)", new Backend.Handler() {
          public void call(Call call) {
            String language = language(call, call.pairs("CONTEXT"));
            for (Object o : backend.elements("/backend/loio[@class=$v1 and @id=$v2]/xslt[$v3='' or @default='X']",
                call.in("XML_LOIO", "CLASS"), call.in("XML_LOIO", "OBJID"), call.flag("DEFAULT_ONLY") ? "X" : "")) {
              Element xslt = (Element) o;
              Element loio = loio(backend, xslt.getAttribute("class"), xslt.getAttribute("id"));
              List names = new ArrayList();
              for (Node p = loio == null ? null : loio.getFirstChild(); p != null; p = p.getNextSibling()) {
                String name = p instanceof Element && "property".equals(p.getNodeName())
                    ? ((Element) p).getAttribute("name") : null;
                if (name != null && !names.contains(name)) {
                  names.add(name);
                  for (Iterator v = values(loio, name, language).iterator(); v.hasNext();) {
                    call.add("XSLT_LOIOS", "CLASS", xslt.getAttribute("class"), "OBJID", xslt.getAttribute("id"), "NAME",
                        name, "VALUE", v.next());
                  }
                }
              }
            }
          }
        });

    // The XML object transformed by the XSLT object, both in the version for the context: the
    // bytes of the result.
    backend.register("IWB_XSERVICE_GET_CONTENT", "I: ROOT_LOIO(CLASS,OBJID) XSLT_LOIO(CLASS,OBJID) RESOLUTION_MODE "
        + "LINK_MODE E: RESULT T: CONTEXT(NAME,VALUE)", new Backend.Handler() {
          public void call(Call call) throws Exception {
            Map context = call.pairs("CONTEXT");
            Element xml = primary(phio(backend, loio(backend, call, call.in("ROOT_LOIO", "CLASS"),
                call.in("ROOT_LOIO", "OBJID")), context));
            Element xsl = primary(phio(backend, loio(backend, call, call.in("XSLT_LOIO", "CLASS"),
                call.in("XSLT_LOIO", "OBJID")), context));
            if (xml == null || xsl == null) {
              return;
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer(
                new StreamSource(new ByteArrayInputStream(content(backend, xsl)),
                    backend.resolve(xsl.getAttribute("file")).toString()));
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            transformer.transform(new StreamSource(new ByteArrayInputStream(content(backend, xml)),
                backend.resolve(xml.getAttribute("file")).toString()), new StreamResult(result));
            call.out("RESULT", result.toByteArray());
          }
        });

    // The structures, folders and directories that hold an info object, each once.
    backend.register("INFO_OBJECT_WHERE_USED", "I: INFO_OBJECT(CLASS,OBJID) E: ERROR_MSG(NO,ID,TYPE,V1,V2,V3,V4) "
        + "T: CONTEXT(NAME,VALUE) STRUCTURES(CLASS,OBJID)", new Backend.Handler() {
          public void call(Call call) {
            for (Object o : backend.elements("/backend/loio[structure//node[@class=$v1 and @id=$v2] "
                + "or member[@class=$v1 and @id=$v2]]", call.in("INFO_OBJECT", "CLASS"), call.in("INFO_OBJECT", "OBJID"))) {
              Element container = (Element) o;
              call.add("STRUCTURES", "CLASS", container.getAttribute("class"), "OBJID", container.getAttribute("id"));
            }
          }
        });

    backend.register("SIW_IKS_VAR_GET", "T: IKSVAR(NAME,VALUE)", new Backend.Handler() {
      public void call(Call call) {
        for (Object o : backend.elements("/backend/iksvar")) {
          call.add("IKSVAR", "NAME", ((Element) o).getAttribute("name"), "VALUE", ((Element) o).getAttribute("value"));
        }
      }
    });
  }

  /** The logical object of the data, or null. */
  static Element loio(Backend backend, String objClass, String objId) {
    return backend.element("/backend/loio[@class=$v1 and @id=$v2]", objClass, objId);
  }

  /**
   * The logical object; null for an area node (a node class, IWB_CLASS_TYPE 5, with an area's id
   * in any case), which has no content. Any other object that the data does not hold raises
   * NOT_EXISTING.
   */
  static Element loio(Backend backend, Call call, String objClass, String objId) {
    Element loio = loio(backend, objClass, objId);
    if (loio == null && area(backend, objClass, objId) == null) {
      throw call.exception("NOT_EXISTING", "Object " + objClass + " " + objId + " does not exist");
    }
    return loio;
  }

  /** The area that an area node stands for (its id in any case), or null. */
  static Element area(Backend backend, String objClass, String objId) {
    if ("5".equals(StartFunctions.classProperty(backend, objClass, "IWB_CLASS_TYPE"))) {
      for (Object o : backend.elements("/backend/area")) {
        if (((Element) o).getAttribute("id").equalsIgnoreCase(objId)) {
          return (Element) o;
        }
      }
    }
    return null;
  }

  /** The download URL of a component, from the global variable DOWNLOAD_URL; null when it is not set. */
  static String downloadUrl(Backend backend, String objClass, String objId, String component) {
    Element download = backend.element("/backend/iksvar[@name='DOWNLOAD_URL']");
    return download == null ? null : download.getAttribute("value") + "?_CLASS=" + objClass + "&_LOIO=" + objId
        + "&_COMP=" + URLEncoder.encode(component, StandardCharsets.UTF_8);
  }

  /** The first child element of that name, or null. */
  static Element child(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getNodeName())) {
        return (Element) n;
      }
    }
    return null;
  }

  /** The language of the CONTEXT rows, else the client's. */
  static String language(Call call, Map context) {
    String language = (String) context.get("LANGUAGE");
    return language == null || language.length() == 0 ? call.language() : language.toUpperCase();
  }

  /**
   * The version (phio) of a logical object that fits the CONTEXT rows: each of its attributes
   * language, release, extension and country that is given must equal LANGUAGE, RELEASE,
   * IWB_INDUSTRY and IWB_COUNTRY; a released task (TMP_IWB_TASK PREVIEW, PREVIEW2, RELA,
   * DISP_RELA) or IWB_STATE RELEASED takes released versions only, TMP_PHIO_ROLE SRC those of a
   * class with IWB_CLASS_ROLE SRC. Of those the one that gives most attributes, the later one on a
   * tie; null if none fits or loio is null.
   */
  static Element phio(Backend backend, Element loio, Map context) {
    boolean released = RELEASED_TASKS.contains(context.get("TMP_IWB_TASK")) || "RELEASED".equals(context.get("IWB_STATE"));
    boolean source = "SRC".equals(context.get("TMP_PHIO_ROLE"));
    String[][] keys = { { "language", "LANGUAGE" }, { "release", "RELEASE" }, { "extension", "IWB_INDUSTRY" },
        { "country", "IWB_COUNTRY" } };
    Element best = null;
    int bestScore = -1;
    for (Node n = loio == null ? null : loio.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element) || !"phio".equals(n.getNodeName())) {
        continue;
      }
      Element phio = (Element) n;
      if ((released && !"RELEASED".equals(phio.getAttribute("state")))
          || (source && !"SRC".equals(StartFunctions.classProperty(backend, phio.getAttribute("class"), "IWB_CLASS_ROLE")))) {
        continue;
      }
      int score = 0;
      for (int k = 0; k < keys.length && score >= 0; k++) {
        if (phio.hasAttribute(keys[k][0])) {
          String value = context.get(keys[k][1]) == null ? "" : (String) context.get(keys[k][1]);
          score = phio.getAttribute(keys[k][0]).equalsIgnoreCase(value) ? score + 1 : -1;
        }
      }
      if (score >= 0 && score >= bestScore) {
        best = phio;
        bestScore = score;
      }
    }
    return best;
  }

  /** The primary component of a version: the one marked prim, else the first; null for none. */
  static Element primary(Element phio) {
    Element first = null;
    for (Node n = phio == null ? null : phio.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && "component".equals(n.getNodeName())) {
        if ("X".equals(((Element) n).getAttribute("prim"))) {
          return (Element) n;
        }
        first = first == null ? (Element) n : first;
      }
    }
    return first;
  }

  /**
   * The bytes of a component: its attribute data (base64, content stored by a call), else its
   * file, named relative to the data file.
   */
  static byte[] content(Backend backend, Element component) throws Exception {
    if (component.hasAttribute("data")) {
      return Base64.getDecoder().decode(component.getAttribute("data"));
    }
    try (InputStream in = backend.resolve(component.getAttribute("file")).openStream()) {
      return in.readAllBytes();
    }
  }

  /**
   * Appends a component with its bytes in rows of FILE_CONTENT_BINARY from the row numbered line
   * (1-based) and its download URL (none if null); returns the number of the next free row.
   */
  static int addComponent(Call call, String name, String mimetype, boolean prim, byte[] bytes, int line, String url) {
    int first = line;
    for (int offset = 0; offset < bytes.length; offset += LINE_LENGTH) {
      call.add("FILE_CONTENT_BINARY", "LINE",
          Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + LINE_LENGTH)));
      line++;
    }
    call.add("COMPONENTS", "FILE_NAME", name, "PROPERTY", prim ? "prim" : "", "MIMETYPE", mimetype, "FILE_SIZE",
        String.valueOf(bytes.length), "FIRST_LINE", String.valueOf(first), "LAST_LINE", String.valueOf(line - 1),
        "URI", "");
    call.add("COMPONENT_ACCESS", "FILE_NAME", name, "HTTP_URI", url == null ? "" : url, "HTTPS_URI", "");
    return line;
  }

  /**
   * The values of a property of a logical object: those in the language, else those without
   * language, else the English ones, else the first one.
   */
  static List values(Element loio, String name, String language) {
    List exact = new ArrayList();
    List neutral = new ArrayList();
    List english = new ArrayList();
    List any = new ArrayList();
    for (Node n = loio.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && "property".equals(n.getNodeName()) && name.equals(((Element) n).getAttribute("name"))) {
        Element property = (Element) n;
        String lang = property.getAttribute("lang");
        String value = property.getAttribute("value");
        if (lang.length() == 0) {
          neutral.add(value);
        } else if (lang.equalsIgnoreCase(language)) {
          exact.add(value);
        } else if (lang.equalsIgnoreCase("EN")) {
          english.add(value);
        } else if (any.isEmpty()) {
          any.add(value);
        }
      }
    }
    return !exact.isEmpty() ? exact : !neutral.isEmpty() ? neutral : !english.isEmpty() ? english : any;
  }

  /** The text of a node: the object's DESCRIPTION, an area's text, else the id. */
  static String description(Backend backend, String objClass, String objId, String language) {
    Element loio = loio(backend, objClass, objId);
    List values = loio == null ? new ArrayList() : values(loio, "DESCRIPTION", language);
    if (!values.isEmpty() && ((String) values.get(0)).length() > 0) {
      return (String) values.get(0);
    }
    Element area = backend.element("/backend/area[@id=$v1]", objId);
    return area == null ? objId : Backend.text(area, language);
  }

  /** Appends the row of a structure node (level, class, id, text) and those of its subtree. */
  private static void exportNode(Backend backend, Element node, int level, String language, List lines) {
    String objClass = node.getAttribute("class");
    String objId = node.getAttribute("id");
    lines.add(level + "\t" + objClass + "\t" + objId + "\t\t\t\t" + description(backend, objClass, objId, language));
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && "node".equals(n.getNodeName())) {
        exportNode(backend, (Element) n, level + 1, language, lines);
      }
    }
  }

  /**
   * The listing of a directory: the marker line, a header line per column (its attribute label),
   * then per member one line per column with its value (value texts for attributes with a value
   * range; empty for none); the first member is the directory's root topic.
   */
  private static List directory(Backend backend, Element loio, String language) {
    List lines = new ArrayList();
    lines.add(DIRECTORY_EXPORT + "\t\tUTF-8");
    String[] columns = loio.getAttribute("columns").trim().split("\\s+");
    for (int c = 0; c < columns.length; c++) {
      Element attribute = backend.element("/backend/attribute[@name=$v1]", columns[c]);
      String title = attribute == null ? "" : Backend.text(attribute, language);
      lines.add("\t" + (c + 1) + "\t" + columns[c] + "\t" + (title.length() > 0 ? title : columns[c]));
    }
    for (Node n = loio.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element) || !"member".equals(n.getNodeName())) {
        continue;
      }
      String objClass = ((Element) n).getAttribute("class");
      String objId = ((Element) n).getAttribute("id");
      Element member = loio(backend, objClass, objId);
      for (int c = 0; c < columns.length && member != null; c++) {
        List values = values(member, columns[c], language);
        for (int v = 0; v < values.size(); v++) {
          Element text = backend.element("/backend/attribute[@name=$v1]/value[@id=$v2]", columns[c], (String) values.get(v));
          values.set(v, text == null ? values.get(v) : Backend.text(text, language));
        }
        String value = String.join(",", values);
        lines.add(objClass + "\t" + objId + "\t" + columns[c] + "\t" + value);
      }
    }
    return lines;
  }
}
