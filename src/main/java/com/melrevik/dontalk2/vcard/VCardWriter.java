/*
 * Builds vCard 3.0 text line by line in one StringBuilder that every write method appends to, with
 * each line ending in CRLF. A caller writes a BEGIN line, the version, then name, phone and email
 * properties, then an END line, and reads the result with get; nothing checks this order. Grouped
 * properties carry an "itemN." prefix taken from extensionCount, and only writeExtesion advances
 * that count. An extension-flagged TEL or EMAIL line therefore shares its group with the
 * writeExtesion call that follows it.
 */
package com.melrevik.dontalk2.vcard;

import java.util.ArrayList;
import java.util.HashMap;

public class VCardWriter {
  static final String TAG = "VCardWriter";

  public static final String CRLF = "\r\n";
  public static final String CR = "\r";
  public static final String LF = "\n";

  public static final String LABEL_DELIMETER = "=";

  /**
   * Only three entries are used: index 1 is the semicolon between parameters and fields, index 2
   * the colon before the value, and index 6 the dot after a group name.
   */
  private static final char[] NEED_ESCAPING = new char[] { ',', ';', ':',
      '\\', '\n', '\r', '.' };

  @SuppressWarnings("unused")
  private static final String[] NEED_UNESCAPING = new String[] { "\\r", "\\n",
      "\\N", "\\\\", "\\,", "\\;", "\\:" };

  StringBuilder builder = null;
  /**
   * Group number for the itemN prefixes; shared by writeTel, writeEmail and writeExtesion for the
   * whole life of the writer.
   */
  int extensionCount = 0;

  public VCardWriter() {
    builder = new StringBuilder();
  }

  public void writeBegin() {
    builder.append(VCardTypeName.BEGIN.toString());
    builder.append(NEED_ESCAPING[2]);
    builder.append("VCARD");
    builder.append(CRLF);
  }

  public void writeEnd() {
    builder.append(VCardTypeName.END.toString());
    builder.append(NEED_ESCAPING[2]);
    builder.append("VCARD");
    builder.append(CRLF);
  }

  /**
   * Always writes version 3.0, whatever properties follow.
   */
  public void writeVersion() {
    builder.append(VCardTypeName.VERSION.toString());
    builder.append(NEED_ESCAPING[2]);
    builder.append(VCardVersion.V3_0.getVersion());
    builder.append(CRLF);
  }

  public void writeName(ArrayList<String> valueList,
      HashMap<String, String> subTypeList) {
    builder.append(VCardTypeName.N.toString());

    // Parameters are written only when the map has entries, so a null or empty map gives a plain
    // N: line; pairs come out in the HashMap's iteration order, which is not defined.
    if (subTypeList != null && subTypeList.size() > 0) {
      builder.append(NEED_ESCAPING[1]);
      for (String label : subTypeList.keySet()) {
        builder.append(label);
        builder.append(LABEL_DELIMETER);
        builder.append(subTypeList.get(label));
      }
    }

    builder.append(NEED_ESCAPING[2]);
    // Every field is followed by a semicolon, the last one included, and a null field leaves an
    // empty slot: [Doe, null, Ann] gives Doe;;Ann; after the colon.
    for (int i = 0; i < valueList.size(); i++) {
      if (valueList.get(i) != null) {
        builder.append(valueList.get(i));
      }
      builder.append(NEED_ESCAPING[1]);
    }
    builder.append(CRLF);
  }

  public void writeName(ArrayList<String> valueList,
      ArrayList<String[]> subTypeList) {
    builder.append(VCardTypeName.N.toString());

    // Each element is a label/value pair, read as [0] and [1].
    if (subTypeList != null && subTypeList.size() > 0) {
      builder.append(NEED_ESCAPING[1]);
      for (String[] labelValue : subTypeList) {
        builder.append(labelValue[0]);
        builder.append(LABEL_DELIMETER);
        builder.append(labelValue[1]);
      }
    }

    builder.append(NEED_ESCAPING[2]);
    for (int i = 0; i < valueList.size(); i++) {
      if (valueList.get(i) != null) {
        builder.append(valueList.get(i));
      }
      builder.append(NEED_ESCAPING[1]);
    }
    builder.append(CRLF);
  }

  public void writeFullName(String fullName, HashMap<String, String> subTypeList) {
    builder.append(VCardTypeName.FN.toString());

    if (subTypeList != null && subTypeList.size() > 0) {
      builder.append(NEED_ESCAPING[1]);
      int count = 0;
      for (String label : subTypeList.keySet()) {
        builder.append(label);
        builder.append(LABEL_DELIMETER);
        builder.append(subTypeList.get(label));
        // Puts a semicolon between pairs but not after the last one: with two pairs, count is 0
        // and then 1, so only the first pair is followed by a semicolon, giving FN;a=1;b=2:Ann.
        if (subTypeList.size() - 1 > count) {
          builder.append(NEED_ESCAPING[1]);
        }
        count++;
      }
    }
    builder.append(NEED_ESCAPING[2]);
    builder.append(fullName);
    builder.append(CRLF);
  }

  public void writeFullName(String fullName, ArrayList<String[]> subTypeList) {
    builder.append(VCardTypeName.FN.toString());

    if (subTypeList != null && subTypeList.size() > 0) {
      builder.append(NEED_ESCAPING[1]);
      int count = 0;
      for (String[] labelValue : subTypeList) {
        builder.append(labelValue[0]);
        builder.append(LABEL_DELIMETER);
        builder.append(labelValue[1]);
        if (subTypeList.size() - 1 > count) {
          builder.append(NEED_ESCAPING[1]);
        }
        count++;
      }
    }
    builder.append(NEED_ESCAPING[2]);
    builder.append(fullName);
    builder.append(CRLF);
  }

  public void writeTel(String number, ArrayList<String[]> subTypeList,
      boolean isExtension) {

    // Prefixes the group with the current extensionCount without advancing it. With a count of 0
    // this line reads item0.TEL:..., and the next writeExtesion call also writes item0.
    if (isExtension) {
      builder.append("item" + extensionCount);
      builder.append(NEED_ESCAPING[6]);
    }

    builder.append(VCardTypeName.TEL.toString());
    if (subTypeList != null && subTypeList.size() > 0) {
      builder.append(NEED_ESCAPING[1]);
      int count = 0;
      for (String[] labelValue : subTypeList) {
        builder.append(labelValue[0]);
        builder.append(LABEL_DELIMETER);
        builder.append(labelValue[1]);
        if (subTypeList.size() - 1 > count) {
          builder.append(NEED_ESCAPING[1]);
        }
        count++;
      }
    }
    builder.append(NEED_ESCAPING[2]);
    builder.append(number);
    builder.append(CRLF);
  }

  public void writeTel(String number, String label, boolean isExtension) {

    if (isExtension) {
      builder.append("item" + extensionCount);
      builder.append(NEED_ESCAPING[6]);
    }

    builder.append(VCardTypeName.TEL.toString());
    // The label is appended verbatim as the entire parameter text; a null or empty label gives
    // TEL:number.
    if (label != null && !label.isEmpty()) {
      builder.append(NEED_ESCAPING[1]);
      builder.append(label);
    }
    builder.append(NEED_ESCAPING[2]);
    builder.append(number);
    builder.append(CRLF);
  }

  public void writeEmail(String address, ArrayList<String[]> subTypeList,
      boolean isExtension) {

    if (isExtension) {
      builder.append("item" + extensionCount);
      builder.append(NEED_ESCAPING[6]);
    }

    builder.append(VCardTypeName.EMAIL.toString());
    if (subTypeList != null && subTypeList.size() > 0) {
      builder.append(NEED_ESCAPING[1]);
      int count = 0;
      for (String[] labelValue : subTypeList) {
        builder.append(labelValue[0]);
        builder.append(LABEL_DELIMETER);
        builder.append(labelValue[1]);
        if (subTypeList.size() - 1 > count) {
          builder.append(NEED_ESCAPING[1]);
        }
        count++;
      }
    }
    builder.append(NEED_ESCAPING[2]);
    builder.append(address);
    builder.append(CRLF);
  }

  public void writeEmail(String address, String label, boolean isExtension) {

    if (isExtension) {
      builder.append("item" + extensionCount);
      builder.append(NEED_ESCAPING[6]);
    }

    builder.append(VCardTypeName.EMAIL.toString());
    if (label != null && !label.isEmpty()) {
      builder.append(NEED_ESCAPING[1]);
      builder.append(label);
    }
    builder.append(NEED_ESCAPING[2]);
    builder.append(address);
    builder.append(CRLF);
  }

  /**
   * With a count of 0, name X-ABLabel and value Work, this writes item0.X-ABLabel:Work and then
   * moves the count to 1 for the next group.
   */
  public void writeExtesion(String name, String value) {
    builder.append("item");
    builder.append(extensionCount);
    builder.append(NEED_ESCAPING[6]);
    builder.append(name);
    builder.append(NEED_ESCAPING[2]);
    builder.append(value);
    builder.append(CRLF);
    extensionCount++;
  }

  /**
   * Returns everything written so far; the builder is never cleared, so repeated calls return
   * ever-growing text.
   */
  public String get() {
    if (builder == null)
      return null;
    return builder.toString();
  }

  /**
   * A fresh map with a single CHARSET entry of utf-8, in the shape taken by the HashMap overloads
   * of writeName and writeFullName.
   */
  public HashMap<String, String> getDefaultSubType() {
    HashMap<String, String> list = new HashMap<String, String>();
    list.put(VCardTypeName.CHARSET.toString(), "utf-8");
    return list;
  }

  /**
   * Maps a type index into VCard's tel type strings; -1 and any index at or past the array length
   * give null.
   */
  public String getTelTypeString(int type) {
    if (type == -1)
      return null;
    if (VCard.VCARD_V3_0_TEL_TYPE_STRINGS.length <= type)
      return null;
    return VCard.VCARD_V3_0_TEL_TYPE_STRINGS[type];
  }

  /**
   * Same lookup against VCard's email type strings, with the same null results for -1 and indexes
   * past the end.
   */
  public String getEmailTypeString(int type) {
    if (type == -1)
      return null;
    if (VCard.VCARD_V3_0_EMAIL_TYPE_STRINGS.length <= type)
      return null;
    return VCard.VCARD_V3_0_EMAIL_TYPE_STRINGS[type];
  }
}
