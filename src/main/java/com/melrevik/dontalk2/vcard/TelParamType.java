package com.melrevik.dontalk2.vcard;

/**
 * VCard matches these by toString(), which is the constant name, not getType(). The two are equal
 * today, so renaming a constant changes which vCard tokens match.
 */
public enum TelParamType {
    /**
     * TYPE - Generic telephone number type
     */
    TYPE("TYPE","Type"),
    HOME("HOME","Home"),              // Telephone used in home context
    WORK("WORK","Work"),              // Telephone used in work context
    OTHER("OTHER","Other"),           // Generic telephone
    VOICE("VOICE","Voice"),           // Voice phone line (default)
    FAX("FAX","Fax"),                 // Facsimile machine
    CELL("CELL","Cell"),              // Cellular telephone
    PAGER("PAGER","Pager"),           // Pager
    BBS("BBS","BBS"),                 // Bulletin Board Service
    MODEM("MODEM","Modem"),           // Modem-equipped telephone
    CAR("CAR","Car"),                 // Telephone located in car
    ISDN("ISDN","ISDN"),              // ISDN service
    VIDEO("VIDEO","Video"),           // Videoconferencing
    MSG("MSG","Message Service"),     // Messaging service/voicemail
    PREF("PREF","Preferred"),         // Preferred # (only one allowed)
    NON_STANDARD("NON_STANDARD","Non-Standard");  // Non-standard
    
    private final String type;
    private final String desc;
    /**
     * desc is only a readable label; matching never uses it.
     */
    private TelParamType(String type, String desc){
        this.type = type;
        this.desc = desc;
    }
    public String getType(){
        return this.type;
    }
    
    public String getDescription(){
        return this.desc;
    }
    
    
}
