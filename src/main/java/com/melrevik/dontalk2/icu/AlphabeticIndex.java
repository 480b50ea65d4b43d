package com.melrevik.dontalk2.icu;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

/**
 * Gives the index label of a name, as shown by the friends list index:
 * the initial consonant for Korean (ㄱ ㄴ ㄷ ... ㅎ, double consonants under the simple ones),
 * the capital letter for Latin letters (accents removed), the locale's own labels for other
 * scripts (through android.icu when present) and "#" for digits and everything else.
 *
 * The data path names the ICU data file unpacked from the assets; it is kept but not read,
 * the Hangul and Latin labels are computed here and other scripts use the platform's ICU.
 */
public class AlphabeticIndex {

	private static final String OTHER_LABEL = "#";

	private static final char HANGUL_BEGIN = '\uAC00'; // 가
	private static final char HANGUL_END = '\uD7A3'; // 힣
	private static final int HANGUL_INITIAL_UNIT = 21 * 28;

	// initial consonants of Hangul syllables, in the syllable order, folded to the index labels
	private static final char[] INITIAL_LABELS = {
		'\u3131', '\u3131', '\u3134', '\u3137', '\u3137', '\u3139', '\u3141', '\u3142', '\u3142', '\u3145',
		'\u3145', '\u3147', '\u3148', '\u3148', '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
	}; // ㄱ ㄱ(ㄲ) ㄴ ㄷ ㄷ(ㄸ) ㄹ ㅁ ㅂ ㅂ(ㅃ) ㅅ ㅅ(ㅆ) ㅇ ㅈ ㅈ(ㅉ) ㅊ ㅋ ㅌ ㅍ ㅎ

	// compatibility jamo (ㄱ U+3131 ... ㅎ U+314E) that are initial consonants, with their labels
	private static final char[] COMPAT_INITIALS = {
		'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143', '\u3145',
		'\u3146', '\u3147', '\u3148', '\u3149', '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
	};

	private static final HashMap<Locale, AlphabeticIndex> sInstances = new HashMap<Locale, AlphabeticIndex>();
	private static Locale sLocale = Locale.getDefault();
	private static String sDataPath;

	private final Locale mLocale;
	private Object mIcuIndex; // android.icu.text.AlphabeticIndex.ImmutableIndex, made when first needed
	private boolean mIcuUnavailable = false;

	private AlphabeticIndex(Locale locale) {
		mLocale = locale;
	}

	/**
	 * Sets the locale used by default and the path of the ICU data file.
	 */
	public static synchronized void setLocale(Locale locale, String dataPath) {
		if (locale != null) {
			sLocale = locale;
		}
		if (dataPath != null) {
			sDataPath = dataPath;
		}
	}

	/**
	 * @return the index for locale (the one set by setLocale when null)
	 */
	public static synchronized AlphabeticIndex getInstance(Locale locale, String dataPath) {
		if (dataPath != null) {
			sDataPath = dataPath;
		}
		Locale key = locale != null ? locale : sLocale;
		if (key == null) {
			key = Locale.getDefault();
		}
		AlphabeticIndex index = sInstances.get(key);
		if (index == null) {
			index = new AlphabeticIndex(key);
			sInstances.put(key, index);
		}
		return index;
	}

	/**
	 * @return the index label of name ("#" when it has none)
	 */
	public String getLabel(String name) {
		if (name == null)
			return OTHER_LABEL;
		String trimmed = name.trim();
		if (trimmed.length() == 0)
			return OTHER_LABEL;

		char c = trimmed.charAt(0);

		// Hangul syllable: its initial consonant
		if (c >= HANGUL_BEGIN && c <= HANGUL_END) {
			return String.valueOf(INITIAL_LABELS[(c - HANGUL_BEGIN) / HANGUL_INITIAL_UNIT]);
		}
		// compatibility jamo consonant
		for (int i = 0; i < COMPAT_INITIALS.length; i++) {
			if (COMPAT_INITIALS[i] == c)
				return String.valueOf(INITIAL_LABELS[i]);
		}
		// conjoining jamo initial consonant (U+1100 ... U+1112)
		if (c >= '\u1100' && c <= '\u1112') {
			return String.valueOf(INITIAL_LABELS[c - '\u1100']);
		}

		if (Character.isDigit(c))
			return OTHER_LABEL;

		// Latin letters, full width forms and accents removed
		int codePoint = trimmed.codePointAt(0);
		String first = new String(Character.toChars(codePoint));
		String decomposed = Normalizer.normalize(first, Normalizer.Form.NFKD);
		if (decomposed.length() > 0) {
			char base = Character.toUpperCase(decomposed.charAt(0));
			if (base >= 'A' && base <= 'Z')
				return String.valueOf(base);
		}

		if (!Character.isLetter(codePoint))
			return OTHER_LABEL;

		String label = icuLabel(trimmed);
		return label != null ? label : OTHER_LABEL;
	}

	/**
	 * @return the label given by the platform's ICU for the index locale, null when none
	 */
	private synchronized String icuLabel(String name) {
		if (mIcuUnavailable)
			return null;
		if (mIcuIndex == null) {
			try {
				android.icu.text.AlphabeticIndex<String> index = new android.icu.text.AlphabeticIndex<String>(mLocale);
				index.addLabels(Locale.ENGLISH);
				mIcuIndex = index.buildImmutableIndex();
			} catch (Throwable t) {
				// no ICU in this runtime
				mIcuUnavailable = true;
				return null;
			}
		}
		try {
			@SuppressWarnings("unchecked")
			android.icu.text.AlphabeticIndex.ImmutableIndex<String> immutable =
					(android.icu.text.AlphabeticIndex.ImmutableIndex<String>) mIcuIndex;
			android.icu.text.AlphabeticIndex.Bucket<String> bucket = immutable.getBucket(immutable.getBucketIndex(name));
			if (bucket != null && bucket.getLabelType() == android.icu.text.AlphabeticIndex.Bucket.LabelType.NORMAL) {
				String label = bucket.getLabel();
				if (label != null && label.length() > 0)
					return label;
			}
		} catch (RuntimeException e) {
			// no label for this name
		}
		return null;
	}
}
