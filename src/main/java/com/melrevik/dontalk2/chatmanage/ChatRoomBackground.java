/*
 * Loads the theme's chat room background choices into one shared instance and keeps them two ways:
 * a list in JSON order and a map keyed by each item's index. The first call to inst builds the
 * instance from the context it receives, and later calls return that instance. The constructor
 * runs init, which reads the JSON from DontalkTheme, decodes it with ChatRoomsManager's Gson and
 * fills both collections.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;

import com.melrevik.dontalk2.theme.DontalkTheme;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatRoomBackground {

	Context mContext ;
	List<ChatRoomBackgroundItem> mBackgroundList = new ArrayList<ChatRoomBackgroundItem>();
	HashMap<Integer, ChatRoomBackgroundItem> mBackgroundHash = new HashMap<Integer, ChatRoomBackgroundItem>();

    private static class SingletonHolder
    {
        static ChatRoomBackground single = null;

        public static void createInstance(Context context)
        {
        	single = new ChatRoomBackground(context);
        }
    }

    /**
     * Contexts passed after the instance exists are ignored.
     */
    public static ChatRoomBackground inst(Context context)
    {
        if (SingletonHolder.single == null)
        {
            synchronized (context)
            {
                if (SingletonHolder.single == null)
                {
                	SingletonHolder.createInstance(context);
                }
            }
        }
        return SingletonHolder.single;
    }
    
	public ChatRoomBackground(Context context) {
		mContext = context ;
		init() ;
	}
	
	/**
	 * Both getters return the live collections, so a caller's changes are seen by every user of
	 * the shared instance.
	 */
	public List<ChatRoomBackgroundItem> getBackgroundList() {
		return mBackgroundList;
	}

	public HashMap<Integer, ChatRoomBackgroundItem> getBackgroundHash() {
		return mBackgroundHash;
	}

	void init() {
		String strListBackground = DontalkTheme.getThemeChatroomBackground(mContext);
		
		// With no theme data, the list and the map stay empty.
		if(strListBackground == null)
			return ;

		// ChatRoomsManager.inst runs before the static getGson call; its return value is not used.
		ChatRoomsManager.inst(mContext);
		Gson gson = ChatRoomsManager.getGson();
		Type collectionType = new TypeToken<List<ChatRoomBackgroundItem>>() {}.getType();
		
		mBackgroundList = gson.fromJson(strListBackground, collectionType);
				
		
		// If an index repeats, the map keeps the last item while the list keeps them all.
		for (ChatRoomBackgroundItem item : mBackgroundList) {
			mBackgroundHash.put(item.getIndex(), item);
		}
	}
}
