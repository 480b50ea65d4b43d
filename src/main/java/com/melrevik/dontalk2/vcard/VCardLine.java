/*
 * Parses one vCard content line into a group name, a property name, parameter pairs and a value.
 * The line is read character by character until the first unquoted ':'; everything after that is
 * taken as the value. parse returns null unless both a property name and a value were found.
 */
package com.melrevik.dontalk2.vcard;

import java.util.ArrayList;

public class VCardLine {
    static final String IPHONE_EXCEPTION_STRING = "!$_";// 이 값이 들어간 value 는 처리하지 않음
    
    public String itemName; //예) item1
    public String typeName; //예) ADR 등
    public String value;
    public int androidType = VCard.INVALID_NO;  // setTelAndroidType, setEmailAndroidType 에서 설정함
    /**
     * Each element is {key, value}. The key is upper-cased, or null when the parameter had no '=';
     * the value keeps its case.
     */
    public ArrayList<String[]> subTypeList = new ArrayList<String[]>();
    
    /* '=' -> sub type key
     * ';' -> sub type value
     * ':' -> 이후는 value
    */
    public VCardLine() {
            
    }
    
    /**
     * Worked example: "item1.TEL;TYPE=CELL:010" gives itemName "item1", typeName "TEL",
     * subTypeList [{"TYPE","CELL"}] and value "010".
     */
    public static VCardLine parse(String line){
        VCardLine obj=new VCardLine();
        
        StringBuilder sb=new StringBuilder(); // keyword
        String[] subTypePiece=new String[2];  // sub type 1개 (key, value)
        boolean isEscapeCharter=false;        // '\' 다음 문자를 처리 중인지 여부
        boolean isType=false;                 // 따옴표 안인지 여부
        
        for(int i=0;i<line.length();i++){
            char c=line.charAt(i);
            // An escaped n or N becomes CRLF and any other escaped character is kept literally.
            // This applies only before the ':', because the value is copied raw.
            if(isEscapeCharter){
                if(c=='n'||c=='N'){
                    sb.append("\r\n");
                }else{
                    sb.append(c);
                }
                isEscapeCharter=false;
            }else{
                if(c=='\\'){
                    isEscapeCharter=true;
                }else if((c==';' || c==':') && !isType){   // type 명 또는 sub type 의 값 세팅
                    // The first unquoted ';' or ':' ends the property name. Each one after that
                    // closes a parameter.
                    if(obj.typeName==null){                
                        obj.typeName=sb.toString().toUpperCase();
                    }else{
                        subTypePiece[1]=sb.toString();
                        obj.subTypeList.add(subTypePiece);
                        // A fresh array is needed because the previous one is now held in
                        // subTypeList.
                        subTypePiece=new String[2];
                        subTypePiece[0] = null;
                    }   
                     
                    sb=new StringBuilder();  
                    if(c==':'){          
                        if(i<line.length()-1){  
                            obj.value=line.substring(i+1);
                            if(null != obj.value && (obj.value.contains(IPHONE_EXCEPTION_STRING) || obj.value.isEmpty())){
                                obj.value = null;
                            }
                        }else{
                            // A ':' at the very end gives an empty value, which is kept, so the
                            // line is still returned.
                            obj.value="";    
                        }    

                        break;
                    }                   
                } else if(c=='=' && !isType){   // sub type key 기록
                    subTypePiece[0] = sb.toString().toUpperCase();
                    sb=new StringBuilder();
                } else if(c=='"'){              
                    // Quotes only toggle the mode and are not copied. Inside them, ';', ':' and
                    // '=' are kept as text.
                    isType= !isType;
                } else if(c == '.') {   // itemName (예: item1.TEL)
                    obj.itemName = sb.toString();
                    sb=new StringBuilder();
                }else{
                    sb.append(c);
                }
            }
        }
       
        // Lines whose value was dropped are rejected here, as are lines with no ':' at all.
        if(obj.typeName!=null && obj.value != null){
            return obj;
        }else{
            return null;
        }
    }
}
