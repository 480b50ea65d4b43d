package com.melrevik.dontalk2.tools;

/**
 * Matches a keyword inside a value, where a Korean initial consonant (초성, ㄱ ㄴ ㄷ ...) in the keyword
 * also matches any Hangul syllable starting with it (ㄱ matches 가, 강, 김 ...).
 */
public class StringMatcher {

	private static final char HANGUL_BEGIN = '\uAC00'; // 가
	private static final char HANGUL_END = '\uD7A3'; // 힣
	private static final int HANGUL_INITIAL_UNIT = 21 * 28; // syllables per initial consonant

	private static final char[] INITIALS = {
		'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143', '\u3145',
		'\u3146', '\u3147', '\u3148', '\u3149', '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
	}; // ㄱ ㄲ ㄴ ㄷ ㄸ ㄹ ㅁ ㅂ ㅃ ㅅ ㅆ ㅇ ㅈ ㅉ ㅊ ㅋ ㅌ ㅍ ㅎ

	/**
	 * @return true when keyword is found in value: each keyword character must equal the value character
	 * (letters compared ignoring case), or be the initial consonant of the Hangul syllable in value
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null)
			return false;
		if (keyword.length() == 0)
			return true;
		if (keyword.length() > value.length())
			return false;

		int last = value.length() - keyword.length();
		for (int start = 0; start <= last; start++) {
			int j = 0;
			while (j < keyword.length() && matchChar(value.charAt(start + j), keyword.charAt(j))) {
				j++;
			}
			if (j == keyword.length())
				return true;
		}
		return false;
	}

	private static boolean matchChar(char valueChar, char keywordChar) {
		if (valueChar == keywordChar)
			return true;
		if (isHangulSyllable(valueChar) && isInitialConsonant(keywordChar))
			return getInitialConsonant(valueChar) == keywordChar;
		return Character.toLowerCase(valueChar) == Character.toLowerCase(keywordChar);
	}

	private static boolean isHangulSyllable(char c) {
		return c >= HANGUL_BEGIN && c <= HANGUL_END;
	}

	private static boolean isInitialConsonant(char c) {
		for (char initial : INITIALS) {
			if (initial == c)
				return true;
		}
		return false;
	}

	private static char getInitialConsonant(char c) {
		return INITIALS[(c - HANGUL_BEGIN) / HANGUL_INITIAL_UNIT];
	}
}
