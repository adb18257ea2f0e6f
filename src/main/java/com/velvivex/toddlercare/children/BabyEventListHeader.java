/*
 * Builds and rebinds the header row of a daily event list. On first use it inflates the layout,
 * caches the child views in a ViewHolderHeader stored as the row's tag, and attaches the click
 * listeners once. Every call then refreshes the text and icon visibility from the given
 * ISummaryHeader and stores that object as the tag of the four clickable views. Listeners read the
 * data back from the clicked view's tag, so a recycled row dispatches to the day it was last bound
 * to, and a tag cleared by onRecycle turns clicks into no-ops.
 */
package com.velvivex.toddlercare.children;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.toddlercare.R;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class BabyEventListHeader
{
	/**
	 * Serves as both the data source and the callback for one header: the getters supply the date,
	 * texts and flags shown, and the click methods receive those same values back.
	 */
	public interface ISummaryHeader
	{
		GregorianCalendar getSummaryCalendar();
		boolean isAlertVisible();
		boolean hasEvaluation();
		String getDailyRead();
		String getEvaluation();
		void onClickEvaluation(GregorianCalendar date, String dailyRead, String evaluation);
		void onClickAlert(GregorianCalendar date);
		void onClickSummary(GregorianCalendar date);
	}

	public static final class ViewHolderHeader
	{
		TextView title;
		TextView detail;
		ImageView evaluation;
		ImageView alert;
		ImageView summary;

		/**
		 * Clears the data tags so that listeners on a row being recycled ignore clicks until
		 * createHeaderView binds new data; title has no listener, so it is left alone.
		 */
		void onRecycle()
		{
			detail.setTag(null);
			evaluation.setTag(null);
			alert.setTag(null);
			summary.setTag(null);
		}
	}

	public static View createHeaderView(View convertView, Activity activity, ISummaryHeader data)
	{
		ViewHolderHeader viewHolder = null;
		if(convertView == null)
		{
			// Inflated with a null parent, so layout params from the XML root are not applied.
			convertView = activity.getLayoutInflater().inflate(R.layout.babyeventlist_item_header, null);
			viewHolder = new ViewHolderHeader();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.detail = (TextView) convertView.findViewById(R.id.detail);
			// Tapping the detail text and tapping the evaluation icon both trigger the same
			// evaluation callback.
			viewHolder.detail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ISummaryHeader data = (ISummaryHeader)v.getTag();
					if(data != null)
						data.onClickEvaluation(data.getSummaryCalendar(), data.getDailyRead(), data.getEvaluation());
				}
			});
			viewHolder.evaluation = (ImageView) convertView.findViewById(R.id.evaluation);
			viewHolder.evaluation.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ISummaryHeader data = (ISummaryHeader)v.getTag();
					if(data != null)
						data.onClickEvaluation(data.getSummaryCalendar(), data.getDailyRead(), data.getEvaluation());
				}
			});
			viewHolder.alert = (ImageView) convertView.findViewById(R.id.alert);
			viewHolder.alert.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ISummaryHeader data = (ISummaryHeader)v.getTag();
					if(data != null)
						data.onClickAlert(data.getSummaryCalendar());
				}
			});
			viewHolder.summary = (ImageView) convertView.findViewById(R.id.summary);
			viewHolder.summary.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ISummaryHeader data = (ISummaryHeader)v.getTag();
					if(data != null)
						data.onClickSummary(data.getSummaryCalendar());
				}
			});
			convertView.setTag(viewHolder);
		}
		else
		{
			// Reuse assumes convertView came from this method, because its tag is cast to
			// ViewHolderHeader.
			viewHolder = (ViewHolderHeader) convertView.getTag();
		}

		// The title is the summary day in the device's full localized date style, which spells out
		// the weekday, month, day and year.
		viewHolder.title.setText(DateFormat.getDateInstance(DateFormat.FULL).format(data.getSummaryCalendar().getTime()));
		viewHolder.detail.setText(data.getDailyRead());

		// GONE rather than INVISIBLE, so hidden icons release their space in the row.
		viewHolder.evaluation.setVisibility(data.hasEvaluation() ? View.VISIBLE : View.GONE);
		viewHolder.alert.setVisibility(data.isAlertVisible() ? View.VISIBLE : View.GONE);
		// The tags are set on every bind, replacing whatever a recycled row carried.
		viewHolder.detail.setTag(data);
		viewHolder.evaluation.setTag(data);
		viewHolder.alert.setTag(data);
		viewHolder.summary.setTag(data);

		return convertView;
	}
}
