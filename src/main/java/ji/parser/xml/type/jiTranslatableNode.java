/*
 * Resolves this node's payload for a locale. The "i18n" or "desci18n" attribute names a key:
 * "appname" goes to application resources, "blank" gives "", and any other key is looked up in
 * message resources. With no attribute or an empty lookup, the node's own text is returned.
 */
package ji.parser.xml.type;

import java.util.Locale;

import ji.res.AppResources;
import ji.res.MessageResources;
import app.util.AppUtil;

/** jiTranslatableNode: class description for jiTranslatableNode
 *   nodes flagged as translatable will always report an internationalized
 *   version of their payload
 */
public abstract class jiTranslatableNode extends jiXMLDataNode {
  public jiTranslatableNode (String tagName) { super (tagName); }

  public void setI18nKey (String key) { setAttribute ("i18nKey", key); }

  public void setI18nMode (int value) { setAttribute ("i18n", value); }

  public String getTranslated (String locale) {
    return translate ("i18n", locale);
  }

  public String getTranslatedDescription (String locale) {
    return translate ("desci18n", locale);
  }

  private String translate (String code, String locale) {
    String translated = null;
    String translate = getAttribute (code);
    if (translate != null) {
      // Lowercasing with the English locale keeps the match independent of the default locale.
      if ("appname".equals(translate.toLowerCase(Locale.ENGLISH)))
        translated = AppResources.getString (locale);
      else if ("blank".equals(translate.toLowerCase(Locale.ENGLISH)))
        translated = "";
      else {  // use message resources
        translated = MessageResources.getMessage (translate, locale);
        // An empty message becomes null so it falls back to the node text below.
        if (AppUtil.isEmpty(translated)) translated = null;
      }
    }
    // getText decrypts when this node has an encryptor.
    if (translated == null) translated = getText();
    return translated;
  }
}
