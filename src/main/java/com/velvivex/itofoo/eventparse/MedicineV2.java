/*
 * Round-trips one V2 medicine and its list of doses. Both the medicine and each Instruction keep a
 * copy of their own JSON and write their known fields back over it, so unknown keys survive at
 * both levels. encode throws JSONException to its caller, while encodeToString turns a failure
 * into null.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One medicine of a medicine authorization (V2): {"name", "teacheradded":0|1,
 * "instruction":[{"time", "nofeed":0|1, "signer":{...}}]}. teacheradded marks a medicine a
 * teacher added; each instruction is one dose, done when signed or marked not fed.
 */
public class MedicineV2
{
	public static class Instruction
	{
		public GregorianCalendar time;
		public boolean nofeed;
		public Modifier signer;
		/**
		 * The dose's original JSON, kept so that encode can return its unknown keys.
		 */
		JSONObject source = new JSONObject();

		/**
		 * obj must be non-null, because it is copied and read directly. The only caller shown
		 * skips null items first.
		 */
		static Instruction parse(JSONObject obj)
		{
			Instruction ins = new Instruction();
			ins.source = MedicineAuth.copy(obj);
			ins.time = BabyEvent.parseDateTimeValue(obj.optJSONObject("time"));
			// Accepts both 1 and true. encode always writes the value back as 1 or 0.
			ins.nofeed = obj.optInt("nofeed", 0) != 0 || obj.optBoolean("nofeed", false);
			ins.signer = Modifier.parse(obj.optJSONObject("signer"));
			return ins;
		}

		JSONObject encode() throws JSONException
		{
			JSONObject obj = MedicineAuth.copy(source);
			// A null time leaves whatever "time" the source held, rather than removing it.
			if(time != null)
				obj.put("time", BabyEvent.createJSONObject(time));
			obj.put("nofeed", nofeed ? 1 : 0);
			Modifier.put(obj, "signer", signer);
			return obj;
		}
	}

	public String name;
	public int teacheradded;
	public ArrayList<Instruction> instruction = new ArrayList<Instruction>();
	private JSONObject mSource = new JSONObject();

	/** Reads one medicine, as encodeToString writes it or as it stands in "explain". */
	public static MedicineV2 parse(JSONObject obj)
	{
		MedicineV2 medicine = new MedicineV2();
		// obj must be non-null here as well; MedicineAuthV2 filters out null entries before
		// calling.
		medicine.mSource = MedicineAuth.copy(obj);
		medicine.name = obj.optString("name", null);
		// A missing flag reads as 0, and encode always writes the key, so it then appears as 0.
		medicine.teacheradded = obj.optInt("teacheradded", 0);
		JSONArray array = obj.optJSONArray("instruction");
		if(array != null)
		{
			for(int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.optJSONObject(i);
				if(item != null)
					medicine.instruction.add(Instruction.parse(item));
			}
		}
		return medicine;
	}

	JSONObject encode() throws JSONException
	{
		JSONObject obj = MedicineAuth.copy(mSource);
		if(name != null)
			obj.put("name", name);
		obj.put("teacheradded", teacheradded);
		JSONArray array = new JSONArray();
		// A list set to null by a caller is written as an empty array rather than being left out.
		if(instruction != null)
		{
			for(Instruction ins : instruction)
				array.put(ins.encode());
		}
		obj.put("instruction", array);
		return obj;
	}

	/** The medicine as JSON text, as it is handed to the medicine editor. */
	public String encodeToString()
	{
		try
		{
			return encode().toString();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			// Callers must handle a null result, which means the medicine could not be encoded.
			return null;
		}
	}
}
