package com.melrevik.dontalk2.vcard;

/**
 * vCard 버전. getVersion() / toString() 은 VERSION 속성의 값 (예: "3.0").
 */
public enum VCardVersion {
    V3_0("3.0");

    private final String version;
    private VCardVersion(String version){
        this.version = version;
    }

    public String getVersion(){
        return this.version;
    }

    @Override
    public String toString(){
        return this.version;
    }
}
