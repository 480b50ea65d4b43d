/*
 * Wraps the caller's adapter in HeaderFooterGridAdapter, which lays header rows, the wrapped items
 * padded out to whole rows, and footer rows into one position range for GridView. Each header or
 * footer sits in a FullWidthFixedViewLayout that measures to the grid's inner width and fills the
 * first cell of its row. The other cells of that row, and the gap after the last item, are
 * invisible PlaceholderViews as tall as their reference view. The column count is pushed to the
 * wrapper in setAdapter, setNumColumns and after every measure, because an auto-fit count is known
 * only after measuring.
 */
package com.melrevik.dontalk2.tools;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * A GridView with header and footer views (as ListView has). Each header or footer takes a whole row,
 * headers before the items and footers after them.
 * Positions given to the item listeners count the header rows (number of headers x number of columns).
 */
public class GridViewWithHeaderAndFooter extends GridView {

	/** AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER: such views are never recycled into item views. */
	private static final int ITEM_VIEW_TYPE_HEADER_OR_FOOTER = -2;

	/**
	 * Pairs the caller's view with its container: removeInfo matches on view, while the adapter
	 * hands out viewContainer.
	 */
	private static class FixedViewInfo {
		View view;
		ViewGroup viewContainer;
	}

	private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
	private final ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList<FixedViewInfo>();
	/**
	 * Null until setAdapter; headers added before that are only stored, and the wrapper picks them
	 * up because it reads the lists directly.
	 */
	private HeaderFooterGridAdapter mWrapperAdapter;

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View v) {
		mHeaderViewInfos.add(makeInfo(v));
		notifyWrapper();
	}

	public void addFooterView(View v) {
		mFooterViewInfos.add(makeInfo(v));
		notifyWrapper();
	}

	public boolean removeFooterView(View v) {
		boolean removed = removeInfo(mFooterViewInfos, v);
		if (removed)
			notifyWrapper();
		return removed;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter == null) {
			mWrapperAdapter = null;
			super.setAdapter(null);
			return;
		}
		mWrapperAdapter = new HeaderFooterGridAdapter(adapter);
		// Before the first measure an auto-fit grid can report no positive count, so
		// currentNumColumns falls back to 1 and onMeasure corrects it later.
		mWrapperAdapter.setNumColumns(currentNumColumns());
		super.setAdapter(mWrapperAdapter);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// A non-positive count, as with auto-fit, is not forwarded; onMeasure supplies the
		// resolved count.
		if (mWrapperAdapter != null && numColumns > 0) {
			mWrapperAdapter.setNumColumns(numColumns);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mWrapperAdapter != null) {
			// The wrapper notifies only when the count really changes, so the relayout this may
			// trigger does not repeat on every measure.
			mWrapperAdapter.setNumColumns(currentNumColumns());
		}
	}

	private int currentNumColumns() {
		int columns = getNumColumns();
		return columns > 0 ? columns : 1;
	}

	private FixedViewInfo makeInfo(View v) {
		FixedViewInfo info = new FixedViewInfo();
		FullWidthFixedViewLayout container = new FullWidthFixedViewLayout(getContext());
		// A view can have only one parent, so it is detached from any earlier one before it goes
		// into the container.
		if (v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		container.addView(v);
		info.view = v;
		info.viewContainer = container;
		return info;
	}

	private static boolean removeInfo(ArrayList<FixedViewInfo> infos, View v) {
		for (int i = 0; i < infos.size(); i++) {
			FixedViewInfo info = infos.get(i);
			// Compares by identity and removes only the first match.
			if (info.view == v) {
				info.viewContainer.removeView(v);
				infos.remove(i);
				return true;
			}
		}
		return false;
	}

	private void notifyWrapper() {
		if (mWrapperAdapter != null) {
			mWrapperAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds a header or footer: as it is the first cell of its row, it is measured to the width of the whole grid.
	 */
	private class FullWidthFixedViewLayout extends FrameLayout {

		FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			GridViewWithHeaderAndFooter grid = GridViewWithHeaderAndFooter.this;
			// Example: a grid measured 1080 px wide with 16 px padding on each side makes each
			// header exactly 1048 px wide. Before the grid is measured the width is not positive,
			// and the given spec is used unchanged.
			int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * An empty cell filling a header/footer row or the last item row, as high as its reference view
	 * (GridView takes the height of a row from its last cell).
	 */
	private class PlaceholderView extends View {

		View referenceView;
		int referencePosition = -1;

		PlaceholderView(Context context) {
			super(context);
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View reference = referenceView;
			if (reference == null && referencePosition >= 0) {
				// referencePosition is an adapter position, turned into a child index through the
				// first visible position; when that cell is off screen the placeholder measures 0
				// high.
				int index = referencePosition - getFirstVisiblePosition();
				if (index >= 0 && index < getChildCount()) {
					reference = getChildAt(index);
				}
			}
			int height = reference != null ? reference.getMeasuredHeight() : 0;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/**
	 * Puts the header rows before and the footer rows after the items of the wrapped adapter.
	 */
	private class HeaderFooterGridAdapter implements WrapperListAdapter, Filterable {

		private final ListAdapter mAdapter;
		private final DataSetObservable mDataSetObservable = new DataSetObservable();
		/**
		 * Starts at 1 and never drops below it, so the divisions and remainders on it never see
		 * zero.
		 */
		private int mNumColumns = 1;

		HeaderFooterGridAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		void setNumColumns(int numColumns) {
			// The equality check stops the notify and relayout loop that onMeasure would otherwise
			// start on every pass.
			if (numColumns < 1 || mNumColumns == numColumns)
				return;
			mNumColumns = numColumns;
			notifyDataSetChanged();
		}

		void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}

		private int headerCellCount() {
			return mHeaderViewInfos.size() * mNumColumns;
		}

		private int footerCellCount() {
			return mFooterViewInfos.size() * mNumColumns;
		}

		/** items plus the empty cells completing their last row */
		private int adapterCellCount() {
			// Example: 7 items in 3 columns leave a remainder of 1, so the count becomes 9 with
			// two placeholder cells.
			int count = mAdapter.getCount();
			int remainder = count % mNumColumns;
			return remainder == 0 ? count : count + (mNumColumns - remainder);
		}

		@Override
		public int getCount() {
			// Example: 2 headers, 7 items and 1 footer in 3 columns give 6 + 9 + 3 = 18 positions.
			return headerCellCount() + adapterCellCount() + footerCellCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Fixed and padding cells are disabled, so everything is enabled only with no headers
			// or footers, items filling whole rows, and every wrapped item enabled.
			return mHeaderViewInfos.isEmpty() && mFooterViewInfos.isEmpty()
					&& mAdapter.getCount() % mNumColumns == 0 && mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			// With 2 headers and 3 columns, grid position 6 is item 0; header, footer and
			// placeholder cells are all disabled.
			int adjPosition = position - headerCellCount();
			if (adjPosition >= 0 && adjPosition < mAdapter.getCount()) {
				return mAdapter.isEnabled(adjPosition);
			}
			return false;
		}

		@Override
		public Object getItem(int position) {
			int adjPosition = position - headerCellCount();
			if (adjPosition >= 0 && adjPosition < mAdapter.getCount()) {
				return mAdapter.getItem(adjPosition);
			}
			// Only the first cell of a header row returns the header view; the other header cells,
			// padding and every footer cell return null.
			if (position < headerCellCount() && position % mNumColumns == 0) {
				return mHeaderViewInfos.get(position / mNumColumns).view;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			int adjPosition = position - headerCellCount();
			if (adjPosition >= 0 && adjPosition < mAdapter.getCount()) {
				return mAdapter.getItemId(adjPosition);
			}
			// Every fixed or placeholder cell gets -1.
			return -1;
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			int adjPosition = position - headerCellCount();
			if (adjPosition >= 0 && adjPosition < mAdapter.getCount()) {
				return mAdapter.getItemViewType(adjPosition);
			}
			// Fixed and placeholder cells use the header/footer type, which the grid's recycler
			// skips, so they are never handed back as convertView for items.
			return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int headerCells = headerCellCount();
			if (position < headerCells) {
				// position / mNumColumns picks the header row: with 3 columns, position 4 is
				// header 1, column 1, which gets a placeholder.
				FixedViewInfo info = mHeaderViewInfos.get(position / mNumColumns);
				return fixedCell(info, position % mNumColumns == 0, parent);
			}

			int adjPosition = position - headerCells;
			int itemCount = mAdapter.getCount();
			if (adjPosition < itemCount) {
				return mAdapter.getView(adjPosition, convertView, parent);
			}

			int adapterCells = adapterCellCount();
			if (adjPosition < adapterCells) {
				// empty cell after the last item
				PlaceholderView placeholder = new PlaceholderView(parent.getContext());
				// Example: 2 headers, 7 items and 3 columns put items at 6 to 12; positions 13 and
				// 14 become placeholders measured against position 12, the last real cell in their
				// row.
				placeholder.referencePosition = headerCells + itemCount - 1;
				return placeholder;
			}

			// Footer positions start after the padded item cells, so the footer rows begin at the
			// first column.
			int footerPosition = adjPosition - adapterCells;
			FixedViewInfo info = mFooterViewInfos.get(footerPosition / mNumColumns);
			return fixedCell(info, footerPosition % mNumColumns == 0, parent);
		}

		private View fixedCell(FixedViewInfo info, boolean firstColumn, ViewGroup parent) {
			// The first column gets the real container; the other cells get placeholders measured
			// to the container's height, so every cell in the row matches it.
			if (firstColumn) {
				return info.viewContainer;
			}
			PlaceholderView placeholder = new PlaceholderView(parent.getContext());
			placeholder.referenceView = info.viewContainer;
			return placeholder;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.registerObserver(observer);
			// Registered on both, so changes in the wrapped adapter and header/footer changes both
			// reach the grid.
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public Filter getFilter() {
			if (mAdapter instanceof Filterable) {
				return ((Filterable) mAdapter).getFilter();
			}
			// Null when the wrapped adapter is not Filterable.
			return null;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}
	}
}
