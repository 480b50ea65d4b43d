/*
 * Row view for an emoticon list: the constructor inflates the emoticon list item layout and
 * attaches it as this RelativeLayout's content.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.melrevik.dontalk2.R;

public class EmoticonListItemView extends RelativeLayout {

    public EmoticonListItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dontalk_chatroom_emoticon_list_item_view, this, true);

    }

}
