/*
 * Maps the app's event menu entries (indices 0 to 28) to protocol event ids, icons, colours and
 * titles, and keeps the user's main and other menu orders in memory and in the
 * CoreDataUserInterface table. The single sInstance fills mapCategoryGroup once, and the two
 * conversion methods translate between entry indices and protocol ids through it. checkLoadDb
 * loads the stored orders into _arrMain and _arrOther once per login and resets them to defaults
 * when the sizes are off; onLogout clears them. getAllVisibleMenuItem can overwrite both lists
 * from the user profile and then filters them by permission through isMenuEntryVisible.
 */
package com.velvivex.toddlercare.data;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.storage.CoreDataUserInterface;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UserInterface {
    
    /**
     * Menu entry indices; each value is the index into MenuItemEventsMap, sEventColor, sEventRes
     * and sEventDrawable, and is what the stored menu lists hold.
     */
    public static final int EVENT_ORDER_ACTIVITY = 0;
    public static final int EVENT_ORDER_DIAPER = 1;
    public static final int EVENT_ORDER_MILK = 2;
    public static final int EVENT_ORDER_DINNER = 3;
    public static final int EVENT_ORDER_DRUG = 4;
    public static final int EVENT_ORDER_SLEEP = 5;
    public static final int EVENT_ORDER_CLEAN = 6;
    public static final int EVENT_ORDER_WATER = 7;
    
    public static final int EVENT_ORDER_BIANBIAN = 8;
    public static final int EVENT_ORDER_MOTION = 9;
    public static final int EVENT_ORDER_PHOTO = 10;
    public static final int EVENT_ORDER_OTHER = 11;
    
    public static final int EVENT_ORDER_ARRIVAL = 12;
    public static final int EVENT_ORDER_LEAVE = 13;
    public static final int EVENT_ORDER_TEMP = 14;
    public static final int EVENT_ORDER_ACCIDENT = 15;
    public static final int EVENT_ORDER_NEWFOUND = 16;
    public static final int EVENT_ORDER_NEED = 17;
    public static final int EVENT_ORDER_REMARK = 18;
    public static final int EVENT_ORDER_ABSENCE = 19;
    public static final int EVENT_ORDER_VIDEO = 20;
    public static final int EVENT_ORDER_HEALTH = 21;
    public static final int EVENT_ORDER_DEVELOPMENT = 22;
    public static final int EVENT_ORDER_CHANGEDRESSES = 23;
    public static final int EVENT_ORDER_POTTYTRAINING = 24;
    public static final int EVENT_ORDER_REPORT = 25;
    public static final int EVENT_ORDER_TABLE = 26;
    public static final int EVENT_ORDER_COURSE = 27;
    public static final int EVENT_ORDER_LEARNINGZONE = 28;
    
    /**
     * Kinds of stored menu list, kept in the row's _orderType: 0 for the main menu and 1 for the
     * other menu.
     */
    public static final int sOrderTypeMain = 0;
    public static final int sOrderTypeOther = 1;
    
    /**
     * Holds all 29 entries in index order; loadDb uses its length minus 12 to get the expected
     * size of the other list, which is 17.
     */
    public static final int[] sEventArray = {EVENT_ORDER_ACTIVITY, EVENT_ORDER_DIAPER, EVENT_ORDER_MILK, EVENT_ORDER_DINNER, EVENT_ORDER_DRUG, EVENT_ORDER_SLEEP
            , EVENT_ORDER_CLEAN, EVENT_ORDER_WATER, EVENT_ORDER_BIANBIAN, EVENT_ORDER_MOTION, EVENT_ORDER_PHOTO, EVENT_ORDER_OTHER
            , EVENT_ORDER_ARRIVAL, EVENT_ORDER_LEAVE, EVENT_ORDER_TEMP, EVENT_ORDER_ACCIDENT, EVENT_ORDER_NEWFOUND, EVENT_ORDER_NEED, EVENT_ORDER_REMARK, EVENT_ORDER_ABSENCE, EVENT_ORDER_VIDEO
            , EVENT_ORDER_HEALTH, EVENT_ORDER_DEVELOPMENT, EVENT_ORDER_CHANGEDRESSES, EVENT_ORDER_POTTYTRAINING, EVENT_ORDER_REPORT
            , EVENT_ORDER_TABLE, EVENT_ORDER_COURSE, EVENT_ORDER_LEARNINGZONE};
    
    /*
     * Protocol events covered by each menu entry, indexed by EVENT_ORDER_* value.
     */
    public static final ItofooProtocol.BabyEvent[][] MenuItemEventsMap = {
        {ItofooProtocol.BabyEvent.ACTIVITY},
        {ItofooProtocol.BabyEvent.DIAPER},
        {ItofooProtocol.BabyEvent.DRINKMILK},
        {ItofooProtocol.BabyEvent.BREAKFAST, 
            ItofooProtocol.BabyEvent.LUNCH, 
            ItofooProtocol.BabyEvent.SUPPER, 
            ItofooProtocol.BabyEvent.SUBFOOD, 
            ItofooProtocol.BabyEvent.EXTRAMEAL, 
            ItofooProtocol.BabyEvent.SNACK, 
            ItofooProtocol.BabyEvent.APPETITE},
        {ItofooProtocol.BabyEvent.DRUG},
        {ItofooProtocol.BabyEvent.SLEEP},
        {ItofooProtocol.BabyEvent.BATH, 
            ItofooProtocol.BabyEvent.CLEANNOSE, 
            ItofooProtocol.BabyEvent.CUTNAIL, 
            ItofooProtocol.BabyEvent.BRUSHTEETH, 
            ItofooProtocol.BabyEvent.WASHHAND, 
            ItofooProtocol.BabyEvent.WASHFACE, 
            ItofooProtocol.BabyEvent.CLEANHIP},
        {ItofooProtocol.BabyEvent.DRINKWATER},
        {ItofooProtocol.BabyEvent.DEFECATEV2},
        {ItofooProtocol.BabyEvent.EMOTION},
        {ItofooProtocol.BabyEvent.PHOTO},
        {ItofooProtocol.BabyEvent.OTHER},
        {ItofooProtocol.BabyEvent.ARRIVAL},
        {ItofooProtocol.BabyEvent.LEAVE},
        {ItofooProtocol.BabyEvent.TEMPERATURE},
        {ItofooProtocol.BabyEvent.ACCIDENT},
        {ItofooProtocol.BabyEvent.NEWFOUND},
        {ItofooProtocol.BabyEvent.NEEDS},
        {ItofooProtocol.BabyEvent.REMARK},
        {ItofooProtocol.BabyEvent.ABSENCE},
        {ItofooProtocol.BabyEvent.VIDEO},
        {ItofooProtocol.BabyEvent.HEALTH},
        {ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT},
        {ItofooProtocol.BabyEvent.CHANGEDRESSES},
        {ItofooProtocol.BabyEvent.POTTYTRAINING},
        {ItofooProtocol.BabyEvent.REPORT},
        {ItofooProtocol.BabyEvent.USERDEFINE},
        {ItofooProtocol.BabyEvent.COURSE},
        {ItofooProtocol.BabyEvent.LEARNINGZONE},
    };  
    
    /**
     * Colour resources in the same order as the entry indices, so the 29 items must stay aligned
     * with the EVENT_ORDER_* values.
     */
    public static final int[] sEventColor ={R.color.event_color_activity, R.color.event_color_diaper, R.color.event_color_milk, R.color.event_color_dinner, R.color.event_color_drug, R.color.event_color_sleep
            , R.color.event_color_clean, R.color.event_color_water, R.color.event_color_bianbian, R.color.event_color_motion, R.color.event_color_photo, R.color.event_color_other
            , R.color.event_color_arrival, R.color.event_color_leave, R.color.event_color_temp, R.color.event_color_accident, R.color.event_color_newfound, R.color.event_color_need, R.color.event_color_remark, R.color.event_color_absence, R.color.event_color_video
            , R.color.event_color_health, R.color.event_color_development, R.color.event_color_chclothes, R.color.event_color_pottytraining, R.color.event_color_report, R.color.event_color_table, R.color.event_color_course, R.color.event_color_learningzone
            };
    
    /**
     * Title strings, indexed by entry in the same way as sEventColor.
     */
    public static final int[] sEventRes = {R.string.main_entry_activity, R.string.main_entry_diaper, R.string.main_entry_milk, R.string.main_entry_dinner, R.string.main_entry_drug, R.string.main_entry_sleep
            , R.string.main_entry_clean, R.string.main_entry_drink, R.string.main_entry_defecate, R.string.main_entry_emotion, R.string.main_entry_photo, R.string.main_entry_other
            , R.string.event_title_arrival, R.string.event_title_leave, R.string.event_temp_alias, R.string.event_title_accident, R.string.event_title_newfound, R.string.event_title_needs, R.string.event_remark_alias, R.string.event_absence, R.string.main_entry_video
            , R.string.event_health, R.string.event_title_development, R.string.event_chclothes, R.string.event_pottytraining, R.string.event_report, R.string.event_table, R.string.event_course, R.string.event_learningzone
            };
    
    /**
     * Icons, indexed by entry; adding an entry needs a new item at the same position in all four
     * parallel arrays.
     */
    public static final int[] sEventDrawable = {R.drawable.activity, R.drawable.diaper, R.drawable.milk, R.drawable.dinner, R.drawable.drug, R.drawable.sleep
            , R.drawable.clean, R.drawable.water, R.drawable.bianbian, R.drawable.motion, R.drawable.photo, R.drawable.other
            , R.drawable.arrival, R.drawable.leave, R.drawable.temp, R.drawable.accident, R.drawable.newfound, R.drawable.need, R.drawable.remark, R.drawable.absence, R.drawable.video
            , R.drawable.health, R.drawable.grow, R.drawable.chclothes, R.drawable.pottytraining, R.drawable.report, R.drawable.table, R.drawable.curriculum, R.drawable.learningarea
            };

    
    /**
     * Created eagerly, and the constructor is private, so mapCategoryGroup is filled once when the
     * class is initialised.
     */
    public static final UserInterface sInstance = new UserInterface();
    
    /**
     * Keys are protocol event ids, or a group id for the meal, cleaning and other groups, and
     * values are entry indices. SparseArray keeps keys in ascending order, and its size, 29, also
     * serves as the bound for valid entry indices.
     */
    public final SparseArray<Integer> mapCategoryGroup = new SparseArray<Integer>();
    
    private UserInterface(){
        initMapCategoryGroup();
    }
    
    /**
     * Each entry index is put here as a value exactly once, which the reverse lookup in
     * convertEntryToProtocolIndex relies on.
     */
    private void initMapCategoryGroup(){
        // protocol event id -> menu entry
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.ACTIVITY.getEvent(), EVENT_ORDER_ACTIVITY);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.DIAPER.getEvent(), EVENT_ORDER_DIAPER);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.DRINKMILK.getEvent(), EVENT_ORDER_MILK);
        mapCategoryGroup.put(100002, EVENT_ORDER_DINNER ); // group id of the meal events
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.DRUG.getEvent(), EVENT_ORDER_DRUG);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.SLEEP.getEvent(), EVENT_ORDER_SLEEP);
        mapCategoryGroup.put(100001, EVENT_ORDER_CLEAN ); // group id of the cleaning events
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.DRINKWATER.getEvent(), EVENT_ORDER_WATER);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.DEFECATEV2.getEvent(), EVENT_ORDER_BIANBIAN);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.EMOTION.getEvent(), EVENT_ORDER_MOTION);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.PHOTO.getEvent(), EVENT_ORDER_PHOTO);
        mapCategoryGroup.put(100512, EVENT_ORDER_OTHER ); // group id of the other events
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.ARRIVAL.getEvent(), EVENT_ORDER_ARRIVAL);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.LEAVE.getEvent(), EVENT_ORDER_LEAVE);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent(), EVENT_ORDER_TEMP);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.ACCIDENT.getEvent(), EVENT_ORDER_ACCIDENT);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.NEWFOUND.getEvent(), EVENT_ORDER_NEWFOUND);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.NEEDS.getEvent(), EVENT_ORDER_NEED);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.REMARK.getEvent(), EVENT_ORDER_REMARK);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.ABSENCE.getEvent(), EVENT_ORDER_ABSENCE);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.VIDEO.getEvent(), EVENT_ORDER_VIDEO);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.HEALTH.getEvent(), EVENT_ORDER_HEALTH);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT.getEvent(), EVENT_ORDER_DEVELOPMENT);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent(), EVENT_ORDER_CHANGEDRESSES);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.POTTYTRAINING.getEvent(), EVENT_ORDER_POTTYTRAINING);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.REPORT.getEvent(), EVENT_ORDER_REPORT);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.USERDEFINE.getEvent(), EVENT_ORDER_TABLE);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.COURSE.getEvent(), EVENT_ORDER_COURSE);
        mapCategoryGroup.put(ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent(), EVENT_ORDER_LEARNINGZONE);
    }
    
    /**
     * Turns entry indices into protocol or group ids in the same order. For example, [3, 6] gives
     * [100002, 100001].
     */
    public ArrayList<Integer> convertEntryToProtocolIndex(ArrayList<Integer> list){
        ArrayList<Integer> result = new ArrayList<Integer>();
        for( Integer val : list ){
            // Skips values outside 0 to 28, so keyAt never receives a missing index.
            if( val < 0
                    || val >= sInstance.mapCategoryGroup.size()
                    )
                continue;
            
            // This is a linear search, and SparseArray compares values with ==; small boxed
            // Integers are shared cached instances, so entry indices 0 to 28 match.
            int findIndex = sInstance.mapCategoryGroup.indexOfValue(val);
            result.add( sInstance.mapCategoryGroup.keyAt(findIndex) );
        }
        return result;
    }
    /**
     * Turns protocol or group ids into entry indices and drops ids with no entry; for example,
     * 100512 becomes 11.
     */
    public ArrayList<Integer> convertProtocolIndexToEntry(ArrayList<Integer> list){
        ArrayList<Integer> result = new ArrayList<Integer>();
        for( Integer val : list ){
            Integer findIndex = sInstance.mapCategoryGroup.get(val);
            if( findIndex != null )
                result.add( findIndex );
        }
        return result;
    }
    
    /**
     * Builds the ordered list of entries to show: main entries first, then other entries, keeping
     * only those that pass isMenuEntryVisible. Only list.isEmpty() is read from the argument, and
     * it decides whether the user-defined table can appear.
     */
    public ArrayList<Integer> getAllVisibleMenuItem(ArrayList<String> list){
        ArrayList<Integer> result = new ArrayList<Integer>();
        
        ArrayList<Integer> listMain = UserProfile.sInstance.getFuncadjustMain();
        ArrayList<Integer> listOther = UserProfile.sInstance.getFuncadjustOther();
            
        // When the profile lacks either list, the in-memory orders from the database are used
        // unchanged.
        if ( listMain != null && listOther != null )
        {
            // Changes listOther in place, appending the categories it lacks before both lists are
            // converted.
            checkAddEntryArray(listMain, listOther, !list.isEmpty());
            
            // Replaces _arrMain and _arrOther in memory only; nothing is written back through
            // saveTypeList here.
            setTypeList(sOrderTypeMain, convertProtocolIndexToEntry(listMain));
            setTypeList(sOrderTypeOther, convertProtocolIndexToEntry(listOther));
        }
            
        for( int i = 0; i < _arrMain.size(); i++ )
        {
            int id = _arrMain.get(i);
            // The other entry is left out of the main part of the result, although
            // isMenuEntryVisible would accept it.
            if( id == UserInterface.EVENT_ORDER_OTHER )
                continue;
            if( isMenuEntryVisible( id, list)  )
                result.add(_arrMain.get(i));
        }
        for( int i = 0; i < _arrOther.size(); i++ )
        {
            int id = _arrOther.get(i);
            if( isMenuEntryVisible( id, list ) )
                result.add(_arrOther.get(i));
        }
        
        return result;
    }
    
    /* 
     * Appends every category missing from both lists (except the "other" group and
     * the user-defined table) to listOther, and the user-defined table when requested.
     */
    public void checkAddEntryArray(ArrayList<Integer> listMain, ArrayList<Integer> listOther, boolean defineContains)
    {
        // The fill runs only when the two lists together hold fewer ids than the 29 map keys. For
        // example, 12 main ids plus 10 other ids gives 22, so the missing ids are added;
        // duplicates can push the count to 29 and skip the fill.
        if( listMain.size() + listOther.size() < sInstance.mapCategoryGroup.size() )
        {
            // Works on a clone so the shared map stays complete.
            SparseArray<Integer> clone = sInstance.mapCategoryGroup.clone();
            for( Integer val : listMain )
            {
                // Removal is by key, because the lists hold protocol or group ids rather than
                // entry indices.
                clone.remove(val);
            }
            for( Integer val : listOther )
            {
                clone.remove(val);
            }
            // Remaining keys are appended in ascending id order, since SparseArray keeps its keys
            // sorted.
            for( int i=0; i < clone.size(); ++i )
            {
                int mapKey = clone.keyAt(i);
                // The other group and the user-defined table are never auto-added; the table is
                // handled by defineContains below.
                if( mapKey == 100512 || mapKey == ItofooProtocol.BabyEvent.USERDEFINE.getEvent() )
                    continue;
                listOther.add( mapKey );
            }
        }
        
        // The user-defined table is appended only when the caller passes true and neither list
        // already has it.
        if( !defineContains )
            return;
        else if( !listMain.contains( ItofooProtocol.BabyEvent.USERDEFINE.getEvent() ) && !listOther.contains( ItofooProtocol.BabyEvent.USERDEFINE.getEvent() ) )
            listOther.add( ItofooProtocol.BabyEvent.USERDEFINE.getEvent() );       
    }
    
    /**
     * Entry indices currently in the main and other menus, in display order; they are filled by
     * loadDb or setTypeList and emptied by onLogout.
     */
    public final ArrayList<Integer> _arrMain = new ArrayList<Integer>();
    public final ArrayList<Integer> _arrOther = new ArrayList<Integer>();
    
    /**
     * Set once the stored orders have been read for this login, so repeated checkLoadDb calls do
     * not append the rows a second time.
     */
    private boolean mDbLoaded = false;

    /**
     * Returns the live list itself, so changes made by the caller alter the menu state directly.
     */
    public ArrayList<Integer> getMainMenuItems()
    {
        return _arrMain;
    }
    public ArrayList<Integer> getOtherMenuItems()
    {
        return _arrOther;
    }
    
    /**
     * Empties both menus and clears the load flag, so the next checkLoadDb reads the database
     * again.
     */
    public void onLogout(){
        _arrMain.clear();
        _arrOther.clear();
        mDbLoaded = false;
    }
    
    /**
     * The flag is set before loading, so a later call returns early even if loadDb had to fall
     * back to the defaults.
     */
    public void checkLoadDb(){
        if( mDbLoaded )
            return;
        
        mDbLoaded = true;
        loadDb();
    }
    /**
     * Appends each stored row's entries to the matching list without clearing it first, so it
     * expects both lists to be empty. It then checks the sizes against the defaults.
     */
    public void loadDb(){
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        try {
            // The returned rows are not kept; the for-each below reads the rows through the DAO.
            dbImpl.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for( CoreDataUserInterface element : dbImpl ){
            // Rows with any order type other than 0 or 1 are ignored.
            if( element._orderType == sOrderTypeMain ){
               _arrMain.addAll(parseList(element._list));
            }else if( element._orderType == sOrderTypeOther ){
               _arrOther.addAll(parseList(element._list));
            }
        }
        
        // Expects exactly 12 main and 17 other entries. A missing row, an upgrade that left out an
        // entry, or a duplicate, for example 18 other entries, resets both the table and the lists
        // to the defaults.
        if( _arrMain.size() != 12 || _arrOther.size() != sEventArray.length - 12 )
        {
            // Rewrites both stored rows with the same defaults that are added to the lists below.
            initializeTable();
            
            _arrMain.clear();            
            _arrMain.add(EVENT_ORDER_ACTIVITY);
            _arrMain.add(EVENT_ORDER_DIAPER);
            _arrMain.add(EVENT_ORDER_MILK);
            _arrMain.add(EVENT_ORDER_DINNER);
            _arrMain.add(EVENT_ORDER_DRUG);
            _arrMain.add(EVENT_ORDER_SLEEP);
            _arrMain.add(EVENT_ORDER_CLEAN);
            _arrMain.add(EVENT_ORDER_WATER);
            
            _arrMain.add(EVENT_ORDER_BIANBIAN);
            _arrMain.add(EVENT_ORDER_MOTION);
            _arrMain.add(EVENT_ORDER_PHOTO);
            _arrMain.add(EVENT_ORDER_OTHER);  
                 
            _arrOther.clear();            
            _arrOther.add(EVENT_ORDER_ARRIVAL);
            _arrOther.add(EVENT_ORDER_LEAVE);
            _arrOther.add(EVENT_ORDER_TEMP);
            _arrOther.add(EVENT_ORDER_ACCIDENT);
            _arrOther.add(EVENT_ORDER_NEWFOUND);
            _arrOther.add(EVENT_ORDER_NEED);
            _arrOther.add(EVENT_ORDER_REMARK);
            _arrOther.add(EVENT_ORDER_ABSENCE);
            _arrOther.add(EVENT_ORDER_VIDEO);
            _arrOther.add(EVENT_ORDER_HEALTH);
            _arrOther.add(EVENT_ORDER_DEVELOPMENT);
            _arrOther.add(EVENT_ORDER_CHANGEDRESSES);
            _arrOther.add(EVENT_ORDER_POTTYTRAINING);
            _arrOther.add(EVENT_ORDER_REPORT);
            _arrOther.add(EVENT_ORDER_COURSE);
            _arrOther.add(EVENT_ORDER_LEARNINGZONE);
            // The table comes last, after course and learning zone, matching the order that
            // initializeTable stores.
            _arrOther.add(EVENT_ORDER_TABLE);
        }
    }
    
    /**
     * Reads a stored JSON array of ints; a null, unparsable or empty string gives an empty list.
     */
    private ArrayList<Integer> parseList(String list){
        
        ArrayList<Integer> f_arr = new ArrayList<Integer>();
        JSONArray arr = Network.parseJSONArray(list);
        if( arr != null && arr.length() > 0 ){
            for( int i = 0; i < arr.length(); i++ ){
                try {
                    // Elements that are not ints are logged and skipped, so the result can be
                    // shorter than the stored array.
                    f_arr.add( arr.getInt(i) );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return f_arr;
    }
    
    /**
     * Replaces one in-memory menu with a copy of the given entries; an unknown type changes
     * nothing.
     */
    public void setTypeList(int type, ArrayList<Integer> list){
        switch( type ){
        case sOrderTypeMain:
            // clear() runs before addAll, so passing the live _arrMain itself would leave it
            // empty.
            _arrMain.clear();
            _arrMain.addAll(list);
            break;
        case sOrderTypeOther:
            _arrOther.clear();
            _arrOther.addAll(list);
            break;
        }
    }
    /**
     * Stores the entries as a JSON array in the row for the given type; the in-memory lists are
     * not changed.
     */
    public void saveTypeList(int type, ArrayList<Integer> list){
        JSONArray arr = new JSONArray();
        // A null or empty list is stored as an empty array, and loadDb then treats that as a size
        // mismatch and restores the defaults.
        if( list != null && !list.isEmpty() ){
            for( Integer v : list ){
                arr.put( v.intValue() );
            }
        }
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        CoreDataUserInterface data = new CoreDataUserInterface();
        data._orderType = type;
        data._list = Network.encodeJSONArray(arr);
        try {
            dbImpl.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the default main and other orders; its lists have the same content as the fallback in
     * loadDb.
     */
    public static void initializeTable(){
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        
        try {
            CoreDataUserInterface data = new CoreDataUserInterface();
            data._orderType = 0;
            data._list = "[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]";
            dbImpl.createOrUpdate(data);
            
            data = new CoreDataUserInterface();
            data._orderType = 1;
            // 17 other entries, with 26, the table, placed after 27 and 28.
            data._list = "[12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 26]";
            dbImpl.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }
    /*
     *   Modify the database when upgrade to V1.3.2
     */
    public static void upgradeV1_3_2(){
        // Resets both rows; the other row holds only entries 12 to 22, and the later upgrade
        // methods append newer entries to it.
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        
        try {
            CoreDataUserInterface data = new CoreDataUserInterface();
            data._orderType = 0;
            data._list = "[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]";
            dbImpl.createOrUpdate(data);
            
            data = new CoreDataUserInterface();
            data._orderType = 1;
            data._list = "[12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22]";
            dbImpl.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }
    /*
     *   Modify the database when upgrade to V5.5.0
     */
    public static void upgradeV5_5_0(){
        // Appends the change-dresses entry to the stored other-menu list.
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        
        try {
            // Reads the row with id 1, whose list receives entries that initializeTable places in
            // the other menu.
            CoreDataUserInterface data = dbImpl.queryForId(1);
            if( data != null ) {
                ArrayList<Integer> arr = Network.parseList(data._list);
                if( arr == null ){
                    arr = new ArrayList<Integer>();
                }
                // Appends without checking for duplicates, so each run adds the entry again, and a
                // repeated entry makes loadDb fall back to the defaults.
                arr.add( EVENT_ORDER_CHANGEDRESSES );
                data._list = Network.encodeList(arr);
            }
            dbImpl.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }
    /**
     * Appends the report entry to the row with id 1 in the same way as upgradeV5_5_0, also without
     * a duplicate check.
     */
    public static void upgradeV6_0_0(){
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        
        try {
            CoreDataUserInterface data = dbImpl.queryForId(1);
            if( data != null ) {
                ArrayList<Integer> arr = Network.parseList(data._list);
                if( arr == null ){
                    arr = new ArrayList<Integer>();
                }
                arr.add( EVENT_ORDER_REPORT );
                data._list = Network.encodeList(arr);
            }
            dbImpl.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }
    /**
     * Appends the user-defined table entry to the row with id 1, using the same read, append and
     * write steps.
     */
    public static void upgradeV6_0_1(){
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        
        try {
            CoreDataUserInterface data = dbImpl.queryForId(1);
            if( data != null ) {
                ArrayList<Integer> arr = Network.parseList(data._list);
                if( arr == null ){
                    arr = new ArrayList<Integer>();
                }
                arr.add( EVENT_ORDER_TABLE );
                data._list = Network.encodeList(arr);
            }
            dbImpl.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Appends the course and learning zone entries, in that order, to the row with id 1.
     */
    public static void upgradeV11_10_0(){
        CoreDataUserInterface.DaoImpl dbImpl = CoreDataUserInterface.newDaoImpl();
        
        try {
            CoreDataUserInterface data = dbImpl.queryForId(1);
            if( data != null ) {
                ArrayList<Integer> arr = Network.parseList(data._list);
                if( arr == null ){
                    arr = new ArrayList<Integer>();
                }
                arr.add( EVENT_ORDER_COURSE );
                arr.add( EVENT_ORDER_LEARNINGZONE );
                data._list = Network.encodeList(arr);
            }
            dbImpl.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Decides whether one entry can be shown to the current user. Only list.isEmpty() is read from
     * the argument.
     */
    public static boolean isMenuEntryVisible(int index, ArrayList<String> list)
    {
        // 28 is the highest entry index, so any larger value cannot index MenuItemEventsMap.
        if( index<0 || index > 28 )
            return false; 
        else if( index == EVENT_ORDER_OTHER )
            return true;
        else if ( index == EVENT_ORDER_TABLE && list.isEmpty() )
            return false;
        
        ItofooProtocol.BabyEvent[] events = MenuItemEventsMap[index];
        boolean isVisible = false;
        // Looks up the current user's permission record; when there is none, every entry counts as
        // enabled.
        KeeperPermission userPermisson = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
        for( int i = 0; i < events.length; ++i )
        {
            // One enabled event is enough. For example, the meal entry covers seven events and is
            // shown if only lunch is enabled.
            if( userPermisson == null || userPermisson.isEventEntryEnable(events[i].getEvent()) )
            {
                isVisible = true;
                break;
            }
        }
        return isVisible;
    }
}
