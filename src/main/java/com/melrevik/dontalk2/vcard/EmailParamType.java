package com.melrevik.dontalk2.vcard;

/**
 * EMAIL 속성의 TYPE 파라미터 값. toString() 은 vCard 에 쓰이는 문자열.
 */
public enum EmailParamType {
    INTERNET("INTERNET"),   // Internet addressing type (default)
    HOME("HOME"),           // Email used in home context
    WORK("WORK"),           // Email used in work context
    OTHER("OTHER");         // Generic email

    private final String type;
    private EmailParamType(String type){
        this.type = type;
    }

    @Override
    public String toString(){
        return this.type;
    }
}
