/*
 * Splits vCard text into lines and turns each BEGIN:VCARD … END:VCARD block into a VCard object.
 * read walks the lines with two flags: one marks that a card is open, the other that its end line
 * has been reached. Lines inside an open card go to parse, which hands each line to
 * VCardLine.parse and dispatches on the type name to the matching VCard add method. When the end
 * line arrives, the card's Android type mappings are set and the card is appended to the result
 * list.
 */
package com.melrevik.dontalk2.vcard;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VCardReader {

  private static final String VCF_LINE_END = "\r?\n";
  /**
   * Only all-uppercase or all-lowercase keywords match, with optional blanks or tabs around the
   * colon; matches() requires the whole line, so "Begin:vCard" or a line with trailing text does
   * not start a card.
   */
  private static final Pattern VCF_BEGIN_PATTERN = Pattern.compile(
      "\\p{Blank}*((BEGIN)|(begin))\\p{Blank}*:\\p{Blank}*" +
      "((VCARD)|(vcard))\\p{Blank}*");
  private static final Pattern VCF_END_PATTERN = Pattern.compile(
      "\\p{Blank}*((END)|(end))\\p{Blank}*:\\p{Blank}*" +
      "((VCARD)|(vcard))\\p{Blank}*");

  public ArrayList<VCard> read(String vcfString) {
    ArrayList<VCard> vCardList = new ArrayList<VCard>();
    // Accepts both CRLF and bare LF line endings; a lone CR stays inside a line.
    String[] array = vcfString.split(VCF_LINE_END);
    VCard vCard = null;
    boolean hasBegin = false;
    boolean hasEnd = false;
    Matcher matcher = null;

    for (String string : array) {
      matcher = VCF_BEGIN_PATTERN.matcher(string);
      if (matcher.matches()) {
        vCard = new VCard();
        hasBegin = true;
      }
      matcher = VCF_END_PATTERN.matcher(string);
      if (matcher.matches()) {
        hasEnd = true;
      }

      // The BEGIN line itself also reaches parse here, because hasBegin is already set by then;
      // lines outside a card are skipped.
      if (hasBegin && !hasEnd) {
        vCard = parse(string, vCard);
      }

      // Both flags are cleared after the card is stored, so the next BEGIN line starts a fresh
      // card.
      if (hasEnd) {
        vCard.setTelAndroidType();
        vCard.setEmailAndroidType();
        vCardList.add(vCard);
        // ready for the next card
        hasBegin = false;
        hasEnd = false;
      }
    }
    return vCardList;
  }

  /**
   * Returns the card it was given, or a new one if that was null. Lines VCardLine.parse cannot
   * read leave the card unchanged, as do type names other than N, FN, TEL, EMAIL and the X_ABLABEL
   * extension.
   */
  private VCard parse(String string, VCard vCard) {
    if (vCard == null)
      vCard = new VCard();
    VCardLine vCardLine = VCardLine.parse(string);
    if (vCardLine == null)
      return vCard;

    if (VCardTypeName.N.toString().equals(vCardLine.typeName)) {
      parseName(vCardLine, vCard);
    } else if (VCardTypeName.FN.toString().equals(vCardLine.typeName)) {
      parseFullNmae(vCardLine, vCard);
    } else if (VCardTypeName.TEL.toString().equals(vCardLine.typeName)) {
      parseTel(vCardLine, vCard);
    } else if (VCardTypeName.EMAIL.toString().equals(vCardLine.typeName)) {
      parseEmail(vCardLine, vCard);
    } else if (VCardExtensionTypeName.X_ABLABEL.toString().equals(
        vCardLine.typeName)) {
      parseExtension(vCardLine, vCard);
    }

    return vCard;
  }

  private void parseFullNmae(VCardLine fullNameLine, VCard vCard) {
    if (fullNameLine == null)
      return;
    vCard.addFullNameObj(fullNameLine);
  }

  private void parseName(VCardLine nameLine, VCard vCard) {
    if (nameLine == null)
      return;
    vCard.addNameObj(nameLine);
  }

  private void parseTel(VCardLine telLine, VCard vCard) {
    if (telLine == null)
      return;
    vCard.addTelObj(telLine);
  }

  private void parseEmail(VCardLine emailLine, VCard vCard) {
    if (emailLine == null)
      return;
    vCard.addEmailObj(emailLine);
  }

  private void parseExtension(VCardLine extensionLine, VCard vCard) {
    if (extensionLine == null)
      return;
    vCard.addExtensionObj(extensionLine);
  }

}
