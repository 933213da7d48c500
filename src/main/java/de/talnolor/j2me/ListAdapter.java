/*
 * Feeds an Android list or spinner with rows built from parallel arrays: a bold title, a subtitle
 * and, when icon ids are given, an icon from /map.png on the left. The normal and the dropdown
 * view both come from the same row builder, which creates new views on every call.
 */
package de.talnolor.j2me;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.DrawableImage;

public class ListAdapter extends BaseAdapter {

	/**
	 * Parallel arrays indexed by position; entries may be null.
	 */
	String[] titles = null;
	String[] subtitles = null;
	int[] iconIds = null;

	public ListAdapter(String[] titles, String[] subtitles) {
		this.titles = titles;
		this.subtitles = subtitles;
		this.iconIds = null;
	}

	public ListAdapter(String[] titles, String[] subtitles, int[] iconIds) {
		this.titles = titles;
		this.subtitles = subtitles;
		this.iconIds = iconIds;
	}

	@Override
	public int getCount() {
		// Counts only positions valid in every array, e.g. 5 titles, 4 subtitles and 6 icons give
		// 4 rows.
		if (iconIds != null)
			return Math.min(iconIds.length, Math.min(titles.length, subtitles.length));
		else
			return Math.min(titles.length, subtitles.length);
	}

	@Override
	public Object getItem(int position) {
		// Items are identified by their position alone.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is not reused; every call builds a new layout.
	 */
	private View createRow(int position, View convertView, ViewGroup parent) {
		LinearLayout layout = new LinearLayout(BaseMapActivity.currentActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(BaseMapActivity.currentActivity);
		if (titles[position] != null)
			title.setText(titles[position]);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addView(title, lp);
		TextView subtitle = new TextView(BaseMapActivity.currentActivity);
		// "---" is treated like null and shows an empty subtitle.
		if (subtitles[position] != null && !subtitles[position].equals("---"))
			subtitle.setText(subtitles[position]);
		else
			subtitle.setText("");
		LayoutParams subtitleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addView(subtitle, subtitleParams);
		IconSprite iconSelect = null;
		try {
			if (iconIds != null) {
				// If the image cannot be loaded, the IOException leaves the text-only layout as
				// the row.
				iconSelect = new IconSprite(DrawableImage.load("/map.png"), iconIds[position]);
			}
			if (iconSelect != null) {
				LinearLayout composite = new LinearLayout(BaseMapActivity.currentActivity);
				ImageView iconView = new ImageView(BaseMapActivity.currentActivity);
				iconView.setImageBitmap(iconSelect.createBitmap());
		        composite.setGravity(Gravity.CENTER_VERTICAL);
				composite.addView(iconView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				composite.addView(layout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				return composite;
			}
		} catch (IOException e) {
		}
		return layout;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createRow(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createRow(position, convertView, parent);
	}
}
