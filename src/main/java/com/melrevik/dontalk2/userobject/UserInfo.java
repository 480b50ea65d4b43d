/*
 * Holds one user's profile, account and friend-list data for the app and works out what to show
 * for that user. Most display getters (name, message, photo keys, multi-profile list) first test
 * for a public-profile view. That view applies when publicProfileFlag equals MAX_PUBLIC_PROFILE,
 * the signed-in user's useridx is known and differs from this one, and friendFlag is false. In
 * that case the getters read the parsed public profile; otherwise they read the user's own fields
 * or multi-profile list. The setters for phoneNo, multiProfile and publicProfile also rebuild
 * in-memory derived values, which updateUserInfoMemoryOnlyValues can recompute from the raw
 * strings. Phone numbers are revealed only for sync friends or for the signed-in user themself.
 */
package com.melrevik.dontalk2.userobject;

import android.content.ContentValues;
import android.content.Context;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.ItemInfo;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.CountryCodeSelector;
import com.melrevik.dontalk2.tools.Utils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The string and list getters substitute "" or a fresh empty ArrayList for null, so callers can
 * skip null checks. Elements added to such a fresh list are not kept, because the field stays
 * null.
 */
public class UserInfo extends ItemInfo {

    /**
     * Upper bound on multiProfileList entries, checked by checkPossibleAddMultiProfile.
     */
    public static final int MAX_MULTI_PROFILE = 6;
    /**
     * Also the publicProfileFlag value that turns on the public-profile view in the display
     * getters. Any other flag value shows the user's own data instead.
     */
    public static final int MAX_PUBLIC_PROFILE = 1;

    /**
     * Stays null until setUseridx or putAll assigns it. While null, reqDefaultProfile returns at
     * once, and the self-comparison in the display getters treats this user as someone other than
     * the signed-in user.
     */
    private String useridx = null;
    private String userToken;
    private String userId;
    private String profilePhotoKey;
    private String profileThumbnailPhotoKey;

    private String profileMessage;
    private String phoneNo;
    private String username;
    /**
     * Stored unchanged by onAddToDatabase and copied by putAll; nothing in this class reads its
     * value.
     */
    private int idType = 3;
    private boolean autoRegFriendFlag = true;
    private String email;
    private String certi;
    private String contactSynchDate;
    /**
     * These id lists are written comma-joined by onAddToDatabase. When sync is true, putAll copies
     * them by reference, so both instances then share the same list objects.
     */
    private List<String> subAccounts;
    private List<String> friends;
    private List<String> hideFriends;
    private List<String> favoriteFriends;
    private String searchID;
    private boolean profileSearchFlag = true;
    private List<String> deleteFriends;
    private List<String> deletedFriends;
    private List<String> newFriends;
    private List<String> blockFriends;
    private List<String> syncFriends;
    private List<String> addFriends;
    /**
     * Raw stored multi-profile string. multiProfileList is parsed from it by setMultiProfile and
     * is never written to the database.
     */
    private String multiProfile;
    /**
     * Raw stored public-profile string. publicProfileObject is parsed from it by setPublicProfile
     * and is never written to the database.
     */
    private String publicProfile;
    private List<MultiProfile> multiProfileList;
    private PublicProfile publicProfileObject;

    /**
     * The default equals MAX_PUBLIC_PROFILE, so a new instance for another, non-friend user shows
     * its public profile until the flag is set to something else.
     */
    private int publicProfileFlag = MAX_PUBLIC_PROFILE; // 1
    private boolean friendFlag = true;
    private String editedName;
    /**
     * Digits-only form of phoneNo, rebuilt by updatePhoneNoForCompare whenever setPhoneNo runs.
     * setPhoneNoWithoutMakeCompare leaves it unchanged.
     */
    private String phoneNoForCompare;
    private int container;
    private List<String> dispCtrl;
    private boolean isDropOut = false;
    private boolean isTempAccount = false;
    private String mainAccountPhoneNo;
    private long updateTime = 0;
    private long updatedNotiTime = 0;
    /**
     * When false, getProfileMessage returns "" and getUserName can substitute the inactive-account
     * string for an empty name.
     */
    private boolean isActive = true;
    /**
     * Regex that matches any single non-digit; replaceAll with "" keeps only the digits.
     */
    final String COMPARE_FOR_NUMBER_PATTERN = "[^0-9]";
    /**
     * Held in memory only: onAddToDatabase and putAll do not touch it.
     */
    private String phoneBookName = null;
    private boolean friendAddable = true;

    public UserInfo() {

    }

    public boolean isProfileSearchFlag() {
        return profileSearchFlag;
    }

    public void setSearchID(String value) {
        searchID = value;
    }

    public String getSearchID() {
        return searchID;
    }

    /**
     * A null or empty value clears the parsed list. The getDefault*Key methods then fall back to
     * the legacy photo keys through getOldProfileValueToMultiProfile.
     */
    protected void setMultiProfile(String value) {
        multiProfile = value;
        if (multiProfile != null && multiProfile.length() > 0) {
            multiProfileList = UserInfoManager.inst().convertMultiProfileToList(multiProfile);
        } else {
            multiProfileList = null;
        }
    }

    public String getMultiProfile() {
        return multiProfile;
    }

    /**
     * In the public-profile view this returns the public profile's photo list, or null if none was
     * parsed. Otherwise it returns the user's own list, which may be null, or may hold the single
     * legacy entry that a getDefault*Key call appended.
     */
    public List<MultiProfile> getMultiProfileList() {
        if (publicProfileFlag == MAX_PUBLIC_PROFILE &&
            UserInfoManager.inst().getMyUserInfo().useridx() != null &&
            !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) &&
            friendFlag == false)
        {
            if (publicProfileObject != null)
                return publicProfileObject.photo;
            else
                return null;
        } else {
            return multiProfileList;
        }
    }

    /**
     * A null or empty value clears publicProfileObject, and the public-profile getters then return
     * null.
     */
    protected void setPublicProfile(String value) {
        publicProfile = value;
        if (publicProfile != null && publicProfile.length() > 0) {
            publicProfileObject = UserInfoManager.inst().convertPublicProfileToList(publicProfile);
        } else {
            publicProfileObject = null;
        }
    }

    public String getPublicProfile() {
        return publicProfile;
    }
    public PublicProfile getPublicProfileObject() { return publicProfileObject; }
    /**
     * Each of these returns null when no public profile was parsed. Callers such as getUsername
     * and getProfileMessage then fall back to the user's own value.
     */
    public List<MultiProfile> getPublicProfilePhotoList() {
        if (publicProfileObject == null) return null;
        return publicProfileObject.photo;
    }
    public String getPublicProfileName() {
        if (publicProfileObject == null) return null;
        return publicProfileObject.name;
    }
    public String getPublicProfileMessage() {
        if (publicProfileObject == null) return null;
        return publicProfileObject.message;
    }

    protected void setPublicProfileFlag(int value) {
        publicProfileFlag = value;
    }

    public int getPublicProfileFlag() {
        return publicProfileFlag;
    }

    protected void setFriendFlag(boolean value) {
        friendFlag = value;
    }

    public boolean isFriendFlag() {
        return friendFlag;
    }

    protected void setProfileSearchFlag(boolean value) {
        profileSearchFlag = value;
    }

    /**
     * Returns "" until setPhoneNo or updatePhoneNoForCompare has run with a non-empty number.
     */
    public String getPhoneNoForCompare() {
        if (phoneNoForCompare == null)
            return "";
        return phoneNoForCompare;
    }

    public int getContainer() {
        return container;
    }

    protected void setContainer(int value) {
        container = value;
    }

    public String getEditedName() {
        return editedName;
    }

    protected void setEditedName(String value) {
        editedName = value;
    }

    public List<String> getDispCtrl() {
        return dispCtrl;
    }

    protected void setDispCtrl(List<String> value) {
        dispCtrl = value;
    }

    public boolean isDropOut() {
        return isDropOut;
    }

    protected void setIsDropOut(boolean value) {
        isDropOut = value;
    }

    public boolean isTempAccount() {
        return isTempAccount;
    }

    protected void setIsTempAccount(boolean value) {
        isTempAccount = value;
    }

    /**
     * A value containing a dot is run through Global.Int and back to a string. Other values,
     * including null and "", are stored as given. putAll assigns useridx directly and skips this
     * conversion.
     */
    protected void setUseridx(String value) {
        if (value != null && value.length() > 0 && value.contains(".")) {
            useridx = String.valueOf(Global.Int(value));
        } else {
            useridx = value;
        }
    }

    public String getUserToken() {
        if (userToken == null) {
            return "";
        }
        return userToken;
    }

    protected void setUserToken(String value) {
        userToken = value;
    }

    public String getUserAccount() {
        if (userId == null) {
            return "";
        }
        return userId;
    }

    /**
     * Writes the userId field, which getUserAccount reads and onAddToDatabase stores under
     * "userId".
     */
    public void setUserAccount(String value) {
        userId = value;
    }

    protected String getProfilePhotoKey() {
        if (profilePhotoKey == null) {
            return "";
        }
        return profilePhotoKey;
    }

    protected void setProfilePhotoKey(String value) {
        profilePhotoKey = value;
    }

    public String getProfileThumbnailPhotoKey() {
        if (profileThumbnailPhotoKey == null) {
            return "";
        }
        return profileThumbnailPhotoKey;
    }

    protected void setProfileThumbnailPhotoKey(String value) {
        profileThumbnailPhotoKey = value;
    }

    /**
     * In the public-profile view, the public message takes priority and the user's own
     * profileMessage is the fallback. In every other case only the own message is used.
     */
    public String getProfileMessage() {
        String ret;
        if (publicProfileFlag == MAX_PUBLIC_PROFILE &&
            UserInfoManager.inst().getMyUserInfo().useridx() != null &&
            !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) &&
            friendFlag == false)
        {
            ret = getPublicProfileMessage();
            if (ret == null)
                ret = profileMessage;
        } else {
            ret = profileMessage;
        }
        if (ret == null)
            ret = "";

        // Checked last, so an inactive account hides any message, public or own, and the result is
        // "".
        if (getIsActive() == false)
            ret = "";

        return ret;
    }

    protected void setProfileMessage(String value) {
        profileMessage = value;
    }

    public String getPhoneNo() {
        if (phoneNo == null) {
            return "";
        }
        return phoneNo;
    }

    /**
     * Recomputes phoneNoForCompare straight away, so hasPhone and getPhoneNoForCompare match the
     * new number.
     */
    protected void setPhoneNo(String value) {
        phoneNo = value;
        updatePhoneNoForCompare();
    }

    /**
     * Leaves phoneNoForCompare derived from the previous number until updatePhoneNoForCompare or
     * setPhoneNo runs.
     */
    protected void setPhoneNoWithoutMakeCompare(String value) {
        phoneNo = value;
    }

    public int getIdType() {
        return idType;
    }

    protected void setIdType(int value) {
        idType = value;
    }

    public boolean isAutoRegFriendFlag() {
        return autoRegFriendFlag;
    }

    protected void setAutoRegFriendFlag(boolean value) {
        autoRegFriendFlag = value;
    }

    public String getEmail() {
        if (email == null) {
            return "";
        }
        return email;
    }

    protected void setEmail(String value) {
        email = value;
    }

    public String getContactSynchDate() {
        if (contactSynchDate == null) {
            return "";
        }
        return contactSynchDate;
    }

    protected void setContactSynchDate(String value) {
        contactSynchDate = value;
    }

    public String getCerti() {
        if (certi == null) {
            return "";
        }
        return certi;
    }

    protected void setCerti(String value) {
        certi = value;
    }

    public List<String> getHideFriends() {
        if (hideFriends == null) {
            return new ArrayList<String>();
        }
        return hideFriends;
    }

    protected void setHideFriends(List<String> value) {
        hideFriends = value;
    }

    public List<String> getSubAccounts() {
        if (subAccounts == null) {
            return new ArrayList<String>();
        }
		return subAccounts;
	}

    protected void setSubAccounts(List<String> value) {
        subAccounts = value;
    }

	public List<String> getFriends() {
        if (friends == null) {
            return new ArrayList<String>();
        }
        return friends;
    }

    protected void setFriends(List<String> value) {
        friends = value;
    }

    public List<String> getFavoriteFriends() {
        if (favoriteFriends == null) {
            return new ArrayList<String>();
        }
        return favoriteFriends;
    }

    protected void setFavoriteFriends(List<String> value) {
        favoriteFriends = value;
    }

    public List<String> getDeleteFriends() {
        if (deleteFriends == null) {
            return new ArrayList<String>();
        }
        return deleteFriends;
    }

    protected void setDeleteFriends(List<String> value) {
        deleteFriends = value;
    }

    public List<String> getDeletedFriends() {
        if (deletedFriends == null) {
            return new ArrayList<String>();
        }
        return deletedFriends;
    }

    protected void setDeletedFriends(List<String> value) {
        deletedFriends = value;
    }

    public List<String> getNewFriends() {
        if (newFriends == null) {
            return new ArrayList<String>();
        }
        return newFriends;
    }

    protected void setNewFriends(List<String> value) {
        newFriends = value;
    }

    public List<String> getBlockFriends() {
        if (blockFriends == null) {
            return new ArrayList<String>();
        }
        return blockFriends;
    }

    protected void setBlockFriends(List<String> value) {
        blockFriends = value;
    }

    public List<String> getSyncFriends() {
        if (syncFriends == null) {
            return new ArrayList<String>();
        }
        return syncFriends;
    }

    protected void setSyncFriends(List<String> value) {
        syncFriends = value;
    }

    public List<String> getAddFriends() {
        if (addFriends == null) {
            return new ArrayList<String>();
        }
        return addFriends;
    }

    protected void setAddFriends(List<String> value) {
        addFriends = value;
    }

    /**
     * Name resolution order: editedName first, then either the public-profile name or username,
     * then fallbacks for an empty name, then the drop-out override. Unlike getUsername, this also
     * excludes sync friends from the public-profile view, so a synced contact still sees the real
     * username.
     */
    public String getUserName(Context c) {
        String ret = null;
        if (publicProfileFlag == MAX_PUBLIC_PROFILE &&
            UserInfoManager.inst().getMyUserInfo().useridx() != null &&
            !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) &&
            friendFlag == false &&
            !UserInfoManager.inst().getSyncFriends().contains(useridx()))
        {
            // A locally edited name wins even in the public-profile view, as long as it is
            // non-null, even when it is empty.
            if (getEditedName() != null) {
                ret = getEditedName();
            } else {
                ret = getPublicProfileName();
            }
            // An empty or missing public name falls back to the user's own username.
            if (ret == null || ret.equals("")) {
                ret = username;
            }
        }
        else
        {
            if (getEditedName() != null) {
                ret = getEditedName();
            } else {
                ret = username;
            }
        }
        if (ret == null || ret.length() == 0)
            ret = "";
        // ret is never null at this point, so the inactive-account string is used only when the
        // name is empty, the account is inactive and a Context is available.
        if ((ret == null || ret.length() == 0) && isActive == false && c != null) {
            ret = c.getString(R.string.dontalk_account_inactive);
        }

        // A dropped-out user always gets the no-name string, whatever was resolved above. Without
        // a Context the result is "", because the resource cannot be read.
        if (isDropOut()) {
            if (c == null) return "";
            ret = c.getString(R.string.noname);
        }

        return ret;
    }

    /**
     * Ignores editedName and needs no Context. It returns the public-profile name or username,
     * with "" instead of null.
     */
    public String getUsername() {
        String ret = null;
        if (publicProfileFlag == MAX_PUBLIC_PROFILE &&
            UserInfoManager.inst().getMyUserInfo().useridx() != null &&
            !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) &&
            friendFlag == false &&
            !UserInfoManager.inst().getSyncFriends().contains(useridx()))
        {
            ret = getPublicProfileName();
            if (ret == null || ret.equals("")) {
                ret = username;
            }
        }
        else
        {
            ret = username;
        }
        if (ret == null)
            ret = "";
        return ret;
    }

    protected void setUsername(String value) {
        username = value;
    }

    public String useridx() {
        return useridx;
    }

    /**
     * Booleans are stored as the strings "true"/"false", and lists are stored as comma-joined
     * strings. multiProfileList, publicProfileObject, phoneNoForCompare and phoneBookName are not
     * stored; updateUserInfoMemoryOnlyValues rebuilds the first three.
     */
    @Override
    public void onAddToDatabase(ContentValues result) {
        result.put("useridx", useridx);
		result.put("container", container);
		result.put("userToken", userToken);
		result.put("userId", userId);
        result.put("username", username);
        result.put("profileMessage", profileMessage);
        result.put("phoneNo", phoneNo);
        result.put("idType", idType);
        result.put("autoRegFriendFlag", autoRegFriendFlag ? "true" : "false");
        result.put("email", email);
        result.put("contactSynchDate", contactSynchDate);
        result.put("certi", certi);

        // Lists are joined with "," by Utils.arrayToString, so an id containing a comma would not
        // survive being split back apart.
        result.put("subAccounts", Utils.arrayToString(subAccounts, ","));
        result.put("friends", Utils.arrayToString(friends, ","));
        result.put("hideFriends", Utils.arrayToString(hideFriends, ","));
        result.put("favoriteFriends", Utils.arrayToString(favoriteFriends, ","));
        result.put("newFriends", Utils.arrayToString(newFriends, ","));
        result.put("blockFriends", Utils.arrayToString(blockFriends, ","));
        result.put("syncFriends", Utils.arrayToString(syncFriends, ","));
        result.put("addFriends", Utils.arrayToString(addFriends, ","));

        result.put("profileSearchFlag", profileSearchFlag ? "true" : "false");
        result.put("deleteFriends", Utils.arrayToString(deleteFriends, ","));
        result.put("deletedFriends", Utils.arrayToString(deletedFriends, ","));
        // searchID is stored under the column name "newSearchID", not under "searchID".
        result.put("newSearchID", searchID);
        result.put("multiProfile", multiProfile);
        result.put("publicProfile", publicProfile);
        result.put("publicProfileFlag", publicProfileFlag);
        result.put("friendFlag", friendFlag ? "true" : "false");
		result.put("editedName", editedName);
        result.put("dispCtrl", Utils.arrayToString(dispCtrl, ","));
		result.put("isDropOut", isDropOut ? "true" : "false");
        result.put("isTempAccount", isTempAccount ? "true" : "false");
        result.put("mainAccountPhoneNo", mainAccountPhoneNo);

        result.put("updateTime", updateTime);
        result.put("updatedNotiTime", updatedNotiTime);

        result.put("isActive", isActive ? "true" : "false");

		result.put("friendAddable", friendAddable ? "true" : "false");

		// customProfileKey is written here, but putAll does not copy it.
		result.put("customProfileKey", customProfileKey);
    }

    // cache of the last formatted display number and the raw number it came from
    private String phoneNoForDisplay = null;
    /**
     * The cache is reused only while phoneNo still equals this source string, so changing the
     * number forces a new format on the next call.
     */
    private String phoneNoForDisplaySource = null;

    /**
     * Reveals the number only for sync friends or for the signed-in user; otherwise it returns "".
     * The stored number's country-code prefix is removed, and the rest is parsed for that
     * country's region. The result is formatted nationally when the country matches the signed-in
     * user's or the device locale's, and internationally otherwise. Spaces are then turned into
     * dashes.
     */
    public String getPhoneForDisplay(Context context) {
        List<String> syncFriends = UserInfoManager.inst().getSyncFriends();
        if (syncFriends == null) {
            return "";
        }
        if (syncFriends.contains(useridx()) == true ||
            (UserInfoManager.inst().getMyUserInfo().useridx() != null &&
             UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) == true))
        {
            // Cache hit. A null phoneNo never matches, so it is reformatted on every call.
            if (phoneNo != null && phoneNo.equals(phoneNoForDisplaySource)) {
                return phoneNoForDisplay;
            }
            String ret = phoneNo;
            // The signed-in user's country code comes from their own number, and the device locale
            // is used when none can be derived from it.
            String myCountryCode = CountryCodeSelector.getContryCodefromPhonenumber(
                    UserInfoManager.inst().getMyUserInfo().getPhoneNo());
            if (myCountryCode == null || myCountryCode.isEmpty())
                myCountryCode = CountryCodeSelector.getContryCodefromDefaultLocale();
            String countryCode;
            if (ret == null)
                ret = "";
            countryCode = CountryCodeSelector.getContryCodefromPhonenumber(
                    ret);
            // Drops as many leading characters as the detected country code has, and parses the
            // remainder with the matching ISO region.
            ret = ret.substring(countryCode.length(), ret.length());
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber numberProto = null;
            try {
                // A parse failure is caught and printed. numberProto stays null, and the method
                // returns "" without updating the cache.
                numberProto = phoneUtil.parse(ret, CountryCodeSelector.getIsoForCountryCode(countryCode));
            } catch (Exception e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }
            if (numberProto != null) {
                String formattedNumber;
                // A domestic number, judged against either the user's country or the locale's
                // country, gets NATIONAL format; any other number gets INTERNATIONAL format with
                // its "+code".
                if (myCountryCode.equals(countryCode)) {
                    formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
                else if (CountryCodeSelector.getContryCodefromDefaultLocale().equals(countryCode)) {
                    formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
                else {
                    formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
                formattedNumber = setDash(formattedNumber);
                phoneNoForDisplaySource = phoneNo;
                phoneNoForDisplay = formattedNumber;
                return formattedNumber;
            }
            else {
                return "";
            }
        }
        else {
            return "";
        }
    }

    /**
     * Joins the space-separated groups of a formatted number with dashes. A group starting with
     * "+" keeps its trailing space, and groups that already contain "-" or come last get no
     * separator. For example, "+1 555 0100" splits into ["+1","555","0100"] and becomes "+1
     * 555-0100". A null input returns "".
     */
    public static String setDash(String phoneNo) {
        String ret = "";
        if (phoneNo == null)
            return ret;
        String[] phoneNumType = phoneNo.split(" ");
        for (int i = 0; i < phoneNumType.length; i++) {
            if (phoneNumType[i].startsWith("+"))
                ret = ret + phoneNumType[i] + " ";
            else if (phoneNumType[i].contains("-") || i == phoneNumType.length - 1)
                ret = ret + phoneNumType[i];
            else
                ret = ret + phoneNumType[i] + "-";
        }
        return ret;
    }

    /**
     * Does nothing when useridx is null or empty. The completion comp is passed on unchanged for
     * other users, and wrapped into true/false for the signed-in user.
     */
    public void reqDefaultProfile(final Context context, final Global.BoolBlock comp) {
        if (useridx() == null || useridx().length() <= 0)
            return;

        // Another user's profile is refetched through the batch request, using a one-element id
        // list.
        if (useridx().equals(UserInfoManager.inst().getMyUserIdx()) == false) {
            ArrayList<String> userIdx = new ArrayList<String>();
            userIdx.add(useridx());
            UserInfoManager.inst().requestGetUsersInfo(context, userIdx, comp);
            return;
        } else {
            // The signed-in user's profile is refetched through its own request. A null comp is
            // allowed on this path.
            UserInfoManager.inst().requestGetMyUserInfo(context, new Global.ResponseWithMessage() {
                @Override
                public void onSuccess(String response) {
                    if (comp != null) comp.onResult(true);
                }
                @Override
                public void onFail(String response) {
                    if (comp != null) comp.onResult(false);
                }
            });
        }
    }

    /**
     * Same visibility rule as getPhoneForDisplay, but it returns the raw stored number. It also
     * checks that the signed-in user's info is non-null first.
     */
    public String getPhone() {
        List<String> syncFriends = UserInfoManager.inst().getSyncFriends();
        if (syncFriends == null) {
            return "";
        }
        String ret = "";
        if (syncFriends.contains(useridx()) == true ||
            (UserInfoManager.inst().getMyUserInfo() != null &&
            UserInfoManager.inst().getMyUserInfo().useridx() != null &&
            UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) == true))
        {
            ret = phoneNo;
        } else {
            return "";
        }
        if (ret == null)
            return "";
        return ret;
    }

    /**
     * Substring match of the given digits against phoneNoForCompare, so a partial number such as
     * the last digits also matches. An empty argument always returns true, because indexOf("") is
     * 0. The context parameter is not used.
     */
    public Boolean hasPhone(Context context, String phoneNo) {
        String item = phoneNoForCompare;
        if (item == null)
            item = "";
        return item.indexOf(phoneNo) >= 0;
    }

    /**
     * Tries the stored number's first 1 to 5 characters as a calling code. It keeps the first
     * parse that is valid for that code's region, then reformats that parse and strips it to
     * digits. If no prefix gives a valid number, the raw number is stripped to digits instead, and
     * an empty number gives "".
     */
    public void updatePhoneNoForCompare() {
        if (phoneNo != null && phoneNo.length() > 0)
        {
            Phonenumber.PhoneNumber numberProto = null;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String region;
            String fixedPhoneNumber = phoneNo;
            String myCountryCode = UserInfoManager.inst().getMyCountryCode();
            String countryCode;
            // try country code prefixes of growing length until the number is valid for that region
            for (int len = 1; len < 6; len++) {
                if (fixedPhoneNumber.length() >= len) {
                    countryCode = fixedPhoneNumber.substring(0, len);
                    if (countryCode != null && countryCode.isEmpty() == false) {
                        // libphonenumber returns "ZZ" for a code with no region, and such prefixes
                        // are skipped without parsing.
                        region = phoneUtil.getRegionCodeForCountryCode(Integer.valueOf(countryCode));
                        if (region != null && region.isEmpty() == false && !"ZZ".equals(region)) {
                            try {
                            numberProto = phoneUtil.parse(fixedPhoneNumber, region);
                            } catch (NumberParseException e) {
                            e.printStackTrace();
                            }
                            // Stops at the shortest prefix whose region accepts the number as
                            // valid. An invalid parse is cleared so that it cannot leak out of the
                            // loop.
                            if (numberProto != null && phoneUtil.isValidNumberForRegion(numberProto, region))
                                break;
                            numberProto = null;
                        }
                    }
                }
            }

            if (numberProto != null) {
                String formattedNumber;
                // National format drops the country code, so a domestic contact is stored without
                // it, and a locally typed number can match it through hasPhone.
                if (myCountryCode.equals(String.valueOf(numberProto.getCountryCode())) ||
                    CountryCodeSelector.getContryCodefromDefaultLocale().equals(String.valueOf(numberProto.getCountryCode())))
                {
                    formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
                else
                {
                    formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
                // Only the digits of the formatted number are kept, so spaces, dashes, brackets
                // and "+" are removed.
                phoneNoForCompare = formattedNumber.replaceAll(COMPARE_FOR_NUMBER_PATTERN, "");
            } else {
                // No prefix gave a valid number, so the raw stored number is reduced to its digits
                // instead.
                phoneNoForCompare = phoneNo.replaceAll(COMPARE_FOR_NUMBER_PATTERN, "");
            }
        } else {
            phoneNoForCompare = "";
        }
    }

    /**
     * Builds an image entry (media type 0) from the legacy single-photo keys, or returns null when
     * there is no legacy photo key. getProfilePhotoKey never returns null, so the first check
     * really catches "".
     */
    public MultiProfile getOldProfileValueToMultiProfile() {
        if (getProfilePhotoKey() == null || getProfilePhotoKey().length() == 0)
            return null;
        MultiProfile ret = new MultiProfile();
        ret.setMediaType(0);
        // The literal "None" marks a removed photo and becomes a null key. A null key means the
        // getDefault*Key loops skip this entry.
        if (getProfilePhotoKey() != null && getProfilePhotoKey().equals("None"))
            ret.setProfileKey(null);
        else
            ret.setProfileKey(getProfilePhotoKey());
        if (getProfileThumbnailPhotoKey() != null && getProfileThumbnailPhotoKey().equals("None")) {
            ret.setThumbnail(null);
            ret.setSmallThumbnail(null);
        } else {
            ret.setThumbnail(getProfileThumbnailPhotoKey());
            ret.setSmallThumbnail(getProfileThumbnailPhotoKey());
        }
        return ret;
    }

    /**
     * Returns the first photo entry that has a key, using the key itself for images (media type 0)
     * and the thumbnail for any other media type. The result is "" when nothing matches.
     */
    public String getDefaultProfilePhotoKey() {
        String ret = "";
        if (publicProfileFlag == MAX_PUBLIC_PROFILE &&
            UserInfoManager.inst().getMyUserInfo().useridx() != null &&
            !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) &&
            friendFlag == false)
        {
            if (publicProfileObject != null && publicProfileObject.photo != null && publicProfileObject.photo.size() > 0) {
                for (MultiProfile profile : publicProfileObject.photo) {
                    if (profile.getProfileKey() != null) {
                        // 0==image, URL=>movie
                        if (profile.getMediaType() == 0)
                            ret = profile.getProfileKey();
                        else
                            ret = profile.getThumbnail();
                        break;
                    }
                }
            }
        }
        else
        {
            //load profile from multiprofile data. if multiprofile data is empty, load from old profile
            if (multiProfileList == null || multiProfileList.size() <= 0) {
                if (multiProfileList == null)
                    multiProfileList = new ArrayList<MultiProfile>();
                // Side effect: an empty own list is replaced by, or filled with, the legacy entry.
                // After this call, getMultiProfileList and checkPossibleAddMultiProfile see that
                // entry.
                if (getOldProfileValueToMultiProfile() != null) {
                    multiProfileList.add(getOldProfileValueToMultiProfile());
                }
            }

            // Only the first entry with a non-null profile key is used; later entries are ignored.
            for (MultiProfile profile : multiProfileList) {
                if (profile.getProfileKey() != null) {
                    // 0==image, URL=>movie
                    if (profile.getMediaType() == 0)
                        ret = profile.getProfileKey();
                    else
                        ret = profile.getThumbnail();
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Like getDefaultProfilePhotoKey, but the result is null instead of "" when nothing is found.
     * In the own-profile branch, "None" and empty keys also become null.
     */
    public String getDefaultPhotoKey(Context c) {
        String ret = null;
        if (publicProfileFlag == MAX_PUBLIC_PROFILE && UserInfoManager.inst().getMyUserInfo().useridx() != null &&
                !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) && friendFlag == false) {
            if (publicProfileObject != null && publicProfileObject.photo != null && publicProfileObject.photo.size() > 0) {
                for (MultiProfile profile : publicProfileObject.photo) {
                    if (profile.getProfileKey() != null) {
                        // 0==image, URL=>movie
                        if (profile.getMediaType() == 0)
                            ret = profile.getProfileKey();
                        else
                            ret = profile.getThumbnail();
                        break;
                    }
                }
                if (ret != null && ret.length() > 0 && ret.equals("None") == false && "no_thumbnail".equals(ret) == false) {
                    // profileKey
                } else {
                }
            }
        } else {
            //load profile from multiprofile data. if multiprofile data is empty, load from old profile
            ret = getProfilePhotoKey();

            // ret already holds the legacy key as a fallback, for the case where no list entry has
            // a profile key.
            if (multiProfileList == null || multiProfileList.size() <= 0) {
                if (multiProfileList == null)
                    multiProfileList = new ArrayList<MultiProfile>();
                if (getOldProfileValueToMultiProfile() != null) {
                    multiProfileList.add(getOldProfileValueToMultiProfile());
                }
            }

            for (MultiProfile profile : multiProfileList) {
                if (profile.getProfileKey() != null) {
                    // 0==image, URL=>movie
                    if (profile.getMediaType() == 0)
                        ret = profile.getProfileKey();
                    else
                        ret = profile.getThumbnail();
                    break;
                }
            }
            // An empty result or the "None" marker is reported as null, so callers can test for
            // null alone.
            if (ret != null && ret.length() > 0 && ret.equals("None") == false)
                return ret;
            else
                return null;
        }
        return ret;
    }

    /**
     * Picks the first non-null thumbnail from the public photos or from the own list, without
     * looking at the media type; it returns "" when there is none.
     */
    public String getDefaultProfileThumbnailPhotoKey() {
        String ret = "";
        if (publicProfileFlag == MAX_PUBLIC_PROFILE &&
            UserInfoManager.inst().getMyUserInfo().useridx() != null &&
            !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) &&
            friendFlag == false)
        {
            if (publicProfileObject != null && publicProfileObject.photo != null && publicProfileObject.photo.size() > 0) {
                for (MultiProfile profile : publicProfileObject.photo) {
                    if (profile.getThumbnail() != null) {
                        ret = profile.getThumbnail();
                        break;
                    }
                }
            }
        }
        else
        {
            //load profile from multiprofile data. if multiprofile data is empty, load from old profile
            if (multiProfileList == null || multiProfileList.size() <= 0) {
                // Same side effect as in getDefaultProfilePhotoKey: the legacy entry is added to
                // an empty own list.
                if (multiProfileList == null)
                    multiProfileList = new ArrayList<MultiProfile>();
                if (getOldProfileValueToMultiProfile() != null) {
                    multiProfileList.add(getOldProfileValueToMultiProfile());
                }
            }

            for (MultiProfile profile : multiProfileList) {
                if (profile.getThumbnail() != null) {
                    ret = profile.getThumbnail();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Like getDefaultProfileThumbnailPhotoKey, but it starts the own-profile branch from the
     * legacy thumbnail key and returns null instead of "" or "None".
     */
    public String getDefaultThumbnailPhotoKey(Context c) {
        String ret = null;
        if (publicProfileFlag == MAX_PUBLIC_PROFILE && UserInfoManager.inst().getMyUserInfo().useridx() != null &&
                !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) && friendFlag == false) {
            if (publicProfileObject != null && publicProfileObject.photo != null && publicProfileObject.photo.size() > 0) {
                for (MultiProfile profile : publicProfileObject.photo) {
                    if (profile.getThumbnail() != null) {
                        ret = profile.getThumbnail();
                        break;
                    }
                }
                if (ret != null && ret.length() > 0 && ret.equals("None") == false && "no_thumbnail".equals(ret) == false) {
                    // profileKey
                } else {
                }
            }
        } else {
            // The legacy thumbnail key is the fallback when no list entry has a thumbnail.
            ret = getProfileThumbnailPhotoKey();

            if (multiProfileList == null || multiProfileList.size() <= 0) {
                if (multiProfileList == null)
                    multiProfileList = new ArrayList<MultiProfile>();
                if (getOldProfileValueToMultiProfile() != null) {
                    multiProfileList.add(getOldProfileValueToMultiProfile());
                }
            }

            for (MultiProfile profile : multiProfileList) {
                if (profile.getThumbnail() != null) {
                    ret = profile.getThumbnail();
                    break;
                }
            }
            if (ret != null && ret.length() > 0 && ret.equals("None") == false)
                return ret;
            else
                return null;
        }
        return ret;
    }

    /**
     * Searches the small-thumbnail field. The own-profile fallback is the legacy thumbnail key,
     * because the legacy entry stores that key as its small thumbnail as well.
     */
    public String getDefaultSmallThumbnailPhotoKey(Context c) {
        String ret = null;
        if (publicProfileFlag == MAX_PUBLIC_PROFILE && UserInfoManager.inst().getMyUserInfo().useridx() != null &&
                !UserInfoManager.inst().getMyUserInfo().useridx().equals(useridx()) && friendFlag == false) {
            if (publicProfileObject != null && publicProfileObject.photo != null && publicProfileObject.photo.size() > 0) {
                for (MultiProfile profile : publicProfileObject.photo) {
                    if (profile.getSmallThumbnail() != null) {
                        ret = profile.getSmallThumbnail();
                        break;
                    }
                }
                if (ret != null && ret.length() > 0 && "no_thumbnail".equals(ret) == false) {
                    // profileKey
                } else {
                }
            }
        } else {
            ret = getProfileThumbnailPhotoKey();

            if (multiProfileList == null || multiProfileList.size() <= 0) {
                if (multiProfileList == null)
                    multiProfileList = new ArrayList<MultiProfile>();
                if (getOldProfileValueToMultiProfile() != null) {
                    multiProfileList.add(getOldProfileValueToMultiProfile());
                }
            }

            for (MultiProfile profile : multiProfileList) {
                if (profile.getSmallThumbnail() != null) {
                    ret = profile.getSmallThumbnail();
                    break;
                }
            }
            // An empty result or the "None" marker becomes null, matching the other own-profile
            // variants.
            if (ret != null && ret.length() > 0 && ret.equals("None") == false)
                return ret;
            else
                return null;
        }
        return ret;
    }

    /**
     * Returns false once the own list holds MAX_MULTI_PROFILE (6) or more entries. A null list
     * allows an add.
     */
    public boolean checkPossibleAddMultiProfile() {
        if (multiProfileList != null && multiProfileList.size() >= MAX_MULTI_PROFILE) {
            return false;
        }
        return true;
    }

    /**
     * Returns the same field as isFriendFlag.
     */
    public boolean getFriendFlag() {
        return friendFlag;
    }

    /**
     * Always copies the identity and display fields, using setPhoneNo, setMultiProfile and
     * setPublicProfile so that the derived values are rebuilt. With sync true it also copies the
     * account and friend-list fields; with sync false it copies only updatedNotiTime from that
     * group.
     */
    public void putAll(UserInfo item, boolean sync) {
        try
        {
            username = item.username;
            profileMessage = item.profileMessage;
            idType = item.idType;
            setPhoneNo(item.phoneNo);
            // Assigned directly, so a dotted value keeps its form instead of going through the
            // conversion in setUseridx.
            useridx = item.useridx;
            profilePhotoKey = item.profilePhotoKey;
            profileThumbnailPhotoKey = item.profileThumbnailPhotoKey;

            setMultiProfile(item.multiProfile);
            setPublicProfile(item.publicProfile);

            publicProfileFlag = item.publicProfileFlag;
            friendFlag = item.friendFlag;
            editedName = item.editedName;
            userId = item.userId;
            isDropOut = item.isDropOut;
            updateTime = item.updateTime;
            isActive = item.isActive;
            friendAddable = item.friendAddable;

            // Lists are assigned by reference, so later changes to item's lists also show here.
            if (sync)
            {
                userToken = item.userToken;
                certi = item.certi;
                contactSynchDate = item.contactSynchDate;
                searchID = item.searchID;
                profileSearchFlag = item.profileSearchFlag;
                syncFriends = item.syncFriends;
                addFriends = item.addFriends;
                hideFriends = item.hideFriends;
				subAccounts = item.subAccounts;
                friends = item.friends;
                favoriteFriends = item.favoriteFriends;
                deleteFriends = item.deleteFriends;
                deletedFriends = item.deletedFriends;
                newFriends = item.newFriends;
                blockFriends = item.blockFriends;
                isTempAccount = item.isTempAccount;
                mainAccountPhoneNo = item.mainAccountPhoneNo;
                // An exception anywhere in this block is swallowed, and fields assigned before it
                // keep their new values.
                setDispCtrl(item.dispCtrl);
            } else {
                updatedNotiTime = item.updatedNotiTime;
            }
        } catch (Exception e) {}
    }

    /**
     * Re-runs the three setters with the current raw values to rebuild phoneNoForCompare,
     * multiProfileList and publicProfileObject. Null raw values are skipped, so the existing
     * derived values are left as they are.
     */
    public void updateUserInfoMemoryOnlyValues() {
        //recalculate memory only values
        if (phoneNo != null)
            setPhoneNo(phoneNo);
        if (multiProfile != null)
            setMultiProfile(multiProfile);
        if (publicProfile != null)
            setPublicProfile(publicProfile);
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getMainAccountPhoneNo() {
        return mainAccountPhoneNo;
    }

    protected void setMainAccountPhoneNo(String mainAccountPhoneNo) {
        this.mainAccountPhoneNo = mainAccountPhoneNo;
    }

    public long getUpdatedNotiTime() {
        return updatedNotiTime;
    }

    protected void setUpdatedNotiTime(long updatedNotiTime) {
        this.updatedNotiTime = updatedNotiTime;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean getIsActive() {
        return isActive;
    }

    /**
     * Sets the in-memory phoneBookName that getPhoneBookName returns.
     */
    public void setPhoenBookName(String phoenBookName) {
        this.phoneBookName = phoenBookName;
    }

    public String getPhoneBookName() {
        return phoneBookName;
    }

    public boolean getFriendAddable() {
        return friendAddable;
    }

    public void setFriendAddable(boolean friendAddable) {
        this.friendAddable = friendAddable;
    }

	public String getCustomProfileKey() {
		return customProfileKey;
	}

	public void setCustomProfileKey(String customProfileKey) {
		this.customProfileKey = customProfileKey;
	}


	private String customProfileKey = null;
}
