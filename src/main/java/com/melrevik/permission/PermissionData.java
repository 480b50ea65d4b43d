/*
 * Defines the permission groups used by the permission package. Each PERMISSION constant bundles a
 * PERMISSION_TYPE, the title and description shown in PermissionDialog, and one or more Android
 * permission names that are checked and requested together.
 */
package com.melrevik.permission;

import android.Manifest;

/**
 * 앱에서 사용하는 권한 그룹 정의
 */
public class PermissionData {

    /**
     * 권한의 종류
     * TYPE_REQUIRED_PERMISSION : 앱 시작시 반드시 허용해야 하는 권한 (MainActivity)
     * TYPE_SELECTIVE_PERMISSION : 기능을 사용할 때 요청하는 권한 (checkSelectPermission)
     */
    public enum PERMISSION_TYPE {
        /**
         * Its ordinal, 0, is what PermissionDialog compares setType against, so the order of these
         * two constants must not change.
         */
        TYPE_REQUIRED_PERMISSION,
        TYPE_SELECTIVE_PERMISSION,
    }

    public enum PERMISSION {
        STORAGE(PERMISSION_TYPE.TYPE_REQUIRED_PERMISSION,
                "Storage",
                "Save and send photos, videos and files.",
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),
        PHONE(PERMISSION_TYPE.TYPE_REQUIRED_PERMISSION,
                "Phone",
                "Verify your phone number.",
                Manifest.permission.READ_PHONE_STATE),
        CONTACT(PERMISSION_TYPE.TYPE_REQUIRED_PERMISSION,
                "Contacts",
                "Find friends from your contacts.",
                Manifest.permission.READ_CONTACTS),
        LOCATION(PERMISSION_TYPE.TYPE_SELECTIVE_PERMISSION,
                "Location",
                "Send your location in chats.",
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION),
        MIC(PERMISSION_TYPE.TYPE_SELECTIVE_PERMISSION,
                "Microphone",
                "Record voice messages.",
                Manifest.permission.RECORD_AUDIO),
        CAMERA(PERMISSION_TYPE.TYPE_SELECTIVE_PERMISSION,
                "Camera",
                "Take photos and videos.",
                Manifest.permission.CAMERA),
        /**
         * Shares CAMERA with the CAMERA group and RECORD_AUDIO with MIC, so lists that mix these
         * groups rely on getPermissionNames to drop the repeated names.
         */
        MIC_FOR_CAMCODER(PERMISSION_TYPE.TYPE_SELECTIVE_PERMISSION,
                "Microphone",
                "Record sound with videos.",
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);

        private final PERMISSION_TYPE mType;
        private final String mTitle;
        private final String mDescription;
        /**
         * Holds the varargs array given to the constructor, with at least one name for every
         * constant here.
         */
        private final String[] mPermissions;

        PERMISSION(PERMISSION_TYPE type, String title, String description, String... permissions) {
            mType = type;
            mTitle = title;
            mDescription = description;
            mPermissions = permissions;
        }

        /**
         * 이 항목에 속한 android.Manifest.permission 이름들
         */
        public String[] getPermissions() {
            // Returns a copy, so callers cannot alter the array that the constant keeps for every
            // later use.
            return mPermissions.clone();
        }

        public PERMISSION_TYPE getType() {
            return mType;
        }

        /**
         * 권한안내 팝업에 표시할 이름
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * 권한안내 팝업에 표시할 설명
         */
        public String getDescription() {
            return mDescription;
        }
    }
}
