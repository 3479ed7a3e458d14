/*
 * Part of the backend stand-in (see Backend): the function modules of start-up and sessions:
 * areas and their custom attributes, context infos, the user's default context, the entry
 * structure, class properties and the authority check on info objects.
 */
package kwbackend;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

class StartFunctions {

  /** BAD_OBJECTS.NO of an object that does not exist. */
  static final String NOT_EXISTING = "603";
  /** BAD_OBJECTS.NO of an object that the user may not use for the activity. */
  static final String NO_AUTHORITY = "601";

  static void register(final Backend backend) {
    backend.register("SIW_AREA_GET", "I: LANGUAGE T: AREAS(AREA) AREAS_TEXTS(AREA,DESCRIPT)",
        new Backend.Handler() {
          public void call(Call call) {
            String language = call.in("LANGUAGE").length() > 0 ? call.in("LANGUAGE") : call.language();
            for (Object o : backend.elements("/backend/area")) {
              Element area = (Element) o;
              call.add("AREAS", "AREA", area.getAttribute("id"));
              call.add("AREAS_TEXTS", "AREA", area.getAttribute("id"), "DESCRIPT", Backend.text(area, language));
            }
          }
        });

    // Custom attributes of areas (entities of type M): one row per attribute that has a value.
    backend.register("SDOK_M_ENTS_PROPS_GET", "I: LANGUAGE X_CUSTOM T: ENTITIES(TYPE,ENTITY,VERSION) "
        + "ATTRIBUTES(NAME) ENTSPROPS(TYPE,ENTITY,VERSION,PROP_NAME,PROP_VALUE)", new Backend.Handler() {
          public void call(Call call) {
            for (Object e : call.rows("ENTITIES")) {
              Map entity = (Map) e;
              if (!"M".equals(entity.get("TYPE"))) {
                continue;
              }
              for (Object a : call.rows("ATTRIBUTES")) {
                String name = (String) ((Map) a).get("NAME");
                Element property = backend.element("/backend/area[@id=$v1]/property[@name=$v2]",
                    (String) entity.get("ENTITY"), name);
                if (property != null && property.getAttribute("value").length() > 0) {
                  call.add("ENTSPROPS", "TYPE", "M", "ENTITY", entity.get("ENTITY"), "VERSION", entity.get("VERSION"),
                      "PROP_NAME", name, "PROP_VALUE", property.getAttribute("value"));
                }
              }
            }
          }
        });

    backend.register("IWB_IF_CONTEXT_INFOS_GET", "I: LANGU E: ERROR_MSG(NO,ID,TYPE,V1,V2,V3,V4) "
        + "T: EXTENSIONS_WITH_DESCRIPTION(ID,REL,TEXT) LANGUAGES_WITH_DESCRIPTION(SPRAS,TEXT) "
        + "COUNTRIES_WITH_DESCRIPTION(LAND1,LANDX)", new Backend.Handler() {
          public void call(Call call) {
            String language = call.in("LANGU").length() > 0 ? call.in("LANGU") : call.language();
            for (Object o : backend.elements("/backend/contexts/extension")) {
              Element ext = (Element) o;
              call.add("EXTENSIONS_WITH_DESCRIPTION", "ID", ext.getAttribute("id"), "REL", ext.getAttribute("release"),
                  "TEXT", Backend.text(ext, language));
            }
            for (Object o : backend.elements("/backend/contexts/language")) {
              Element lang = (Element) o;
              call.add("LANGUAGES_WITH_DESCRIPTION", "SPRAS", lang.getAttribute("id"), "TEXT", Backend.text(lang, language));
            }
            for (Object o : backend.elements("/backend/contexts/country")) {
              Element country = (Element) o;
              call.add("COUNTRIES_WITH_DESCRIPTION", "LAND1", country.getAttribute("id"),
                  "LANDX", Backend.text(country, language));
            }
          }
        });

    // The default context of a user (empty for users the data does not know) and the favourites
    // in an area (all areas when AREA is empty).
    backend.register("IWB_IF_USER_CONTEXT_GET", "I: AREA USER E: SRC_LANGUAGE REL EXTENSION COUNTRY "
        + "T: FOLDER_FAVORITES(CLASS,OBJID)", new Backend.Handler() {
          public void call(Call call) {
            String name = call.in("USER").length() > 0 ? call.in("USER").toUpperCase() : call.user();
            Element user = backend.element("/backend/user[@name=$v1]", name);
            if (user == null) {
              return;
            }
            call.out("SRC_LANGUAGE", user.getAttribute("language"));
            call.out("REL", user.getAttribute("release"));
            call.out("EXTENSION", user.getAttribute("extension"));
            call.out("COUNTRY", user.getAttribute("country"));
            for (Object o : backend.elements("/backend/user[@name=$v1]/favorite[$v2='' or @area=$v2]", name,
                call.in("AREA"))) {
              Element favorite = (Element) o;
              call.add("FOLDER_FAVORITES", "CLASS", favorite.getAttribute("class"), "OBJID", favorite.getAttribute("id"));
            }
          }
        });

    // The entry structure: the first info object of the entry structure class (IWB_CLASS_TYPE 1).
    backend.register("IWB_ENTRY_GET", "E: ENTRY(CLASS,OBJID)", new Backend.Handler() {
      public void call(Call call) {
        Element entry = backend.element("/backend/loio[@class=/backend/class[property[@name='IWB_CLASS_TYPE' "
            + "and @value='1']]/@name]");
        if (entry != null) {
          call.out("ENTRY", "CLASS", entry.getAttribute("class"));
          call.out("ENTRY", "OBJID", entry.getAttribute("id"));
        }
      }
    });

    // The properties of a class; none for a class the data does not hold.
    backend.register("SDOK_CLASS_PROPERTIES_GET", "I: CLASS T: PROPERTIES(NAME,VALUE)", new Backend.Handler() {
      public void call(Call call) {
        for (Object o : backend.elements("/backend/class[@name=$v1]/property", call.in("CLASS"))) {
          Element property = (Element) o;
          call.add("PROPERTIES", "NAME", property.getAttribute("name"), "VALUE", property.getAttribute("value"));
        }
      }
    });

    // May the user do ACTIVITY on the info objects? The user is the one named in the CONTEXT rows
    // (TMP_IWB_USER, TMP_USER) when the data knows it, else the client's logon user.
    backend.register("IWB_IF_AUTHORITY_CHECK_IOS", "I: ACTIVITY T: INFO_OBJECTS(CLASS,OBJID) CONTEXT(NAME,VALUE) "
        + "BAD_OBJECTS(CLASS,OBJID,NO)", new Backend.Handler() {
          public void call(Call call) {
            Map context = call.pairs("CONTEXT");
            String user = call.user();
            for (String name : new String[] { "TMP_USER", "TMP_IWB_USER" }) {
              String value = context.get(name) == null ? "" : ((String) context.get(name)).toUpperCase();
              if (backend.element("/backend/user[@name=$v1]", value) != null) {
                user = value;
              }
            }
            for (Iterator i = call.rows("INFO_OBJECTS").iterator(); i.hasNext();) {
              Map object = (Map) i.next();
              String objClass = (String) object.get("CLASS");
              String objId = (String) object.get("OBJID");
              String no = null;
              if (!exists(backend, objClass, objId)) {
                no = NOT_EXISTING;
              } else if (!allowed(backend, user, area(backend, objClass), call.in("ACTIVITY"))) {
                no = NO_AUTHORITY;
              }
              if (no != null) {
                call.add("BAD_OBJECTS", "CLASS", objClass, "OBJID", objId, "NO", no);
              }
            }
          }
        });
  }

  /** The value of a class property, "" when the class or the property is missing. */
  static String classProperty(Backend backend, String objClass, String name) {
    Element property = backend.element("/backend/class[@name=$v1]/property[@name=$v2]", objClass, name);
    return property == null ? "" : property.getAttribute("value");
  }

  /** The area of a class: its property DOCUMENT_SPACE. */
  static String area(Backend backend, String objClass) {
    return classProperty(backend, objClass, "DOCUMENT_SPACE");
  }

  /** An info object exists: a loio of the data, or a node (IWB_CLASS_TYPE 5) named like an area. */
  static boolean exists(Backend backend, String objClass, String objId) {
    if (ContentFunctions.loio(backend, objClass, objId) != null) {
      return true;
    }
    return "5".equals(classProperty(backend, objClass, "IWB_CLASS_TYPE"))
        && backend.element("/backend/area[@id=$v1]", objId) != null;
  }

  /** The user holds an authority for the activity in the area (or in every area, area="*"). */
  static boolean allowed(Backend backend, String user, String area, String activity) {
    for (Object o : backend.elements("/backend/user[@name=$v1]/authority[@area=$v2 or @area='*']", user, area)) {
      if (Arrays.asList(((Element) o).getAttribute("activities").trim().split("\\s+")).contains(activity)) {
        return true;
      }
    }
    return false;
  }
}
