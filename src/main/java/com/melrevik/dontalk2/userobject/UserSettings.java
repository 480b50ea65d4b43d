package com.melrevik.dontalk2.userobject;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and constant values for the user content provider. The strings are the stored
 * column keys, so renaming one breaks existing rows and every query that uses it.
 */
public class UserSettings {
    
    
    /**
     * Users Table 을 위한 BaseColumn
     */
    public interface BaseUserColumns extends BaseColumns {
        
        /**
         * The content:// style URL for this table
         */
        final static Uri CONTENT_URI = Uri.parse("content://com.melrevik.dontalk2.user");
        
        // brinicle 계열 아이디
        public static final int USER_IDTYPE_BRINICLE = 0;
        
        // dontalk 계정
        public static final int USER_IDTYPE_DONTALK = 1;
        
        // 서브계정
        public static final int USER_IDTYPE_SUBACCOUNT = 2;
                
        // none 계정
        public static final int USER_IDTYPE_NONE = 3;
        
        // admin 관리자 계정 아이디
        public static final int USER_IDTYPE_ADMIN = 4;
        
        // reserved
        public static final int USER_IDTYPE_RESERVED_1 = 5;
        /**
         * Values 5 to 8 are held back. A new id type must use a number not already taken here,
         * because the int is what gets stored.
         */
        public static final int USER_IDTYPE_RESERVED_2 = 6;
        public static final int USER_IDTYPE_RESERVED_3 = 7;
        public static final int USER_IDTYPE_RESERVED_4 = 8;
        
        // 사용자 정보가 속한 컨테이너 구분 (친구, 나, 서브계정)
        final static String CONTAINER = "container";
        /**
         * Stored as ints in the container column. FRIEND is 0 and ME is 1, so the declared order
         * does not follow the numbers, and renumbering changes how saved rows are read.
         */
        final static int USER_CONTAINER_ME 		= 1;
        final static int USER_CONTAINER_FRIEND 	= 0;
        final static int USER_CONTAINER_SUB		= 2;
        
        /**
         * Value kept in the PUBLIC_PROFILE_FLAG column; only 0 and 1 are defined.
         */
        public static final int USER_PUBLIC_PROFILE_FLAG_NOT_USE = 0;    // 공개 프로파일을 사용하지 않음
        public static final int USER_PUBLIC_PROFILE_FLAG_USE = 1;        // 공개 프로파일을 사용함
        
    }

    /**
     *  sub interface
     *  User table 정의
     *
     */
    public static final class User implements BaseUserColumns {
        
        
        /**
         * The content:// style URL for this table
         */
        final static Uri CONTENT_URI_USERS = Uri.parse(CONTENT_URI + "/users?notify=fasle");
        
        /**
         * 지정한 ROWID 의 사용자 URI 를 반환
         */
        static Uri getContentUri(long ROWID, boolean notify) {
            // The row id becomes a path segment and the boolean is concatenated as the text "true"
            // or "false". For example, row 7 with notify off gives ".../users/7?notify=false".
            return Uri.parse(CONTENT_URI + "/users/" + ROWID + "?notify=" + notify);
        }

        /**
         * Marked as the unique pk number of a user row.
         */
        public final static String USER_IDX = "useridx";  // pk unique no
        public final static String USER_NAME = "username";
        public final static String EMAIL = "email";
        public final static String PHONENO_FOR_COMPARE = "phoneNoForCompare";
        // autoRegFriend 로 들어온 친구인지 여부
        public final static String AUTO_REG_FLAG = "autoRegFriendFlag";
                
        // 연락처 변경시 업데이트 date
        public final static String CONTACT_SYNC_DATE = "contactSynchDate";
        
        public final static String MAIN_ACCOUNT_PHONE_NO = "mainAccountPhoneNo";
        
        
        // 탈퇴 여부 Flag
        public final static String DROPOUT_FLAG = "isDropOut";
        
    
        // 사용자 아이디
        public final static String USER_ID = "userId";
        
        // 서버로부터 발급 받은 token
        public static final String USER_TOKEN = "userToken";
        
        // 인증정보
        public final static String CERTI_KEY = "certi";
        
        // 사용자 아이디 타입
        public static final String ID_TYPE = "idType";
        
        // Phone no
        public static final String PHONENO = "phoneNo";
        
        // 사용자가 변경한 이름을 대변하는 필드
        public final static String EDITED_NAME = "editedName";
        
        // 사용자 정보 등의 업데이트 날자
        public static final String UPDATE_TIME = "updateTime";
        
        // 친구의 계정 active 여부
        public static final String ACTIVE_ACCOUNT_FLAG = "isActive";
        
        public static final String SEARCH_ID = "searchID";
        public static final String NEW_SEARCH_ID = "newSearchID";
                
        // 임시 계정 여부
        public final static String TEMP_ACCOUNT_FLAG = "isTempAccount";
        
        // 친구 상태 플래그
        public static final String FRIEND_FLAG = "friendFlag";
        
        // 검색결과에 나오지 않도록 설정하는 플래그
        public static final String FRIEND_ADDABLE = "friendAddable";
        
        // 사용자의 공개 프로파일의 프로파일 메시지
        public final static String PROFILE_MESSAGE = "profileMessage";
        // 각 사용자가 공개 프로파일을 검색 가능한지 여부를 설정하는 곳
        public static final String PROFILE_SEARCH_FLAG = "profileSearchFlag";
        
        // 공개프로파일 사용 플래그
        public static final String PUBLIC_PROFILE_FLAG = "publicProfileFlag";
        
        // 서브계정 프로파일의 프로파일 메시지와 사진을 저장하기 위한 칼럼
        public static final String CUSTOM_PROFILE_KEY = "customProfileKey";
        
        // 사용자의 프로파일 사진을 저장하기 위한 칼럼
        public final static String PROFILE_PHOTO = "profilePhotoKey";          
        /**
         * Thumbnail key column kept next to PROFILE_PHOTO; the two are separate columns and are
         * updated independently.
         */
        public static final String PROFILE_THUMBNAIL_PHOTO = "profileThumbnailPhotoKey";
        
        // 사용자의 공개 프로파일을 서버로부터 받은 원 Object Array 를 저장 
        public static final String PUBLIC_PROFILE = "publicProfile";
        // 가져온 공개프로파일의 업데이트 시간
        public final static String UPDATED_NOTIFICATION_TIME = "updatedNotiTime";
        public final static String MULTI_PROFILE = "multiProfile";
        
        
        // UI 전시를 위한 컬럼
        public final static String DISPLAY_CONTROL = "dispCtrl";
        
        /**
         * Group Type
         */
        public final static String FRIENDS_NEW  ="newFriends";    // New friends
        /**
         * The group type names are plain string keys compared as text. FRIENDS_DELETE and
         * FRIENDS_DELETED differ by one letter and are different keys.
         */
        public final static String FRIENDS_BLOCK="blockFriends";    // Block friends
        public final static String FRIENDS_DELETE="deleteFriends";    // Delete friends
        public final static String FRIENDS_HIDDEN="hideFriends";    // Hidden
        public final static String FRIENDS_ADD   ="addFriends";    // Add friends(All)
        public final static String FRIENDS_SYNC  ="syncFriends";    // Sync friends
        public final static String FRIENDS_DELETED="deletedFriends";    // 삭제된 친구
        public final static String FRIENDS_FAVORITE = "favoriteFriends";
        
        public final static String SUBACCOUNTS   ="subAccounts";    // subAccount
                
        public final static String FRIENDS       = "friends"; // 전체친구
    }
}
