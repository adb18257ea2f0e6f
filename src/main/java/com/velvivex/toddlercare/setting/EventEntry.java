/*
 * Holds the fixed catalogue of event entries, numbered 0 to 20. EventEntryObject gives each entry
 * its icon, background and title, and EntryGroup ties it to one protocol event or to a group of
 * events. The singleton sInstance, built at class load, is a SparseArray of the display objects
 * keyed by entry type. It also fills mapEntryGroup (entry to group) and mapCategoryGroup (protocol
 * event number or group code to entry). Entry 14 is registered only when MapFavorConfig reports
 * the map favor feature enabled. Static helpers flatten all events and convert lists between entry
 * numbers and protocol numbers.
 */
package com.velvivex.toddlercare.setting;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.toddlercare.MapFavorConfig;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

public class EventEntry extends SparseArray<EventEntry.EventEntryObject>
{
	public static class EventEntryObject
	{
		private final int mType;
		private final int mIcon;
		private final int mBgColor;
		private final int mPrimaryTitle;
		/**
		 * Left at 0 by the four-argument constructor, which getTitle treats as having no alias.
		 */
		private int mAliasTitle;
		
		public EventEntryObject(int evtype, int icon, int bgcolor, int title)
		{
			mType = evtype;
			mIcon = icon;
			mBgColor = bgcolor;
			mPrimaryTitle = title;
		}

		public EventEntryObject(int mType, int mIcon, int mBgColor, int mPrimaryTitle, int mAliasTitle)
		{
			this(mType, mIcon, mBgColor, mPrimaryTitle);
			this.mAliasTitle = mAliasTitle;
		}

		public int getType()
		{
			return mType;
		}
		
		public int getIcon()
		{
			return mIcon;
		}
		
		public int getBgColor()
		{
			return mBgColor;
		}
		
		public int getPrimaryTitle()
		{
			return mPrimaryTitle;
		}
		
		public int getAliasTitle()
		{
			return mAliasTitle;
		}

		/**
		 * For example, entry 9 returns event_remark_alias, while entry 0 has no alias and returns
		 * main_entry_activity.
		 */
		public int getTitle()
		{
			return mAliasTitle != 0 ? mAliasTitle : mPrimaryTitle;
		}
	}

	/**
	 * The constructor keys each object by getType rather than by array position; here each
	 * position equals its type anyway.
	 */
	public static final EventEntryObject[] initMainArray = {
        new EventEntryObject(0, R.drawable.activity, R.drawable.event_button_bg_activity, R.string.main_entry_activity),
        new EventEntryObject(1, R.drawable.milk, R.drawable.event_button_bg_milk, R.string.main_entry_milk),
        new EventEntryObject(2, R.drawable.diaper, R.drawable.event_button_bg_diaper, R.string.main_entry_diaper),
        new EventEntryObject(3, R.drawable.dinner, R.drawable.event_button_bg_dinner, R.string.main_entry_dinner),
        new EventEntryObject(4, R.drawable.water, R.drawable.event_button_bg_drink, R.string.main_entry_drink),
        new EventEntryObject(5, R.drawable.sleep, R.drawable.event_button_bg_sleep, R.string.main_entry_sleep),
        new EventEntryObject(6, R.drawable.clean, R.drawable.event_button_bg_clean, R.string.main_entry_clean),
        new EventEntryObject(7, R.drawable.chclothes, R.drawable.event_button_bg_change_clothes, R.string.message_changedresses),
        new EventEntryObject(8, R.drawable.pottytraining, R.drawable.event_button_bg_pottytraining, R.string.message_pottytraining),
        new EventEntryObject(9, R.drawable.remark, R.drawable.event_button_bg_remark, R.string.event_title_remark, R.string.event_remark_alias),
        new EventEntryObject(10, R.drawable.broadcast, R.drawable.event_button_bg_broadcast, R.string.main_entry_broadcast),
        new EventEntryObject(11, R.drawable.survey, R.drawable.event_button_bg_survey, R.string.event_survey),
        new EventEntryObject(12, R.drawable.need, R.drawable.event_button_bg_needs, R.string.event_title_needs),
        new EventEntryObject(13, R.drawable.video, R.drawable.event_button_bg_video, R.string.event_list_video),
        new EventEntryObject(14, R.drawable.wwc, R.drawable.event_button_bg_wwc, R.string.event_title_wwc),
        new EventEntryObject(15, R.drawable.temp, R.drawable.event_button_bg_temp, R.string.event_temp),
        new EventEntryObject(16, R.drawable.distribute, R.drawable.event_button_bg_distribute, R.string.event_list_distribute_short),
        new EventEntryObject(17, R.drawable.curriculum, R.drawable.event_button_bg_course, R.string.event_course),
        new EventEntryObject(18, R.drawable.learningarea, R.drawable.event_button_bg_learningzone, R.string.event_learningzone),
        new EventEntryObject(19, R.drawable.report, R.drawable.event_button_bg_report, R.string.event_report),
        new EventEntryObject(20, R.drawable.table, R.drawable.event_button_bg_table, R.string.event_table),
    };
	/**
	 * Empty, so its loop in the constructor adds nothing.
	 */
	public static final EventEntryObject[] initOtherArray = {
	};

	public static final ItofooProtocol.BabyEvent[] dinnerEntryTypes = {
		ItofooProtocol.BabyEvent.BREAKFAST,ItofooProtocol.BabyEvent.LUNCH,ItofooProtocol.BabyEvent.SUPPER,
		ItofooProtocol.BabyEvent.SUBFOOD, ItofooProtocol.BabyEvent.EXTRAMEAL,ItofooProtocol.BabyEvent.SNACK,
		ItofooProtocol.BabyEvent.APPETITE,
	};
    public static final ItofooProtocol.BabyEvent[] cleanEntryTypes = {
        ItofooProtocol.BabyEvent.BATH,ItofooProtocol.BabyEvent.CUTNAIL,ItofooProtocol.BabyEvent.BRUSHTEETH,
        ItofooProtocol.BabyEvent.WASHHAND, ItofooProtocol.BabyEvent.WASHFACE,ItofooProtocol.BabyEvent.CLEANHIP,
    };
    public static final ItofooProtocol.BabyEvent[] schoolbusEntryTypes = {
            ItofooProtocol.BabyEvent.ARRIVAL,ItofooProtocol.BabyEvent.LEAVE,
    };
	public static final ItofooProtocol.BabyEvent[] distributePictureEntryTypes = {
			ItofooProtocol.BabyEvent.PHOTO,
	};
    /**
     * These codes share one key space with BabyEvent.getEvent() numbers in mapCategoryGroup and in
     * convertEntryToProtocolIndex output, so a clash with an event number would overwrite that
     * event's key.
     */
    public static final int DINNER_ENTRY_GROUP = 100002;
    public static final int CLEAN_ENTRY_GROUP = 100001;
    public static final int SCHOOLBUS_ENTRY_GROUP = 100003;
    public static final int DISTRIBUTE_ENTRY_GROUP = 100004;
	/**
	 * Each constructor sets exactly one of evType or evArray: a single event takes its own event
	 * number as groupType, and an array takes the given group code.
	 */
	public static class EntryGroup
	{
		public final int eeType;
		public int groupType;
		public ItofooProtocol.BabyEvent evType;
		public ItofooProtocol.BabyEvent[] evArray;
		public EntryGroup(final int eeType, final ItofooProtocol.BabyEvent evType)
		{
			this.eeType = eeType;
			this.evType = evType;
			this.groupType = evType.getEvent();
		}
		public EntryGroup( final int eeType, final ItofooProtocol.BabyEvent[] evArray, final int groupType )
		{
			this.eeType = eeType;
			this.evArray = evArray;
			this.groupType = groupType;
		}
		/**
		 * With the tables below, entry 3 gives 7, entry 14 gives 2 and a single-event entry gives
		 * 1; the result is 0 only if the array constructor received null.
		 */
		public int getCount()
		{
			if( this.evType != null )
			{
				return 1;
			}
			if( this.evArray != null )
			{
				return this.evArray.length;
			}
			return 0;
		}
	}
	/**
	 * Each element's position equals its eeType, which convertEntryToProtocolIndex relies on when
	 * it indexes this array directly by entry number.
	 */
	public static final EntryGroup[] initEntryGroupArray =
	{
		new EntryGroup( 0, ItofooProtocol.BabyEvent.ACTIVITY ),
		new EntryGroup( 1, ItofooProtocol.BabyEvent.DRINKMILK ),
		new EntryGroup( 2, ItofooProtocol.BabyEvent.DIAPER ),
		new EntryGroup( 3, dinnerEntryTypes, DINNER_ENTRY_GROUP ),
		new EntryGroup( 4, ItofooProtocol.BabyEvent.DRINKWATER ),
		new EntryGroup( 5, ItofooProtocol.BabyEvent.SLEEP ),
		new EntryGroup( 6, cleanEntryTypes, CLEAN_ENTRY_GROUP ),
		new EntryGroup( 7, ItofooProtocol.BabyEvent.CHANGEDRESSES ),
		new EntryGroup( 8, ItofooProtocol.BabyEvent.POTTYTRAINING ),
		new EntryGroup( 9, ItofooProtocol.BabyEvent.REMARK ),
		new EntryGroup( 10, ItofooProtocol.BabyEvent.BROADCAST ),
		new EntryGroup( 11, ItofooProtocol.BabyEvent.QUESTIONNAIRE ),
		new EntryGroup( 12, ItofooProtocol.BabyEvent.NEEDS ),
		new EntryGroup( 13, ItofooProtocol.BabyEvent.VIDEO ),
        new EntryGroup( 14, schoolbusEntryTypes, SCHOOLBUS_ENTRY_GROUP ),
        new EntryGroup( 15, ItofooProtocol.BabyEvent.TEMPERATURE ),
		new EntryGroup( 16, distributePictureEntryTypes, DISTRIBUTE_ENTRY_GROUP ),
        new EntryGroup( 17, ItofooProtocol.BabyEvent.COURSE ),
        new EntryGroup( 18, ItofooProtocol.BabyEvent.LEARNINGZONE ),
        new EntryGroup( 19, ItofooProtocol.BabyEvent.REPORT ),
		new EntryGroup( 20, ItofooProtocol.BabyEvent.USERDEFINE ),

	};
	/**
	 * Lists all 21 entry types once, with 17 through 20 moved ahead of 14 through 16.
	 */
	public static final int[] initEntryOrderedArr =
	{

		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 14, 15, 16,
	};
	
	/**
	 * The first pass sums the counts so the array is sized exactly, and the second fills it in the
	 * same order. With these tables that is 17 single events plus 7 + 6 + 2 + 1 grouped ones, 33
	 * in all. Entry 14 is included whatever the map favor setting, because the static table is
	 * read rather than sInstance.
	 */
	public static ItofooProtocol.BabyEvent[] getAllEntryEvents()
	{
		int iCount = 0;
		for( int index = 0; index < initEntryGroupArray.length; index++ )
		{
			iCount += initEntryGroupArray[index].getCount();
		}
		ItofooProtocol.BabyEvent[] events = new ItofooProtocol.BabyEvent[iCount];
		int iPos = 0;
		for( int index = 0; index < initEntryGroupArray.length; index++ )
		{
			EntryGroup entryGroup = initEntryGroupArray[index];
			if( entryGroup.evType != null )
			{
				events[iPos++] = entryGroup.evType;
			}
            else if(entryGroup.evArray != null)
            {
                for(ItofooProtocol.BabyEvent event : entryGroup.evArray)
                {
                    events[iPos++] = event;
                }
            }
		}
		return events;
	}

	/**
	 * Entry numbers outside 0 to 20 are dropped silently. For example, [3, 1] becomes [100002,
	 * DRINKMILK.getEvent()]. Entry 14 converts even when map favor is disabled.
	 */
	public static ArrayList<Integer> convertEntryToProtocolIndex( final ArrayList<Integer> enEntries )
	{
		final ArrayList<Integer> prArray = new ArrayList<>();
		for( final Integer entry : enEntries )
		{
			if( entry >= 0 && entry < initEntryGroupArray.length )
			{
				final EntryGroup entryGroup = initEntryGroupArray[entry];
				if( entryGroup.evType != null )
				{
					prArray.add( entryGroup.evType.getEvent() );
				}
				else
				{
					prArray.add( entryGroup.groupType );
				}
			}
		}
		return prArray;
	}

	/**
	 * Numbers missing from mapCategoryGroup are dropped. For example, 100002 gives 3, and 100003
	 * gives 14 only when map favor is enabled; a grouped event's own number, such as BREAKFAST's,
	 * is not a key, so it is dropped too.
	 */
	public static ArrayList<Integer> convertProtocolIndexToEntry( final ArrayList<Integer> prIndexes )
	{
		final ArrayList<Integer> enArray = new ArrayList<>();
		for( final Integer prObj : prIndexes )
		{
			final Integer entry = sInstance.mapCategoryGroup.get( prObj );
			if( entry != null )
			{
				enArray.add( entry );
			}
		}
		return enArray;
	}

	public final SparseArray<EntryGroup> mapEntryGroup = new SparseArray<>();
	public final SparseArray<Integer> mapCategoryGroup = new SparseArray<>();
	/**
	 * Private, so sInstance is the only instance. put replaces an earlier object with the same
	 * type, so a later duplicate type wins.
	 */
	private EventEntry()
	{
		for( int i = 0; i < initMainArray.length; i++ )
		{
			EventEntryObject obj = initMainArray[i];
			if( obj.getType() != 14 ||
					MapFavorConfig.sInstance.isMapFavorEnabled() )
			{
				put( obj.getType(), obj );
			}
		}
		for( int i = 0; i < initOtherArray.length; i++ )
		{
			EventEntryObject obj = initOtherArray[i];
			if( obj.getType() != 14 || MapFavorConfig.sInstance.isMapFavorEnabled() )
			{
				put( obj.getType(), obj );
			}
		}
		for( int i = 0; i < initEntryGroupArray.length; i++ )
		{
			final EntryGroup entryGroup = initEntryGroupArray[i];
			if(entryGroup.eeType != 14 ||
					MapFavorConfig.sInstance.isMapFavorEnabled() )
			{
				this.mapEntryGroup.put( entryGroup.eeType, entryGroup );
				this.mapCategoryGroup.put( entryGroup.groupType, entryGroup.eeType );
			}
		}
	}
	/**
	 * Static fields initialize in textual order, so this must stay below the tables; if it were
	 * declared above them, the constructor would read null arrays. The map favor flag is also read
	 * only once, at this point.
	 */
	public static final EventEntry sInstance = new EventEntry();
}
