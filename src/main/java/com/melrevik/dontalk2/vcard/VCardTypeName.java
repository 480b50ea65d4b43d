package com.melrevik.dontalk2.vcard;

/**
 * vCard 속성(property) 이름. toString() 은 vCard 에 쓰이는 문자열.
 */
public enum VCardTypeName {
    BEGIN("BEGIN"),         // BEGIN:VCARD
    END("END"),             // END:VCARD
    VERSION("VERSION"),     // VERSION:3.0
    N("N"),                 // 구조화된 이름 (성;이름;...)
    FN("FN"),               // 전시 이름
    TEL("TEL"),             // 전화번호
    EMAIL("EMAIL"),         // 이메일 주소
    CHARSET("CHARSET");     // 문자셋 파라미터 (CHARSET=utf-8)

    private final String type;
    private VCardTypeName(String type){
        this.type = type;
    }

    @Override
    public String toString(){
        return this.type;
    }
}
