/*
 * Holds the question of a questionnaire event and its answer, with one model for each survey
 * subtype. create picks the model from the subtype string. parse fills the model from the event's
 * questionnaire object and encode writes it back; each subclass first calls the base methods for
 * subject and endtime, then handles its own polloptions and intention. The withLocalData flag only
 * changes how the photos of poll alternatives are written.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The question of a questionnaire event and a guardian's answer ("intention", null while
 * unanswered). The subtype of the survey picks the model: an activity to join, a yes-or-no
 * question, or a customized poll.
 */
public abstract class Questionnaire
{
	public String subject;
	public GregorianCalendar endTime;

	/**
	 * Both fields are overwritten, so a missing subject or endtime leaves them null.
	 */
	void parse(JSONObject event)
	{
		subject = event.optString("subject", null);
		endTime = BabyEvent.parseDateTimeValue(event.optJSONObject("endtime"));
	}

	/**
	 * Null fields are left out of the object rather than written as null.
	 */
	void encode(JSONObject event, boolean withLocalData) throws JSONException
	{
		if(subject != null)
			event.put("subject", subject);
		if(endTime != null)
			event.put("endtime", BabyEvent.createJSONObject(endTime));
	}

	/** The model of a subtype ("activity", "yesorno", "customized"), or null for another one. */
	static Questionnaire create(String subtype)
	{
		// Matching ignores case, so "YesOrNo" also gives a YesOrNoModel; a null subtype matches
		// nothing and gives null.
		if("activity".equalsIgnoreCase(subtype))
			return new ActivityModel();
		if("yesorno".equalsIgnoreCase(subtype))
			return new YesOrNoModel();
		if("customized".equalsIgnoreCase(subtype))
			return new CustomizedModel();
		return null;
	}

	/** An activity: the answer says whether the family joins, and with how many adults and kids. */
	public static class ActivityModel extends Questionnaire
	{
		public static class Intention
		{
			public int join;
			public int adultNums;
			public int babyNums;
		}

		public Intention intention;

		@Override
		void parse(JSONObject event)
		{
			super.parse(event);
			// Without an intention object the answer stays null, which encode treats as unanswered
			// and leaves out; fields missing inside the object read as 0.
			JSONObject obj = event.optJSONObject("intention");
			if(obj != null)
			{
				intention = new Intention();
				intention.join = obj.optInt("join");
				intention.adultNums = obj.optInt("adultnums");
				intention.babyNums = obj.optInt("babynums");
			}
		}

		@Override
		void encode(JSONObject event, boolean withLocalData) throws JSONException
		{
			super.encode(event, withLocalData);
			if(intention != null)
			{
				JSONObject obj = new JSONObject();
				obj.put("join", intention.join);
				obj.put("adultnums", intention.adultNums);
				obj.put("babynums", intention.babyNums);
				event.put("intention", obj);
			}
		}
	}

	/** A yes-or-no question: the answer's agree is 1 for yes. */
	public static class YesOrNoModel extends Questionnaire
	{
		public static class Intention
		{
			public int agree;
		}

		public Intention intention;

		@Override
		void parse(JSONObject event)
		{
			super.parse(event);
			// A missing intention keeps the answer null; a missing agree reads as 0, which is not
			// yes.
			JSONObject obj = event.optJSONObject("intention");
			if(obj != null)
			{
				intention = new Intention();
				intention.agree = obj.optInt("agree");
			}
		}

		@Override
		void encode(JSONObject event, boolean withLocalData) throws JSONException
		{
			super.encode(event, withLocalData);
			if(intention != null)
				event.put("intention", new JSONObject().put("agree", intention.agree));
		}
	}

	/**
	 * A poll with its own alternatives ("polloptions": single or multiple choice, whether the
	 * guardian signs); the answer holds the keys chosen, a note and the signature.
	 */
	public static class CustomizedModel extends Questionnaire
	{
		/**
		 * PollOptions and Alternative are inner classes, so an Alternative is made through a
		 * PollOptions instance (pollOptions.new Alternative()).
		 */
		public class PollOptions
		{
			public class Alternative
			{
				public String key;
				public String text;
				public SinglePhotoModel photo = new SinglePhotoModel("photo");
				/** 1 when the guardian may leave a message with this alternative. */
				public int leavemsg;
			}

			/** "single" or "multiple". */
			public String type;
			public boolean needsign;
			public ArrayList<Alternative> items = new ArrayList<Alternative>();
		}

		public static class Intention
		{
			public JSONArray choices;
			public String note;
			public SinglePhotoModel signatureModel = new SinglePhotoModel("sign");
		}

		public PollOptions pollOptions;
		public Intention intention;

		@Override
		void parse(JSONObject event)
		{
			super.parse(event);
			JSONObject options = event.optJSONObject("polloptions");
			if(options != null)
			{
				pollOptions = new PollOptions();
				pollOptions.type = options.optString("type", null);
				// The flag is accepted as a number or a boolean: 1 gives true through optInt, true
				// gives true through optBoolean, and a missing flag gives false.
				pollOptions.needsign = options.optInt("needsign", 0) != 0 || options.optBoolean("needsign", false);
				JSONArray items = options.optJSONArray("items");
				// A missing items array leaves the list empty, and entries that are not objects
				// are skipped, so the list can be shorter than the array.
				for(int i = 0; items != null && i < items.length(); i++)
				{
					JSONObject item = items.optJSONObject(i);
					if(item == null)
						continue;
					PollOptions.Alternative alternative = pollOptions.new Alternative();
					alternative.key = item.optString("key", null);
					alternative.text = item.optString("text", null);
					alternative.leavemsg = item.optInt("leavemsg", 0);
					// Reads the item's photo and photo_local_file fields into the alternative's
					// photo model.
					alternative.photo.parse(item);
					pollOptions.items.add(alternative);
				}
			}
			JSONObject obj = event.optJSONObject("intention");
			if(obj != null)
			{
				intention = new Intention();
				// The choices are held as the parsed JSONArray, not turned into separate keys.
				intention.choices = obj.optJSONArray("choices");
				intention.note = obj.optString("note", null);
				// The signature is read from the sign field of the intention object itself.
				intention.signatureModel.parse(obj);
			}
		}

		@Override
		void encode(JSONObject event, boolean withLocalData) throws JSONException
		{
			super.encode(event, withLocalData);
			if(pollOptions != null)
			{
				JSONObject options = new JSONObject();
				if(pollOptions.type != null)
					options.put("type", pollOptions.type);
				// needsign is always written as 1 or 0, whatever form it was read in.
				options.put("needsign", pollOptions.needsign ? 1 : 0);
				JSONArray items = new JSONArray();
				for(PollOptions.Alternative alternative : pollOptions.items)
				{
					JSONObject item = new JSONObject();
					item.put("key", alternative.key);
					if(alternative.text != null)
						item.put("text", alternative.text);
					item.put("leavemsg", alternative.leavemsg);
					// With local data the item also carries photo_local_file for an upload still
					// pending; otherwise it holds only the uploaded photo's path.
					if(withLocalData)
						alternative.photo.encodeToJSONObject(item);
					else
						alternative.photo.encode(item);
					items.put(item);
				}
				options.put("items", items);
				event.put("polloptions", options);
			}
			if(intention != null)
			{
				JSONObject obj = new JSONObject();
				if(intention.choices != null)
					obj.put("choices", intention.choices);
				if(intention.note != null)
					obj.put("note", intention.note);
				// The signature is always written without its local file, whatever withLocalData
				// says.
				intention.signatureModel.encode(obj);
				event.put("intention", obj);
			}
		}
	}
}
