/*
 * Inflates the graph screen, wires its switch and info buttons to the parent tab, and adds a
 * GrowthGraphView that draws the records once the server answers. For each curve the view makes
 * two passes over the records: one finds the value and time ranges, the other draws points, labels
 * and joining lines scaled into its half of the height.
 */
package com.velvivex.itofoolibrary.growthrecord;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.velvivex.itofoolibrary.R;

/**
 * The child's measurements as two curves over time: height (upper half) and weight (lower half),
 * each scaled between its own smallest and largest value.
 */
public class GrowthGraphFragment extends GrowthBaseFragment
{
	private GrowthGraphView mGraphView;

	public static GrowthGraphFragment newInstance(Bundle args)
	{
		GrowthGraphFragment fragment = new GrowthGraphFragment();
		// The arguments go on to switchTabMode, so the list opened from here gets the same child.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.growth_graph_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.growth_switch_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchTabMode(GrowthTabFragment.MODE_LIST);
			}
		});
		view.findViewById(R.id.growth_info_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(getParentFragment() instanceof GrowthTabFragment)
					((GrowthTabFragment)getParentFragment()).onClickInfo();
			}
		});
		mGraphView = new GrowthGraphView(requireContext());
		((ViewGroup)view.findViewById(R.id.growth_graph_home)).addView(mGraphView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		queryGrowthHistory(new OnGrowthHistory()
		{
			@Override
			public void onGrowthHistory(ArrayList<GrowthRecord> records, int rc)
			{
				// The answer can arrive after onDestroyView has cleared mGraphView; it is then
				// dropped.
				if(mGraphView != null)
					mGraphView.setRecords(records);
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		mGraphView = null;
		super.onDestroyView();
	}

	static class GrowthGraphView extends View
	{
		private final Paint mHeightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mWeightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Empty until the first answer, so the first draw shows nothing.
		 */
		private ArrayList<GrowthRecord> mRecords = new ArrayList<GrowthRecord>();

		GrowthGraphView(Context context)
		{
			super(context);
			float density = getResources().getDisplayMetrics().density;
			mHeightPaint.setColor(ContextCompat.getColor(context, R.color.growth_height_home));
			mHeightPaint.setStrokeWidth(2 * density);
			mHeightPaint.setTextSize(12 * density);
			mWeightPaint.setColor(ContextCompat.getColor(context, R.color.growth_weight_home));
			mWeightPaint.setStrokeWidth(2 * density);
			mWeightPaint.setTextSize(12 * density);
			// Each value is centred on its point, so the first and last stay within the margins.
			mHeightPaint.setTextAlign(Paint.Align.CENTER);
			mWeightPaint.setTextAlign(Paint.Align.CENTER);
		}

		void setRecords(ArrayList<GrowthRecord> records)
		{
			mRecords = records;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// Height uses the top half and weight the bottom, each inset by the margin: a 400 px
			// view at density 2 draws height from 32 to 168 and weight from 232 to 368.
			float half = getHeight() / 2f;
			float margin = 16 * getResources().getDisplayMetrics().density;
			drawCurve(canvas, true, margin, half - margin, mHeightPaint);
			drawCurve(canvas, false, half + margin, getHeight() - margin, mWeightPaint);
		}

		private void drawCurve(Canvas canvas, boolean height, float top, float bottom, Paint paint)
		{
			// Only values above 0 set the ranges; a first of 0 means no time has been seen yet.
			double min = Double.MAX_VALUE, max = 0;
			long first = 0, last = 0;
			for(GrowthRecord record : mRecords)
			{
				double value = height ? record.height : record.weight;
				if(value <= 0)
					continue;
				min = Math.min(min, value);
				max = Math.max(max, value);
				long t = record.time.getTimeInMillis();
				first = (first == 0) ? t : Math.min(first, t);
				last = Math.max(last, t);
			}
			// max stays 0 when no record has a value, so nothing is drawn.
			if(max <= 0)
				return;
			float left = 16 * getResources().getDisplayMetrics().density;
			float width = getWidth() - 2 * left;
			float prevX = -1, prevY = -1;
			for(GrowthRecord record : mRecords)
			{
				double value = height ? record.height : record.weight;
				if(value <= 0)
					continue;
				long t = record.time.getTimeInMillis();
				// x is linear in time: with a width of 300 px and records from day 0 to day 10,
				// one on day 5 lands at left + 150. When every record has the same time, all
				// points sit in the middle.
				float x = left + ((last == first) ? width / 2 : width * (t - first) / (float)(last - first));
				// y rises with the value: with top 32, bottom 168, min 50 and max 70, a value of
				// 60 gives 100. When all values are equal they sit midway.
				float y = (max == min) ? (top + bottom) / 2 : (float)(bottom - (bottom - top) * (value - min) / (max - min));
				// The dot's radius is twice the line width.
				canvas.drawCircle(x, y, paint.getStrokeWidth() * 2, paint);
				canvas.drawText(GrowthListFragment.formatValue(value), x, y - paint.getTextSize() / 2, paint);
				// Records without a value are skipped, so the line joins the points on either side
				// of them.
				if(prevX >= 0)
					canvas.drawLine(prevX, prevY, x, y, paint);
				prevX = x;
				prevY = y;
			}
		}
	}
}
