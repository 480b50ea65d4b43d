/*
 * Joins several section adapters into one list. Sections keep the order of their first addSection
 * call because of the LinkedHashMap. Putting the same key again swaps the adapter but keeps its
 * place. A flat position is mapped by taking away each section's count until it falls inside a
 * section.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ChattingRoomAdapter extends BaseAdapter
{
	public Map<Integer, BaseAdapter> sections = new LinkedHashMap<Integer, BaseAdapter>();
	
	public ChattingRoomAdapter(Context context)
	{

	}
	
	public void addSection(int section, BaseAdapter adapter)
	{
		sections.put(section, adapter);
	}

	@Override
	public int getCount()
	{
		int total = 0;
		for (Adapter adapter : sections.values())
			total += adapter.getCount();
		return total;
	}
	
	@Override
	public Object getItem(int position)
	{
		for (Object section : sections.keySet())
		{
			BaseAdapter adapter = sections.get(section);
			int size = adapter.getCount();

			// With section counts 3 and 5, position 4 becomes 4 - 3 = 1, which is item 1 of the
			// second adapter. A position past the end returns null.
			if (position < size) return adapter.getItem(position);

			position -= size;
		}
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		for (Object section : this.sections.keySet())
		{
			BaseAdapter adapter = sections.get(section);
			int size = adapter.getCount();

			if (position < size) return adapter.getView(position, convertView, parent);

			position -= size;
		}
		return null;
	}
	
	@Override
	public int getViewTypeCount()
	{
		// The total is one plus the sum over the sections, so sections with 2 and 1 view types
		// give 4.
		int total = 1;
		for (Adapter adapter : sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}
}
