package com.melrevik.dontalk2.vcard;

/**
 * vCard 확장(X-) 속성 이름. toString() 은 vCard 에 쓰이는 문자열 (예: "X-ABLABEL").
 */
public enum VCardExtensionTypeName {
    X_ABLABEL("X-ABLABEL");   // 사용자 정의 라벨 (item1.X-ABLABEL:...)

    private final String type;
    private VCardExtensionTypeName(String type){
        this.type = type;
    }

    @Override
    public String toString(){
        return this.type;
    }
}
