/*
 * Holds the parsed lines of one vCard, grouped by property: name, full name, telephone, email and
 * extension lines. It turns each line's TYPE parameters into a display label or an index into the
 * candidate tables. The list fields are created on first add, so list getters return null until
 * then, while the count methods return 0. setTelAndroidType and setEmailAndroidType read
 * extensionObjList for X-ABLABEL lines, so they see only the extensions added before they run. For
 * telephone and email entries, the type-name getters prefer an X-ABLABEL extension sharing the
 * entry's itemName; otherwise they build a label from the supported subtype values.
 */
package com.melrevik.dontalk2.vcard;

import android.content.Context;

import com.melrevik.dontalk2.R;

import java.util.ArrayList;
import java.util.Iterator;

public class VCard {    
    public static final String DEFAULT_CHAR_SET = "utf-8";    
    /**
     * Marks "no candidate matched" in androidType. It is also the initial androidType of every
     * VCardLine, so a line that is never processed keeps this value.
     */
    public static final int INVALID_NO = -1;
    
    // Android 의 Tel param Type
    public static final String[] DISPLAY_SUPPORT_ANDROID_TEL_TYPE =  {TelParamType.HOME.toString(),TelParamType.CELL.toString(),TelParamType.WORK.toString(),TelParamType.FAX.toString()};
    /**
     * getTelTypeName only turns the tel array above (HOME, CELL, WORK, FAX) into label text, and
     * getEmailTypeName only turns this array (INTERNET) into label text; any other subtype value
     * is ignored when building a label.
     */
    public static final String[] DISPLAY_SUPPORT_ANDROID_EMAIL_TYPE = {EmailParamType.INTERNET.toString()};

    //vcard 3.0 의 후보군 타입
    public static final String [] VCARD_V3_0_TEL_TYPE_STRINGS = new String[]{
            "",
        TelParamType.TYPE.toString()+"="+TelParamType.HOME.toString(),
        TelParamType.TYPE.toString()+"="+TelParamType.CELL.toString(),
        TelParamType.TYPE.toString()+"="+TelParamType.WORK.toString(),
        TelParamType.TYPE.toString()+"="+TelParamType.WORK.toString() +";"+ TelParamType.TYPE.toString() +"="+TelParamType.FAX.toString(),            
        TelParamType.TYPE.toString()+"="+TelParamType.HOME.toString() +";"+ TelParamType.TYPE.toString() +"="+TelParamType.FAX.toString(),
            TelParamType.TYPE.toString()+"="+TelParamType.PAGER.toString(),
            "",
            "",
            TelParamType.TYPE.toString()+"="+TelParamType.CAR.toString(),
            "",     
            TelParamType.TYPE.toString()+"="+TelParamType.ISDN.toString(),
            "",
            TelParamType.TYPE.toString()+"="+TelParamType.FAX.toString(),
            TelParamType.TYPE.toString()+"="+TelParamType.VOICE.toString(),
            "",     		        
            "",
            TelParamType.TYPE.toString()+"="+TelParamType.WORK.toString() +";"+ TelParamType.TYPE.toString() +"="+TelParamType.CELL.toString(),
            TelParamType.TYPE.toString()+"="+TelParamType.WORK.toString() +";"+ TelParamType.TYPE.toString() +"="+TelParamType.PAGER.toString(),
            "",     
            ""
            };
             
    //vcard 3.0 의 후보군 타입
    public static final String [][] VCARD_V3_0_TEL_TYPE_COMPARE = new String[][]{
			{""},
			{TelParamType.HOME.toString()},
			{TelParamType.CELL.toString()},
			{TelParamType.WORK.toString()},
			{TelParamType.WORK.toString() , TelParamType.FAX.toString()},
			{TelParamType.HOME.toString() ,TelParamType.FAX.toString()},	
			{TelParamType.PAGER.toString()},
			{""},
			{""},
			{TelParamType.CAR.toString()},
			{""},     
			{TelParamType.ISDN.toString()},
			{""},
			{TelParamType.FAX.toString()},
			{TelParamType.VOICE.toString()},
			{""},     		        
			{""},
			{TelParamType.WORK.toString(),TelParamType.CELL.toString()},
			{TelParamType.WORK.toString(),TelParamType.PAGER.toString()},
			{""},     
			{""}
    };

    //vcard 3.0 의 후보군 타입
    public static final String [] VCARD_V3_0_EMAIL_TYPE_STRINGS = new String[]{
        "",
        "TYPE=INTERNET;TYPE=HOME",
        "TYPE=INTERNET;TYPE=WORK",
        "",
        "TYPE=INTERNET;TYPE=WORK"
        };    
    
    //vcard 3.0 의 후보군 타입        
    public static final String [][] VCARD_V3_0_EMAIL_TYPE_COMPARE = new String[][]{
			{""},
			{EmailParamType.HOME.toString()},
			{EmailParamType.WORK.toString()},
			{""},
			{""},	
        };    
     
    //VCard 생성을 위해 각 항목별 VCard의 속성별 Object
    VCardLine nameObj;    
    /**
     * A second call to addFullNameObj, like addNameObj, replaces the stored line rather than
     * adding one.
     */
    VCardLine fullNameObj;
    /**
     * Created lazily by the add methods; insertion order is the index that getTelNumber,
     * getTelTypeName, getEmailAddress and getEmailTypeName take.
     */
    ArrayList<VCardLine> telObjList;
    ArrayList<VCardLine> emailObjList;  
    ArrayList<VCardLine> extensionObjList;
    
    /**
     * Overwrites any earlier name line; only the last one added is kept.
     */
    public void addNameObj(VCardLine name) {
        nameObj = name;
    }
    
    public void addFullNameObj(VCardLine fullName) {
        fullNameObj = fullName;
    }
    
    /**
     * Creates the list on first use, so telObjList stays null for a card with no TEL lines.
     */
    public void addTelObj(VCardLine tel) {
        if (telObjList == null) {
            telObjList = new ArrayList<VCardLine>();
        }
        telObjList.add(tel);
    }

    public void addEmailObj(VCardLine email) {
        if (emailObjList == null) {
            emailObjList = new ArrayList<VCardLine>();
        }
        emailObjList.add(email);
    }
    
    /**
     * Extension lines are matched to tel and email entries by itemName, so they may be added
     * before or after those entries.
     */
    public void addExtensionObj(VCardLine ext) {
        if(extensionObjList == null){
            extensionObjList = new ArrayList<VCardLine>();
        }
        extensionObjList.add(ext);
    }
    
    public VCardLine getNameObj(){
        return nameObj;
    }
    
    public VCardLine getFullNmaeObj(){        
        return fullNameObj;
    }
    
    public ArrayList<VCardLine> getTelObjList() {
        return telObjList;
    }
    
    public ArrayList<VCardLine> getEmailObjList() {
        return emailObjList;
    }
  
    
    
    /**
     * Counts zero when no telephone line was ever added, so callers can loop without a null check.
     */
    public int getTelListCount(){
        if(null == telObjList){
            return 0;
        }
        return telObjList.size();
    }
    
    public int getEmailListCount(){
        if(null == emailObjList){
            return 0;
        }
        return emailObjList.size();
    }
    
    public ArrayList<VCardLine> getExtensionObjList() {
        return extensionObjList;
    }
    
    /**
     * Splits the structured name value on ';'. For example, "A;B;;;" gives {"A","B"}, because
     * String.split drops trailing empty pieces. The method returns null if there is no name line
     * or its value is null or empty.
     */
    public String[] getName(){
        if(nameObj == null){
            return null;
        }
        String str = nameObj.value;
        if(str == null || str.isEmpty()){
            return null;
        }
        String[] nameArray = str.split(";");  // 이름 리스트로 뿌림
        return nameArray;
    }
    
    /**
     * Returns null when no full-name line exists or its value is empty; otherwise it returns the
     * value unchanged.
     */
    public String getFullName(){
        if(fullNameObj == null){
            return null;
        }
        String str = fullNameObj.value;
        if(str.isEmpty()){
            return null;
        }
        return str;
    }
    
    /**
     * 
     * @param context
     * @param index
     * @return 전화번호 타입 전시명, context 가 없거나 index 에 해당하는 항목이 없으면 null
     * 
     * X-ABLABEL 이 있으면 그 라벨을, 없으면 안드로이드가 전시 가능한 type 을 조합한 이름을 돌려준다.
     */
    public String getTelTypeName(Context context, int index){
        // Each guard returns null instead of throwing: no context, no telephone list, an index at
        // or past the end, or a null entry.
        if(context == null){
            return null;
        }
        
        if(getTelListCount() == 0){
            return null;
        }
        
        if(getTelListCount() <= index){
            return null;
        }
        
        if(telObjList.get(index) == null){
            return null;
        }
        
        // This is the fallback label. The steps below either return an X-ABLABEL value instead or
        // append supported type names to it.
        String strTypeName = context.getString(R.string.dontalk_other);  // default
        VCardLine tel = telObjList.get(index);
        ArrayList<String[]> subTypeList = null;
        
        // An extension line with the same itemName (for example item1) and type X-ABLABEL wins at
        // once. Its value is returned as the label with no further processing.
        if(extensionObjList != null && extensionObjList.size() > 0){
            for(VCardLine obj : extensionObjList){
                if(obj.itemName != null && obj.itemName.equals(tel.itemName)){
                    if(obj.typeName != null && obj.typeName.equals(VCardExtensionTypeName.X_ABLABEL.toString())){
                        strTypeName = obj.value;
                        return strTypeName;
                    }
                }
            }
        }
        
        // checkIndexList is not cleared between subtypes, so earlier matches are added again on
        // each pass. For TYPE=WORK;TYPE=FAX, subTypeNameListSwap ends as WORK, WORK, FAX. The
        // contains check further down keeps the repeated WORK out of the label.
        ArrayList<String> subTypeNameListSwap = new ArrayList<String>();
        ArrayList<Integer> checkIndexList = new ArrayList<Integer>();
        // vcard 을 체크
        subTypeList = tel.subTypeList;
        for(String[] subtype:subTypeList){
            for(int i=0;i<DISPLAY_SUPPORT_ANDROID_TEL_TYPE.length;i++){
                if(DISPLAY_SUPPORT_ANDROID_TEL_TYPE[i].equals(subtype[1])){
                    checkIndexList.add(i);
                }
            }
            
            if(checkIndexList.size() > 0){
                for(int i:checkIndexList){
                    if(i != INVALID_NO){
                        if(DISPLAY_SUPPORT_ANDROID_TEL_TYPE.length > i ){
                            subTypeNameListSwap.add(DISPLAY_SUPPORT_ANDROID_TEL_TYPE[i]);
                        }
                    }
                }
                
            }
        }
        
        // FAX is held back and appended last with a space. Any other name is appended straight
        // after the current label unless the label already contains it. If the first collected
        // name equals EmailParamType.OTHER's string, no non-FAX names are appended. Tracing WORK,
        // WORK, FAX: the first WORK is appended, the second is skipped, and " FAX" is added at the
        // end.
        boolean isFaxAppend = false;
        for (int i=0;i<subTypeNameListSwap.size();i++){
            if(TelParamType.FAX.toString().equals(subTypeNameListSwap.get(i))){
                isFaxAppend = true;               
            }else{
                if(EmailParamType.OTHER.toString().equals(subTypeNameListSwap.get(0))){
                    // nothing to do
                }else if (strTypeName !=null && strTypeName.contains(subTypeNameListSwap.get(i))) {
                    // nothing to do
                }else{
                    strTypeName += subTypeNameListSwap.get(i);
                }
            }
        }
        
        if(isFaxAppend){
            strTypeName += " " + TelParamType.FAX.toString();
        }        
        
        // Every occurrence of EmailParamType.OTHER's string is removed, but only when the label is
        // longer than that string. A label made only of that string is returned unchanged.
        if ((EmailParamType.OTHER.toString().length() < strTypeName.length()) && strTypeName.contains(EmailParamType.OTHER.toString())) {
            strTypeName = strTypeName.replace(EmailParamType.OTHER.toString(), "");
        }
        return strTypeName;       
    }
    
    /**
     * Returns null for a missing list, an index past the end, or a null entry. Otherwise it
     * returns the raw value text that parse stored.
     */
    public String getTelNumber(int index) {
        if(telObjList == null || telObjList.size() == 0){
            return null;
        }
        
        if(telObjList.size() <= index){
            return null;
        }
        
        String strNumber = null;
        VCardLine tel = telObjList.get(index);
        if(tel != null){
            strNumber = tel.value;
        }

        return strNumber;
    }
    
    /**
     * Follows the same steps as getTelTypeName, with the same X-ABLABEL preference and the same
     * OTHER stripping, but without FAX handling. Only INTERNET can be collected from the subtypes.
     */
    public String getEmailTypeName(Context context, int index){
        if(context == null || emailObjList == null || emailObjList.size() <= index ||  emailObjList.get(index) == null){
            return null;
        }
        String strTypeName = context.getString(R.string.dontalk_other);
        VCardLine email = emailObjList.get(index);
        ArrayList<String[]> subTypeList = null;
        
        if(extensionObjList != null && extensionObjList.size() > 0){
            for(VCardLine obj : extensionObjList){
                if(obj.itemName != null && obj.itemName.equals(email.itemName)){
                    if(obj.typeName != null && obj.typeName.equals(VCardExtensionTypeName.X_ABLABEL.toString())){
                        strTypeName = obj.value;
                        return strTypeName;
                    }
                }
            }
        }      
  
        // As in getTelTypeName, checkIndexList accumulates across subtypes; the contains check
        // stops INTERNET from being appended twice.
        ArrayList<String> subTypeNameListSwap   = new ArrayList<String>();
        ArrayList<Integer> checkIndexList = new ArrayList<Integer>();
        
        // vcard 을 체크
        subTypeList = email.subTypeList;
        for(String[] subtype:subTypeList){
            for(int i=0;i<DISPLAY_SUPPORT_ANDROID_EMAIL_TYPE.length;i++){
                if(DISPLAY_SUPPORT_ANDROID_EMAIL_TYPE[i].equals(subtype[1])){
                    checkIndexList.add(i);
                }
            }
            
            if(checkIndexList.size() > 0){
                for(int i:checkIndexList){
                    if(i != INVALID_NO){
                        if(DISPLAY_SUPPORT_ANDROID_EMAIL_TYPE.length > i ){
                            subTypeNameListSwap.add(DISPLAY_SUPPORT_ANDROID_EMAIL_TYPE[i]);
                        }
                    }
                }
                
            }
        }
        
        
        for(int i=0;i<subTypeNameListSwap.size();i++){
            if(EmailParamType.OTHER.toString().equals(subTypeNameListSwap.get(0))){
                // nothing to do
            }else if (strTypeName !=null && strTypeName.contains(subTypeNameListSwap.get(i))) {
                // nothing to do
            }else{
                strTypeName += subTypeNameListSwap.get(i);
            }
        }
        
        if ((EmailParamType.OTHER.toString().length() < strTypeName.length()) && strTypeName.contains(EmailParamType.OTHER.toString())) {
            strTypeName = strTypeName.replace(EmailParamType.OTHER.toString(), "");
        }
        return strTypeName;
    }
    
    /**
     * Uses the same bounds rules as getTelNumber: null for a missing list, an index past the end,
     * or a null entry.
     */
    public String getEmailAddress(int index){
        if(emailObjList == null || emailObjList.size() == 0 || emailObjList.size() <= index){
            return null;
        }
        String strAddress = null;
        VCardLine email = emailObjList.get(index);
        if(email != null){
            strAddress = email.value;
        }
        return strAddress;
    }
    
    /**
     * 각 전화번호 항목의 TYPE 값들을 vcard 3.0 후보군과 비교해 androidType 을 설정한다.
     * X-ABLABEL 이 있으면 0 으로 두되, 후보군과 모두 일치하는 항목이 있으면 그 위치가 우선한다.
     * 일치하는 후보가 없으면 INVALID_NO.
     */
    public void setTelAndroidType(){
        // Does nothing when no telephone line was added; otherwise it sets androidType on every
        // entry that is non-null and has a value.
        if(telObjList == null){
            return;
        }
        
        ArrayList<String[]> subTypeList = null;
        ArrayList<String> subTypeListSwap;
        VCardLine tmp = null;
        // The result is recomputed from INVALID_NO for each line. Entries that are null or have a
        // null value are skipped and keep their previous androidType.
        for(int i=0;i<telObjList.size();i++){
            int iAndroidType = INVALID_NO;
            tmp = telObjList.get(i);  // vcard line
            if(tmp != null){
                if(tmp.value != null){
                    subTypeList = tmp.subTypeList;
                    subTypeListSwap = new ArrayList<String>();
                    // Only parameters whose key is exactly TYPE are kept. A bare parameter such as
                    // ";CELL" has a null key, so it does not count.
                    for(String[] subtype:subTypeList){
                        if(TelParamType.TYPE.toString().equals(subtype[0])){
                            subTypeListSwap.add(subtype[1]); // 예) CELL 
                        }
                    }
                    
                    // 사용자 정의 라벨(X-ABLABEL)이 있는지 확인
                    if(tmp.itemName != null && !tmp.itemName.isEmpty() &&  extensionObjList != null && extensionObjList.size() > 0){
                        // An X-ABLABEL extension sharing the itemName sets 0. A full candidate
                        // match below still overwrites it.
                        for(VCardLine obj : extensionObjList){
                            if(tmp.itemName.equals(obj.itemName)){
                                if(VCardExtensionTypeName.X_ABLABEL.toString().equals(obj.typeName)){
                                    iAndroidType = 0;
                                    break;
                                }
                            }
                        }
                    }
                    
                    boolean isInconsist;
                    // A candidate matches when it has the same number of entries and every
                    // collected key appears in it, in any order. For TYPE=WORK;TYPE=FAX, the keys
                    // WORK and FAX have size 2. Rows 0 to 3 fail the size or membership test. Row
                    // 4 {WORK,FAX} holds both keys, so androidType becomes 4. Row order therefore
                    // decides which index a line gets.
                    for(int j=0;j<VCARD_V3_0_TEL_TYPE_COMPARE.length;j++){
                        isInconsist = false;
                        
                        // sub Type 갯수 비교
                        if(subTypeListSwap.size() != VCARD_V3_0_TEL_TYPE_COMPARE[j].length){
                            // A count mismatch rejects this row without comparing entries.
                            isInconsist = false;
                        }else{
                            for(int k=0;k<subTypeListSwap.size();k++){  //(key 값)                             
                                boolean isKey = false;
                                for(int l=0;l<VCARD_V3_0_TEL_TYPE_COMPARE[j].length;l++){   // 3.0에서 정의한 값          
                                	if(VCARD_V3_0_TEL_TYPE_COMPARE[j][l].equals(subTypeListSwap.get(k))){  //3.0에서 정의한 멤버(key 값)와 비교									                         
                                        isKey = true; // key 가 있었으므로 다음 포지션의 key 를 찾아서 비교
                                        break;
                                    }
                                }
                                
                                // One key missing from this row rejects the row; the remaining
                                // keys are not checked.
                                if(!isKey){
                                    isInconsist = false;
                                	break;   // 3.0에서 정의 되지 않은 key 이므로 다음 후보 확인                                       
                                }
                                
                                // The last key also passed, so every key belongs to this row.
                                if(k == subTypeListSwap.size()-1){
                                    isInconsist = true;
                                }
                            }
                            
                            // The first matching row wins, and later rows are not tried.
                            if(isInconsist){
                                iAndroidType = j;
                                break;    // 동일한 값을 가지므로 중단
                            }
                        }    
                    }
                    
                    // Stores the index into VCARD_V3_0_TEL_TYPE_COMPARE, or 0 for a label-only
                    // line, or INVALID_NO.
                    tmp.androidType = iAndroidType;
                }
            }
        }
    }
    
    /**
     * Differs from setTelAndroidType in two ways. One collected key found in a row is enough, with
     * no count check. The row loop never stops early, so the highest matching row index is kept.
     * For keys X and Y where only Y appears in row 2, androidType becomes 2.
     */
    public void setEmailAndroidType(){
        if(emailObjList == null){
            return;
        }
        
        ArrayList<String[]> subTypeList = null;
        ArrayList<String> subTypeListSwap;
        VCardLine tmp = null;
        for(int i=0;i<emailObjList.size();i++){
            int iAndroidType = INVALID_NO;
            tmp = emailObjList.get(i);  // vcard line
            if(tmp != null){
                if(tmp.value != null){

                    subTypeList = tmp.subTypeList;
                    subTypeListSwap = new ArrayList<String>();
                    for(String[] subtype:subTypeList){
                        if(TelParamType.TYPE.toString().equals(subtype[0])){
                            subTypeListSwap.add(subtype[1]);
                        }
                    }
                    
                    // 사용자 정의 라벨(X-ABLABEL)이 있는지 확인
                    if(tmp.itemName != null && !tmp.itemName.isEmpty() &&  extensionObjList != null && extensionObjList.size() > 0){
                        for(VCardLine obj : extensionObjList){
                            if(tmp.itemName.equals(obj.itemName)){
                                if(VCardExtensionTypeName.X_ABLABEL.toString().equals(obj.typeName)){
                                    iAndroidType = 0;
                                    break;
                                }
                            }
                        }
                    }
                    
                    // key 하나라도 일치하는 후보가 있으면 그 위치로 설정 (뒤쪽 후보가 우선)
                    for(int j=0;j<VCARD_V3_0_EMAIL_TYPE_COMPARE.length;j++){
                       // The inner break only ends the key scan for this row; the outer loop still
                       // goes on to the next row.
                       for(int k=0;k<subTypeListSwap.size();k++){  //(key 값)                             
                            boolean isKey = false;
                            for(int l=0;l<VCARD_V3_0_EMAIL_TYPE_COMPARE[j].length;l++){   // 3.0에서 정의한 값                         
                                    if(VCARD_V3_0_EMAIL_TYPE_COMPARE[j][l].equals(subTypeListSwap.get(k))){  //3.0에서 정의한 멤버(key 값)와 비교                                               
                                    isKey = true;
                                    break;
                                }
                            }
                            
                            if(isKey){
                                iAndroidType = j;
                                break;
                            }
                        }
                    }
                    
                    // Stores the last matching row of VCARD_V3_0_EMAIL_TYPE_COMPARE, or 0 for a
                    // label with no match, or INVALID_NO.
                    tmp.androidType = iAndroidType;
                }
            }
        }
    }    
}
