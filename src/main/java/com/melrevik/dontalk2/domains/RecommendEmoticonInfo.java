package com.melrevik.dontalk2.domains;

/*
 * 추천 이모티콘 목록 응답 (/getAvailablePackage/emoticonList 의 contents).
 * DontalkStoreService.requestGetRecommendPackageInfo 의 응답 타입으로만 쓰이며,
 * 멤버를 읽는 곳은 없다.
 */
public class RecommendEmoticonInfo {
}
