/*
 * Reads the child id from the arguments in onCreate and gives subclasses one server query that
 * turns the answer into time-sorted GrowthRecord objects. The network callback parses the history,
 * which is empty on failure, and hands it with the result code to the caller's OnGrowthHistory.
 * switchTabMode passes the same arguments to the enclosing GrowthTabFragment, so the other view
 * shows the same child.
 */
package com.velvivex.itofoolibrary.growthrecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Bundle;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The growth record screens of one child (argument "babyid"): the tab that switches between
 * graph and list, and the graph and the list themselves, which read the child's measurements
 * from the server (QUERYGROWTHHISTORY {"babyid"} answers {"history":[{"time","height","weight",
 * "head"}]}).
 */
public class GrowthBaseFragment extends ZFragment
{
	/**
	 * BabyProfileFragment puts the id under this key when it opens the growth screens.
	 */
	public static final String ARG_BABY_ID = "babyid";

	/** One measurement; a value the record does not hold is 0. */
	public static class GrowthRecord
	{
		public GregorianCalendar time;
		public double height;
		public double weight;
	}

	public interface OnGrowthHistory
	{
		/**
		 * records is never null; it is empty when rc is not 0 or the answer held nothing usable.
		 */
		void onGrowthHistory(ArrayList<GrowthRecord> records, int rc);
	}

	protected int mBabyId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// 0 when there are no arguments or no id.
		mBabyId = (args != null) ? args.getInt(ARG_BABY_ID, 0) : 0;
	}

	/**
	 * Asks the server for the child's measurements, oldest first. Records without a date or
	 * without both height and weight are left out.
	 */
	protected void queryGrowthHistory(final OnGrowthHistory callback)
	{
		JSONObject params = Network.createJSONObject("babyid", mBabyId);
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYGROWTHHISTORY.getCommand(), "kidsrun/service",
				params, BabyList.getInstance().getCommunityId(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// Only rc 0 is read as an answer; any other code yields an empty list.
				JSONArray history = (rc == 0) ? Network.parseJSONArrayValue(result, "history") : null;
				callback.onGrowthHistory(parseHistory(history), rc);
			}
		});
	}

	/**
	 * Skips entries that are not objects, have no time that BabyEvent can parse, or have neither
	 * height nor weight. Either one is enough, and the other becomes 0: {"time": t, "weight": 9.2}
	 * is kept with height 0.
	 */
	static ArrayList<GrowthRecord> parseHistory(JSONArray history)
	{
		ArrayList<GrowthRecord> records = new ArrayList<GrowthRecord>();
		for(int i = 0; history != null && i < history.length(); i++)
		{
			JSONObject item = history.optJSONObject(i);
			GregorianCalendar time = (item != null) ? BabyEvent.parseDateTimeValue(item.opt("time")) : null;
			if(time == null || (!item.has("height") && !item.has("weight")))
				continue;
			GrowthRecord record = new GrowthRecord();
			record.time = time;
			record.height = item.optDouble("height", 0);
			record.weight = item.optDouble("weight", 0);
			records.add(record);
		}
		Collections.sort(records, new Comparator<GrowthRecord>()
		{
			@Override
			public int compare(GrowthRecord lhs, GrowthRecord rhs)
			{
				return lhs.time.compareTo(rhs.time);
			}
		});
		return records;
	}

	/** Shows the other view of the tab this screen sits in: MODE_LIST or MODE_GRAPH. */
	protected void switchTabMode(int mode)
	{
		// Outside a GrowthTabFragment this does nothing.
		if(getParentFragment() instanceof GrowthTabFragment)
			((GrowthTabFragment)getParentFragment()).switchMode(mode, getArguments());
	}
}
