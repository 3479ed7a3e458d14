/*
 * Part of the backend stand-in (see Backend): the function modules of search: which areas have a
 * search index, the full-text search combined with attribute conditions, the search for similar
 * objects, and the fields and value lists of the attribute search form. The index is computed
 * from the data at each call: in each area for the languages of its attribute indexed, one
 * document per logical object, the version that the content display shows for the language and
 * context if it fits them and its class is auto-indexed (AUTO_INDEX); its text is the description,
 * the index-relevant attribute values (X_INDEX) and the text of its text components.
 */
package kwbackend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

class SearchFunctions {

  /** Name of the ranking column of a search result. */
  static final String RANKING = "RANKING";

  /** The parameters of a search result, shared by the full-text and the similar-objects search. */
  static final String RESULT = "I: AREA LANGUAGE GET_FEATURES FROM_HIT NO_OF_HITS E: LAST_HIT "
      + "T: CONTEXT(NAME,VALUE) ERROR_TAB(LINE) HYPERLINKS(CLASS,OBJID,URL) PROP_INFO(NAME,DESCRIPT,TYPE,LINK) "
      + "PROPERTIES(OBJID,NAME,VALUE) FEATURES(PHIO_ID,FEATURE)";

  static void register(final Backend backend) {
    // An index exists for an area in the languages of its attribute indexed.
    backend.register("SDOK_INDEX_TEST_4_DOCUSPACE", "I: LAISO DOCUSPACE E: X_INDEX_EXISTS", new Backend.Handler() {
      public void call(Call call) {
        if (indexed(backend, call.in("DOCUSPACE"), call.in("LAISO"))) {
          call.out("X_INDEX_EXISTS", "X");
        }
      }
    });

    // Documents that hold every word of the query and whose attributes have the values of
    // PROP_QUERY; ranked by the number of times the words occur.
    backend.register("SIW_INDEX_COMBINED_SEARCH", "I: QUERY_STRING " + RESULT + " PROP_QUERY(NAME,VALUE)",
        new Backend.Handler() {
          public void call(Call call) throws Exception {
            String[] terms = words(call.in("QUERY_STRING"), 1);
            if (terms.length == 0) {
              call.add("ERROR_TAB", "LINE", "The search string holds no word");
              call.out("LAST_HIT", "0");
              return;
            }
            List hits = new ArrayList();
            for (Iterator i = documents(backend, call).iterator(); i.hasNext();) {
              IndexDocument doc = (IndexDocument) i.next();
              if (doc.matches(call.rows("PROP_QUERY"))) {
                doc.score = doc.count(terms, true);
                if (doc.score > 0) {
                  hits.add(doc);
                }
              }
            }
            answer(call, hits);
          }
        });

    // Documents similar to the given physical objects: those whose text holds a keyword (a word of
    // the description) of one of them, ranked by the number of times the keywords occur.
    backend.register("SIW_SEARCH_SIMILAR_OBJECTS", RESULT + " PHIO_TAB(CLASS,OBJID)", new Backend.Handler() {
      public void call(Call call) throws Exception {
        Set keywords = new LinkedHashSet();
        Set references = new LinkedHashSet();
        for (Object o : call.rows("PHIO_TAB")) {
          Map row = (Map) o;
          Element phio = backend.element("/backend/loio/phio[@class=$v1 and @id=$v2]", (String) row.get("CLASS"),
              (String) row.get("OBJID"));
          if (phio == null) {
            call.add("ERROR_TAB", "LINE", "Object " + row.get("CLASS") + " " + row.get("OBJID") + " does not exist");
            continue;
          }
          Element loio = (Element) phio.getParentNode();
          references.add(loio);
          String language = phio.getAttribute("language").length() > 0 ? phio.getAttribute("language") : call.in("LANGUAGE");
          keywords.addAll(Arrays.asList(words(description(loio, language), 3)));
        }
        String[] terms = (String[]) keywords.toArray(new String[0]);
        List hits = new ArrayList();
        for (Iterator i = documents(backend, call).iterator(); i.hasNext();) {
          IndexDocument doc = (IndexDocument) i.next();
          if (!references.contains(doc.loio)) {
            doc.score = doc.count(terms, false);
            if (doc.score > 0) {
              hits.add(doc);
            }
          }
        }
        answer(call, hits);
      }
    });

    // The physical classes (with X_NO_LOIO_CLASSES: classes related to a logical class) whose
    // properties fit every row of QUERY (option EQ: the value equals LOW).
    backend.register("SDOK_CLASS_FIND_BY_QUERY", "I: X_NO_LOIO_CLASSES X_NO_RELA_CLASSES "
        + "T: QUERY(PROP_NAME,SIGN,OPTION,LOW,HIGH) RESULTS(CLASS)", new Backend.Handler() {
          public void call(Call call) {
            String expression = call.flag("X_NO_LOIO_CLASSES") ? "/backend/class[relation[@class='LOGOBJECT']]"
                : "/backend/class";
            for (Object o : backend.elements(expression)) {
              String name = ((Element) o).getAttribute("name");
              boolean fits = true;
              for (Object q : call.rows("QUERY")) {
                Map row = (Map) q;
                fits &= "EQ".equals(row.get("OPTION"))
                    && StartFunctions.classProperty(backend, name, (String) row.get("PROP_NAME")).equals(row.get("LOW"));
              }
              if (fits) {
                call.add("RESULTS", "CLASS", name);
              }
            }
          }
        });

    // The attributes of a class with their label and index flags.
    backend.register("SDOK_PHIO_ATTRIBUTES_GET", "I: CLASS T: ATTRIBUTES(PROP_NAME,DESCRIPT,X_INDEX,X_CONTEXT)",
        new Backend.Handler() {
          public void call(Call call) {
            Element objClass = backend.element("/backend/class[@name=$v1]", call.in("CLASS"));
            if (objClass == null) {
              return;
            }
            for (String name : names(objClass.getAttribute("attributes"))) {
              Element attribute = backend.element("/backend/attribute[@name=$v1]", name);
              if (attribute != null) {
                call.add("ATTRIBUTES", "PROP_NAME", name, "DESCRIPT", Backend.text(attribute, call.language()),
                    "X_INDEX", attribute.getAttribute("X_INDEX"), "X_CONTEXT", attribute.getAttribute("X_CONTEXT"));
              }
            }
          }
        });

    // The value range of an attribute, texts in the context language.
    backend.register("IWB_WEB_VALUE_HELP", "I: DOCUSPACE FIELD_NAME T: CONTEXT(NAME,VALUE) VALUE_LIST(VALUE,DESCRIPT)",
        new Backend.Handler() {
          public void call(Call call) {
            String language = (String) call.pairs("CONTEXT").get("LANGUAGE");
            for (Object o : backend.elements("/backend/attribute[@name=$v1]/value", call.in("FIELD_NAME"))) {
              Element value = (Element) o;
              call.add("VALUE_LIST", "VALUE", value.getAttribute("id"), "DESCRIPT",
                  Backend.text(value, language == null ? call.language() : language));
            }
          }
        });
  }

  /** The area has a search index in the language. */
  static boolean indexed(Backend backend, String area, String language) {
    Element element = backend.element("/backend/area[@id=$v1]", area);
    return element != null && language.length() > 0
        && Arrays.asList(names(element.getAttribute("indexed"))).contains(language.toUpperCase());
  }

  /**
   * The documents of the index for the call: of its AREA (every area when empty) in its LANGUAGE,
   * with the versions that fit the context rows RELEASE, IWB_INDUSTRY and IWB_COUNTRY.
   */
  static List documents(Backend backend, Call call) throws Exception {
    String language = call.in("LANGUAGE");
    Map context = call.pairs("CONTEXT");
    context.put("LANGUAGE", language);
    String[] fit = { language, value(context, "RELEASE"), value(context, "IWB_INDUSTRY"), value(context, "IWB_COUNTRY") };
    List documents = new ArrayList();
    for (Object o : backend.elements("/backend/loio")) {
      Element loio = (Element) o;
      String area = StartFunctions.area(backend, loio.getAttribute("class"));
      if ((call.in("AREA").length() > 0 && !call.in("AREA").equals(area)) || !indexed(backend, area, language)) {
        continue;
      }
      // the version that the content display shows
      Element phio = ContentFunctions.phio(backend, loio, context);
      if (phio != null && fits(phio, fit)
          && "X".equals(StartFunctions.classProperty(backend, phio.getAttribute("class"), "AUTO_INDEX"))) {
        documents.add(new IndexDocument(backend, loio, phio, language));
      }
    }
    return documents;
  }

  /** A version fits a context when each of its attributes language, release, ... is left out or equal. */
  static boolean fits(Element phio, String[] context) {
    String[] names = { "language", "release", "extension", "country" };
    for (int i = 0; i < names.length; i++) {
      String value = phio.getAttribute(names[i]);
      if (value.length() > 0 && !value.equalsIgnoreCase(context[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Answers a search: the hits from FROM_HIT on, at most NO_OF_HITS of them, best first, with
   * their links, the columns description (the link) and ranking (10000 for the best hit), the
   * keywords when GET_FEATURES, and LAST_HIT, the number of the last hit asked for, where the
   * next page starts.
   */
  static void answer(Call call, List hits) {
    Collections.sort(hits, new Comparator() {
      public int compare(Object a, Object b) {
        return ((IndexDocument) b).score - ((IndexDocument) a).score;
      }
    });
    String language = call.in("LANGUAGE");
    Element title = call.backend().element("/backend/attribute[@name='DESCRIPTION']");
    call.add("PROP_INFO", "NAME", "DESCRIPTION", "DESCRIPT", title == null ? "" : Backend.text(title, language),
        "TYPE", "C", "LINK", "X");
    call.add("PROP_INFO", "NAME", RANKING, "DESCRIPT", "", "TYPE", "R", "LINK", "");
    int from = Math.max(1, Integer.parseInt(call.in("FROM_HIT")));
    int asked = from - 1 + Integer.parseInt(call.in("NO_OF_HITS"));
    int last = Math.min(hits.size(), asked);
    for (int i = from - 1; i < last; i++) {
      IndexDocument doc = (IndexDocument) hits.get(i);
      String phioId = doc.phio.getAttribute("id");
      call.add("HYPERLINKS", "CLASS", doc.phio.getAttribute("class"), "OBJID", phioId, "URL", doc.url(call));
      call.add("PROPERTIES", "OBJID", phioId, "NAME", "DESCRIPTION", "VALUE", description(doc.loio, language));
      call.add("PROPERTIES", "OBJID", phioId, "NAME", RANKING, "VALUE",
          String.valueOf(doc.score * 10000 / ((IndexDocument) hits.get(0)).score));
      if (call.flag("GET_FEATURES")) {
        for (String keyword : words(description(doc.loio, language), 3)) {
          call.add("FEATURES", "PHIO_ID", phioId, "FEATURE", keyword);
        }
      }
    }
    call.out("LAST_HIT", String.valueOf(asked));
  }

  /** The description of a logical object in a language, else its first one. */
  static String description(Element loio, String language) {
    Element fallback = null;
    for (Object o : AuthoringFunctions.children(loio, "property")) {
      Element property = (Element) o;
      if ("DESCRIPTION".equals(property.getAttribute("name"))) {
        if (property.getAttribute("lang").equalsIgnoreCase(language)) {
          return property.getAttribute("value");
        }
        fallback = fallback == null ? property : fallback;
      }
    }
    return fallback == null ? "" : fallback.getAttribute("value");
  }

  private static String value(Map pairs, String name) {
    return pairs.get(name) == null ? "" : (String) pairs.get(name);
  }

  /** The names of a blank-separated list. */
  private static String[] names(String list) {
    String trimmed = list.trim();
    return trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
  }

  /** The words (letters and digits) of a text in lower case, those of at least minLength characters. */
  static String[] words(String text, int minLength) {
    Set words = new LinkedHashSet();
    for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
      if (word.length() >= minLength) {
        words.add(word);
      }
    }
    return (String[]) words.toArray(new String[0]);
  }

  /** One document of the index: a version of a logical object, its text and its score in a search. */
  static class IndexDocument {
    final Element loio;
    final Element phio;
    final String language;
    /** The words of the text in lower case, in order. */
    final List text;
    int score;

    IndexDocument(Backend backend, Element loio, Element phio, String language) throws Exception {
      this.loio = loio;
      this.phio = phio;
      this.language = language;
      StringBuilder text = new StringBuilder(description(loio, language));
      Element objClass = backend.element("/backend/class[@name=$v1]", phio.getAttribute("class"));
      for (String name : names(objClass.getAttribute("attributes"))) {
        if ("X".equals(attributeFlag(backend, name, "X_INDEX")) && !"DESCRIPTION".equals(name)) {
          for (Object value : values(name)) {
            text.append('\n').append(value);
          }
        }
      }
      for (Object o : AuthoringFunctions.children(phio, "component")) {
        Element component = (Element) o;
        if (component.getAttribute("mimetype").startsWith("text/")) {
          // the text of a markup file without its tags
          String content = new String(ContentFunctions.content(backend, component), StandardCharsets.UTF_8);
          text.append('\n').append(content.replaceAll("<[^>]*>", " "));
        }
      }
      this.text = Arrays.asList(text.toString().toLowerCase().split("[^\\p{L}\\p{N}]+"));
    }

    /** The values of a property: of the version, else of the logical object (in the language, or without one). */
    List values(String name) {
      List values = new ArrayList();
      for (Element owner : new Element[] { phio, loio }) {
        for (Object o : AuthoringFunctions.children(owner, "property")) {
          Element property = (Element) o;
          if (name.equals(property.getAttribute("name")) && (property.getAttribute("lang").length() == 0
              || property.getAttribute("lang").equalsIgnoreCase(language))) {
            values.add(property.getAttribute("value"));
          }
        }
        if (!values.isEmpty()) {
          break;
        }
      }
      return values;
    }

    /** Each condition {NAME, VALUE} holds: a value of the property equals VALUE ignoring case, * for any characters. */
    boolean matches(List conditions) {
      for (Object o : conditions) {
        Map row = (Map) o;
        StringBuilder regex = new StringBuilder();
        for (String part : ((String) row.get("VALUE")).split("\\*", -1)) {
          regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        boolean found = false;
        for (Object value : values((String) row.get("NAME"))) {
          found |= pattern.matcher((String) value).matches();
        }
        if (!found) {
          return false;
        }
      }
      return true;
    }

    /** How often the words occur in the text; 0 when all are required and one is missing. */
    int count(String[] words, boolean all) {
      int count = 0;
      for (String word : words) {
        int occurrences = Collections.frequency(text, word);
        if (all && occurrences == 0) {
          return 0;
        }
        count += occurrences;
      }
      return count;
    }

    /** The link of a hit: ../../KW/class~id/primary component?context. */
    String url(Call call) {
      String prim = "";
      for (Object o : AuthoringFunctions.children(phio, "component")) {
        prim = "X".equals(((Element) o).getAttribute("prim")) ? ((Element) o).getAttribute("name") : prim;
      }
      StringBuilder query = new StringBuilder("LANGUAGE=").append(language);
      Map context = call.pairs("CONTEXT");
      for (String name : new String[] { "RELEASE", "IWB_INDUSTRY", "IWB_COUNTRY" }) {
        if (value(context, name).length() > 0) {
          query.append('&').append(name).append('=').append(value(context, name));
        }
      }
      return "../../KW/" + loio.getAttribute("class") + "~" + loio.getAttribute("id") + "/"
          + prim + "?" + query;
    }
  }

  private static String attributeFlag(Backend backend, String attribute, String flag) {
    Element element = backend.element("/backend/attribute[@name=$v1]", attribute);
    return element == null ? "" : element.getAttribute(flag);
  }
}
